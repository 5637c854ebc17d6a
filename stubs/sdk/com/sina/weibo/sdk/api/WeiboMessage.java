// Stand-in for the Weibo SDK's WeiboMessage: a post to share, its text and/or a web page.
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public TextObject textObject;
    public WebpageObject mediaObject;
}
