// Stand-in for the Weibo SDK's BaseRequest: a request the app sends to Weibo.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String transaction;
}
