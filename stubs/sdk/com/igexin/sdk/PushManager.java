// Stand-in for the Getui push SDK's PushManager. There is no push service here, so initialize does
// nothing. A push reaches the app as a broadcast with the action ACTION_PAYLOAD
// ("com.igexin.sdk.action.PUSH_PAYLOAD") carrying the message bytes in the byte[] extra
// EXTRA_PAYLOAD ("payload"); the app's receiver listens for that action.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    public static final String ACTION_PAYLOAD = "com.igexin.sdk.action.PUSH_PAYLOAD";
    public static final String EXTRA_PAYLOAD = "payload";

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
    }
}
