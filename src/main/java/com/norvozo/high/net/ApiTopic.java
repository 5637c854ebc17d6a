/*
 * Builds and sends the topic-related HTTP calls: fetching one topic or reply, new and older
 * timeline pages, a user's topics and replies, favorites and album lists, creating topics and
 * replies, oo and xx actions, and reports. Each method gets an HttpUtils and a RequestParams from
 * ApiManager, fills form fields, POSTs them and returns the request handle; results arrive through
 * the caller's RequestCallBack. Some reads attach user_token only when HighApplication reports a
 * login or holds a token, so guests can call them. The write calls and personal lists always read
 * getCurrentToken. Most lists page with since_id plus limit, while the album list uses offset.
 */
package com.norvozo.high.net;

import com.norvozo.high.HighApplication;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 与树洞相关的 API，包括树洞列表刷新、发表新树洞或对树洞发表言论等
 *
 */
public class ApiTopic {

    /**
     * Fetches one topic by ID. user_token is added only when isLogin is true, so a guest request
     * has no token field at all.
     */
    public static <T> HttpHandler<T> getTopic(String topic_id, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("topic_id", topic_id);
        if (HighApplication.getInstance().isLogin()) {
            requestParams.addBodyParameter("user_token",
                    HighApplication.getInstance().getCurrentToken());
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/topic",
                requestParams, handler);
    }

    /**
     * Lists the replies in a topic filtered by owner_user_id, paged by since_id and limit. All
     * four strings pass through unchanged, and the token is attached only for a logged-in user.
     */
    public static <T> HttpHandler<T> getOwnReplyList(String topic_id, String since_id,
            String owner_user_id, String limit, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("since_id", since_id);
        requestParams.addBodyParameter("topic_id", topic_id);
        requestParams.addBodyParameter("owner_user_id", owner_user_id);
        requestParams.addBodyParameter("limit", limit);
        if (HighApplication.getInstance().isLogin()) {
            requestParams.addBodyParameter("user_token",
                    HighApplication.getInstance().getCurrentToken());
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/own_reply_list",
                requestParams, handler);
    }

    /**
     * 获得新的树洞列表，用于主页的刷新
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> getNewTopics(Integer limit, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // Both null and empty are checked, so a blank token is never sent; a guest request simply
        // omits user_token.
        if (HighApplication.getInstance().getCurrentToken() != null &&
            !HighApplication.getInstance().getCurrentToken().equals("")) {
            requestParams.addBodyParameter("user_token",  HighApplication.getInstance().getCurrentToken());
        }
        // A null limit falls back to 10. So getNewTopics(null, cb) sends limit "10", while
        // getNewTopics(5, cb) sends "5".
        if (limit != null) {
            requestParams.addBodyParameter("limit", String.valueOf(limit));
        } else {
            requestParams.addBodyParameter("limit", "10");
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/timeline_2_new",
                requestParams, handler);
    }

    /**
     * 获得历史的树洞列表，一般用于主页中向上翻页
     * @param sinceId 自从sinceId开始的topic
     * @param limit 一次返回多少topic
     * @param handler 回调
     * @return Http框架的请求句柄
     */
    public static <T> HttpHandler<T> getOldTopics(String sinceId, Integer limit,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // Only a null token is skipped here; an empty-string token is sent as is.
        if (HighApplication.getInstance().getCurrentToken() != null) {
            requestParams.addBodyParameter("user_token",
                    HighApplication.getInstance().getCurrentToken());
        }
        // since_id is always present: a null sinceId becomes an empty string, so the field appears
        // even on the first page.
        if (sinceId != null) {
            requestParams.addBodyParameter("since_id", sinceId);
        } else {
            requestParams.addBodyParameter("since_id", "");
        }
        // The default page size here is 20, where getNewTopics uses 10 for a null limit.
        if (limit != null) {
            requestParams.addBodyParameter("limit", String.valueOf(limit));
        } else {
            requestParams.addBodyParameter("limit", "20");
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/timeline_2", requestParams,
                handler);
    }

    /**
     * 获得某条评论的所有回复
     * @param replyId 该评论的id
     * @param sinceId 当前已经显示到的根底id
     * @param limit 返回多少条回复
     * @param handler 回调
     * @return Http框架的请求句柄
     */
    public static <T> HttpHandler<T> getReplyList(String replyId, String topicId, String sinceId,
            String limit, boolean isDesc,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        if (isDesc) {
            requestParams.addBodyParameter("rank", "ASC");
        }
        // reply_id, topic_id and since_id are sent as given, without any null or format check.
        // user_token is added only for a logged-in user, as in getTopic.
        requestParams.addBodyParameter("reply_id", replyId);
        requestParams.addBodyParameter("topic_id", topicId);
        requestParams.addBodyParameter("since_id", sinceId);
        if (HighApplication.getInstance().isLogin()) {
            requestParams.addBodyParameter("user_token",
                    HighApplication.getInstance().getCurrentToken());
        }
        requestParams.addBodyParameter("limit", limit);

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/replylist", requestParams,
                handler);
    }

    /**
     * Fetches one reply by ID. Unlike getReplyList, it always adds user_token, reading
     * getCurrentToken whether or not anyone is logged in.
     */
    public static <T> HttpHandler<T> getReplys(String replyId, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("reply_id", replyId);
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/reply", requestParams,
                handler);
    }

    /**
     * Lists the topics of the given userId, paged by since_id and limit. The current token is
     * always sent alongside the target user's ID.
     */
    public static <T> HttpHandler<T> downloadTopics(String userId, String limit, String since_id,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("user_id", userId);
        requestParams.addBodyParameter("limit", limit);
        requestParams.addBodyParameter("since_id", since_id);
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());

        return httpUtils
                .send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/mytopics", requestParams,
                        handler);
    }

    /**
     * Works like downloadTopics, but the user ID comes from HighApplication's current user, not
     * from a parameter. Callers pass only the paging values: limit and since_id.
     */
    public static <T> HttpHandler<T> downloadMyAllReplys(String limit, String since_id,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("limit", limit);
        requestParams.addBodyParameter("since_id", since_id);
        requestParams.addBodyParameter("user_id",
                HighApplication.getInstance().getCurrentUserId());
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());

        return httpUtils
                .send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/mytopicreplys", requestParams,
                        handler);
    }

    /**
     * 获得收藏的树洞列表。获得收藏树洞必须已经登陆
     * @param sinceId 自从sinceId开始
     * @param limit 获得多少个
     * @param handler 回调
     * @return HTTP 框架的请求句柄
     */
    public static <T> HttpHandler<T> getFavoriteTopicList(String sinceId, String limit,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // Paging follows the same since_id and limit pair as the other lists. The token is always
        // sent, because this list belongs to the logged-in user.
        requestParams.addBodyParameter("since_id", sinceId);
        requestParams.addBodyParameter("limit", limit);
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/favorite/topic_list", requestParams,
                handler);
    }

    /**
     * 创建树洞
     * @param title_info 树洞内容
     * @param isAnonymous 是否匿名
     * @param path 图片路径，如果没有，传空字符串
     * @param userIds 提到的用户id列表，用户间用逗号分隔
     * @param handler 回调
     * @return Http框架请求句柄
     */
    public static <T> HttpHandler<T> createTopic(String title_info, boolean isAnonymous, String path,
            String userIds,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // The more field is always sent as an empty string alongside the title.
        requestParams.addBodyParameter("more", "");
        requestParams.addBodyParameter("title", title_info);

        // Anonymity is always sent, as "1" or "0", unlike the man flag in ApiSelf, which is left
        // out when false.
        if (isAnonymous) {
            requestParams.addBodyParameter("anonymous", "1");
        } else {
            requestParams.addBodyParameter("anonymous", "0");
        }

        // path must be non-null because equals is called on it; an empty string skips the image
        // part. A non-empty path that does not exist prints the exception and still adds the image
        // part, with a null stream and a File.length() of 0.
        if (!path.equals("")) {
            File file = new File(path);
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            requestParams.addBodyParameter("image", inputStream, file.length());
        }

        // userIds is one comma-separated string sent as is, for example "12,34"; it is not split
        // or checked here.
        requestParams.addBodyParameter("user_ids", userIds);
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/create",
                requestParams, handler);
    }

    /**
     * 创建回复
     * @param topicId 树洞id
     * @param commentId 评论id
     * @param replyId 顶层回复id
     * @param content 回复内容
     * @param isAnonymous 是否匿名
     * @param userIds 提到的用户ID，用逗号分隔
     * @param handler 回调
     * @return Http框架的请求句柄
     */
    public static <T> HttpHandler<T> createReply(String topicId, String commentId, String replyId,
            String content, boolean isAnonymous, String userIds, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // commentId is sent as comment_id and replyId as top_reply_id, not reply_id. Both go with
        // topic_id and the content text.
        requestParams.addBodyParameter("topic_id", topicId);
        requestParams.addBodyParameter("comment_id", commentId);
        requestParams.addBodyParameter("top_reply_id", replyId);
        requestParams.addBodyParameter("content", content);
        requestParams.addBodyParameter("user_ids", userIds);
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());

        // This uses the same "1"/"0" anonymity encoding as createTopic, sent on every call.
        if (isAnonymous) {
            requestParams.addBodyParameter("anonymous", "1");
        } else {
            requestParams.addBodyParameter("anonymous", "0");
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/discuss",
                requestParams, handler);
    }

    /**
     * 评论回复oo操作
     * comment：树洞评论（一楼) reply为树洞评论（二三楼）
     */
    public static <T> HttpHandler<T> ooReply(String replyId, String topicId,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();
        RequestParams requestParams = ApiManager.createRequestParams();
        // ooReply and xxReply post to the same endpoint and differ only in action_type. The
        // replyId argument is sent under the comment_id field.
        requestParams.addBodyParameter("action_type", "oo");
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());
        requestParams.addBodyParameter("topic_id", topicId);
        requestParams.addBodyParameter("comment_id", replyId);

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/praise",
                requestParams, handler);
    }

    /**
     * 评论回复xx操作
     */
    public static <T> HttpHandler<T> xxReply(String replyId, String topicId,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();
        RequestParams requestParams = ApiManager.createRequestParams();
        // Apart from this action_type value, the body matches ooReply's field for field.
        requestParams.addBodyParameter("action_type", "xx");

        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());
        requestParams.addBodyParameter("topic_id", topicId);
        requestParams.addBodyParameter("comment_id", replyId);
        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/praise",
                requestParams, handler);
    }

    /**
     * 举报
     * 
     * @param type topic/comment
     */
    public static <T> HttpHandler<T> report(String type, String id, String reason,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();
        RequestParams requestParams = ApiManager.createRequestParams();

        // type is passed straight through as object, and id as object_id. The reason text is sent
        // without any check.
        requestParams.addBodyParameter("object_id", id);
        requestParams.addBodyParameter("object", type);
        requestParams.addBodyParameter("reason", reason);
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());
        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/complaint/upload", requestParams,
                handler);
    }

    /**
     * 专辑列表
     */
    public static <T> HttpHandler<T> getTopicAlbum(String limit, String offset,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // The album list pages by offset instead of since_id and sends no user_token, so it does
        // not depend on login.
        requestParams.addBodyParameter("limit", limit);
        requestParams.addBodyParameter("offset", offset);

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/topic_album_list",
                requestParams, handler);
    }

    /**
     * 专辑详情列表
     */
    public static <T> HttpHandler<T> getTopicAlbumDetailsList(int limit, String since_id,
            String topic_album_id, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();
        RequestParams requestParams = ApiManager.createRequestParams();
        // limit is a primitive int here, so it cannot be null and is always sent as its decimal
        // string; 20 becomes "20".
        requestParams.addBodyParameter("limit", String.valueOf(limit));
        requestParams.addBodyParameter("since_id", since_id);

        requestParams.addBodyParameter("topic_album_id", topic_album_id);

        // The token is attached unconditionally, unlike getTopicAlbum, which sends none.
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/topic/album_topics",
                requestParams, handler);
    }
}
