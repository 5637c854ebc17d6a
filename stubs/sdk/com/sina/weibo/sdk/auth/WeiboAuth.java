// Stand-in for the Weibo SDK's WeiboAuth: the app's key, redirect URL and scope for an
// authorization. The stand-in SsoHandler needs none of them, so they are not kept.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
    }
}
