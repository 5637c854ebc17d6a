/*
 * Sends the version-check request as a POST with only the channel id, through a fresh HttpUtils
 * and RequestParams from ApiManager.
 */
package com.norvozo.high.net;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 通用 API，如版本检查
 */
public class ApiCommon {

    /**
     * 获得最新版本信息
     * @param channelId 渠道号
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> getLatestVersion(String channelId, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // No user_token is added, so the check works the same whether or not anyone is signed in.
        requestParams.addBodyParameter("channel_id", channelId);

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/common/version", requestParams, handler);
    }
}
