package com.norvozo.high.net;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;

/**
 * 创建 HTTP 框架对象，各 Api 类通过它发起请求，user_token 由各 Api 方法自己添加
 */
public class ApiManager {

    public static HttpUtils createHttpUtils() {
        return new HttpUtils();
    }

    public static RequestParams createRequestParams() {
        return new RequestParams();
    }
}
