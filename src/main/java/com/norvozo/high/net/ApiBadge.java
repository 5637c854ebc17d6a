/*
 * Builds and sends the badge requests. Each method gets a new HttpUtils and RequestParams from
 * ApiManager, adds form body fields and POSTs them. It returns the framework's request handle at
 * once, and the result arrives later through the caller's RequestCallBack. Nothing is shared
 * between calls, so they can be made in any order. The two read methods attach user_token only
 * when the application reports a login, so they also run signed out. The write method always
 * attaches it.
 */
package com.norvozo.high.net;

import com.norvozo.high.HighApplication;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 勋章相关 API
 */
public class ApiBadge {

    /**
     * 获得某用户的全部勋章和展示中的勋章
     * @param userId 用户 id
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> getMyBadges(String userId, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("user_id", userId);
        // The token is optional here, so another user's badges can be fetched by a visitor who is
        // not signed in.
        if (HighApplication.getInstance().isLogin()) {
            requestParams.addBodyParameter("user_token",
                    HighApplication.getInstance().getCurrentToken());
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/badge/my_badges", requestParams, handler);
    }

    /**
     * 获得某用户展示中的勋章
     * @param userId 用户 id
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> getShowBadges(String userId, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("user_id", userId);
        if (HighApplication.getInstance().isLogin()) {
            requestParams.addBodyParameter("user_token",
                    HighApplication.getInstance().getCurrentToken());
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/badge/show_badges", requestParams, handler);
    }

    /**
     * 设置展示的勋章
     * @param badgeIds 勋章 id，用逗号分隔
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> setShowBadges(String badgeIds, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // The request has no user_id, so the always-sent token is its only user field. badgeIds
        // goes through verbatim, for example "3,7,12".
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());
        requestParams.addBodyParameter("badge_ids", badgeIds);

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/badge/set_show_badges", requestParams, handler);
    }
}
