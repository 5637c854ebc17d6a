// Stand-in for the Weibo SDK's SsoHandler. There is no Weibo app here: authorize grants at once, on
// the main thread, as the device's Weibo account (a uid made once and kept in this stand-in's own
// preferences), with a fresh random access token valid for 30 days.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.Random;
import java.util.UUID;

public class SsoHandler {
    private static final String EXPIRES_IN = String.valueOf(30L * 24 * 60 * 60);

    private final Activity activity;

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        this.activity = activity;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        values.putString("uid", deviceUid());
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", EXPIRES_IN);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** The answer came through authorize's listener already; nothing arrives here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    private String deviceUid() {
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences("weibo_sdk_stand_in", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = String.valueOf(1000000000L + (long) (new Random().nextDouble() * 8999999999L));
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}
