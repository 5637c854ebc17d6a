/*
 * Entry screen offering three ways to log in: by phone through LoginMobileActivity, through
 * WXEntryActivity, and through Weibo single sign-on. For Weibo, a click creates a WeiboAuth and an
 * SsoHandler and starts authorize with an AuthListener. The SDK's answer comes back through
 * onActivityResult, which has to pass it to authorizeCallBack before the listener fires. A valid
 * token is sent to the server by loginUseWeiBo. Success stores the user and restarts MainActivity,
 * and code 100 sends the returned profile on to LoginValueTestActivity.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvozo.high.HighApplication;
import com.norvozo.high.MainActivity;
import com.norvozo.high.R;
import com.norvozo.high.model.LoginParams;
import com.norvozo.high.model.Self;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.wxapi.WXEntryActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

public class LoginOptionsActivity extends Activity {

    /**
     * LoginMobileActivity finishes this screen through the reference after a phone login;
     * onDestroy clears it only while it still points here.
     */
    public static LoginOptionsActivity instance = null;
    @ViewInject(R.id.weibo_login)
    private Button weibo_login;
    @ViewInject(R.id.weixin_login)
    private Button weixin_login;
    private Context mContext;
    /**
     * 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能
     */
    private Oauth2AccessToken mAccessToken;
    /**
     * 注意：SsoHandler 仅当 SDK 支持 SSO 时有效
     */
    private SsoHandler mSsoHandler;
    /**
     * Created again on every Weibo click, together with a new SsoHandler.
     */
    private WeiboAuth mWeiboAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_login_choose);
        ViewUtils.inject(this);
        instance = this;
        mContext = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    public void onButtonClick(View view) {
        if (!CommonUtils.isFastDoubleClick()) {
            switch (view.getId()) {
                // Opens phone login; this screen stays open beneath it and is finished from there
                // once the login succeeds.
                case R.id.center_layout:
                    startActivity(new Intent(this,
                            LoginMobileActivity.class));
                    break;
                case R.id.weixin_login: {
                    // If the check fails, the click does nothing and no message is shown.
                    if (CommonUtils.isWXAppInstalledAndSupported(mContext, HighApplication.getInstance().api)) {
                        Intent weixinIntent = new Intent(mContext,
                                WXEntryActivity.class);
                        weixinIntent.putExtra("requestType", 1);
                        startActivity(weixinIntent);
                    }
                    break;
                }
                case R.id.weibo_login: {
                    //使用微博登陆
                    mWeiboAuth = new WeiboAuth(mContext, "YOUR_WEIBO_APP_KEY", "http://www.sample.example",
                            "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
                    mSsoHandler = new SsoHandler(instance, mWeiboAuth);
                    mSsoHandler.authorize(new AuthListener());
                    break;
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check covers results that arrive before any Weibo click has created the
        // handler.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // Builds the token from the returned bundle; only a session that isSessionValid
            // accepts goes on to the server.
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                loginUseWeiBo(mAccessToken.getUid(), mAccessToken.getToken(),
                        String.valueOf(mAccessToken.getExpiresTime()));
            } else {
                // When the session is not valid, a "code" value in the bundle is added to the
                // failure toast if there is one.
                String code = values.getString("code");
                String message = "登录失败";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(mContext, message, Toast.LENGTH_LONG)
                        .show();
            }
        }

        /**
         * Sends the Weibo uid as openID and the expiry as the decimal string of getExpiresTime.
         * The token and expiry are also reused for registration on code 100.
         */
        private void loginUseWeiBo(String openID, final String accessToken, String expireDate) {
            ApiSelf.loginUseWeibo(openID, accessToken, expireDate, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    HighResponse response = JSON.parseObject(
                            objectResponseInfo.result, HighResponse.class);
                    // Unlike the phone flow, only this screen is finished here.
                    if (response.success()) {
                        Self self = JSON.parseObject(response.getData(), Self.class);
                        HighApplication.getInstance().storageSelfInfo(self);
                        if (MainActivity.instance != null)
                            MainActivity.instance.finish();
                        startActivity(new Intent(mContext,
                                MainActivity.class));
                        finish();
                    } else if (response.getHttp_code() == 100) {
                        //登录成功但是没注册，跳转到注册页
                        JSONObject dataObj = JSON.parseObject(response.getData());
                        String avatar = dataObj.getString("avatar");
                        String nickName = dataObj.getString("nickname");
                        LoginParams params = new LoginParams();
                        params.setAvatar(avatar);
                        params.setNickname(nickName);
                        params.setOpenId(openID);
                        params.setAccessToken(accessToken);
                        params.setExpireDate(expireDate);
                        params.setLoginType("weibo");
                        Intent intent = new Intent(mContext,
                                LoginValueTestActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("loginParams", params);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onCancel() {
            Toast.makeText(mContext,
                    "取消授权", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(mContext,
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
