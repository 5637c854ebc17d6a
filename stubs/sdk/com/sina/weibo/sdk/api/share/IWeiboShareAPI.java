// Stand-in for the Weibo SDK's IWeiboShareAPI: the app's handle for sharing to Weibo.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

    boolean registerApp();

    /** Hands the request to Weibo; the answer comes back to activity through a new intent. */
    boolean sendRequest(Activity activity, BaseRequest request);

    /** Passes Weibo's answer found in the intent to the handler; false when there is none. */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
