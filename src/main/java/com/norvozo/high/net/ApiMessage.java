/*
 * Sends the message-list request, and always includes the current user_token. Absent arguments are
 * replaced with defaults, so the server always receives limit and since_id. The type field is left
 * out when no type is given.
 */
package com.norvozo.high.net;

import com.norvozo.high.HighApplication;
import com.norvozo.high.model.MessageType;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 消息中心 API
 */
public class ApiMessage {

    /**
     * 获得某类消息的列表
     * @param type 消息类型
     * @param limit 返回多少条
     * @param sinceId 自从sinceId开始，空字符串表示从最新开始
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> getMessageList(MessageType type, Integer limit, String sinceId,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());
        // A null type omits the field entirely instead of sending a default index.
        if (type != null) {
            requestParams.addBodyParameter("type", String.valueOf(type.getIndex()));
        }
        if (limit != null) {
            requestParams.addBodyParameter("limit", String.valueOf(limit));
        } else {
            // Default page size when limit is null.
            requestParams.addBodyParameter("limit", "20");
        }
        if (sinceId != null) {
            requestParams.addBodyParameter("since_id", sinceId);
        } else {
            // A null sinceId is sent as an empty string. For example, getMessageList(null, null,
            // null, h) posts limit=20 and since_id="" with no type.
            requestParams.addBodyParameter("since_id", "");
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/message/list", requestParams, handler);
    }
}
