// Stand-in for xUtils 2's HttpHandler: the handle HttpUtils.send/download return for a request.
package com.lidroid.xutils.http;

public class HttpHandler<T> {
}
