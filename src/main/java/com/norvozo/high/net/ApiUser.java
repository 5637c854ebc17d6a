/*
 * Sends the follower, following and recommendation requests, and each method is independent. Each
 * builds a new HttpUtils and RequestParams from ApiManager, fills form fields and POSTs, then
 * returns the request handle. The parsed result goes to the caller's RequestCallBack. The list
 * methods page by offset and limit, where offset counts items already shown. With 20 rows on
 * screen and a page of 20, the next call passes offset 20 and limit 20. The two count methods send
 * only the user id. All five attach user_token only when the application reports a login, so every
 * one of them also works signed out.
 */
package com.norvozo.high.net;

import com.norvozo.high.HighApplication;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 与其他用户相关的 API：粉丝、关注、推荐用户
 */
public class ApiUser {

    /**
     * 获得某用户的粉丝列表
     * @param userId 用户 id
     * @param offset 已经显示的个数
     * @param limit 返回多少个
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> getFollowers(String userId, String offset, String limit,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("user_id", userId);
        // Both offset and limit are strings passed through unchanged, so any numeric formatting is
        // up to the caller.
        requestParams.addBodyParameter("offset", offset);
        requestParams.addBodyParameter("limit", limit);
        // The token is attached only after the paging fields. Signed-out callers still get a valid
        // request without it.
        if (HighApplication.getInstance().isLogin()) {
            requestParams.addBodyParameter("user_token",
                    HighApplication.getInstance().getCurrentToken());
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/followers", requestParams, handler);
    }

    /**
     * 获得某用户关注的人
     * @param userId 用户 id
     * @param offset 已经显示的个数
     * @param limit 返回多少个
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> getFollowings(String userId, String offset, String limit,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("user_id", userId);
        // Same paging fields as getFollowers, but against the followings endpoint.
        requestParams.addBodyParameter("offset", offset);
        requestParams.addBodyParameter("limit", limit);
        if (HighApplication.getInstance().isLogin()) {
            requestParams.addBodyParameter("user_token",
                    HighApplication.getInstance().getCurrentToken());
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/followings", requestParams, handler);
    }

    /**
     * 粉丝数
     */
    public static <T> HttpHandler<T> getFollowersCount(String userId, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // Only the target user id is needed for a count. No paging fields are sent.
        requestParams.addBodyParameter("user_id", userId);
        if (HighApplication.getInstance().isLogin()) {
            requestParams.addBodyParameter("user_token",
                    HighApplication.getInstance().getCurrentToken());
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/followers_count", requestParams, handler);
    }

    /**
     * 关注数
     */
    public static <T> HttpHandler<T> getFollowingCount(String userId, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // Same shape as getFollowersCount, differing only in the endpoint.
        requestParams.addBodyParameter("user_id", userId);
        if (HighApplication.getInstance().isLogin()) {
            requestParams.addBodyParameter("user_token",
                    HighApplication.getInstance().getCurrentToken());
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/followings_count", requestParams, handler);
    }

    /**
     * 推荐用户列表
     * @param offset 已经显示的个数
     * @param limit 返回多少个
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> getRecommends(int offset, int limit, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // Unlike the other list methods, offset and limit arrive as ints and are turned into text
        // here. For example, offset 40 becomes "40".
        requestParams.addBodyParameter("offset", String.valueOf(offset));
        requestParams.addBodyParameter("limit", String.valueOf(limit));
        if (HighApplication.getInstance().isLogin()) {
            requestParams.addBodyParameter("user_token",
                    HighApplication.getInstance().getCurrentToken());
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/recommends", requestParams, handler);
    }
}
