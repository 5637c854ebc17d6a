// Stand-in for the Weibo SDK's WebpageObject: a web page link in a post.
package com.sina.weibo.sdk.api;

public class WebpageObject {
    public String title;
    public String description;
    public String actionUrl;
    public String defaultText;
}
