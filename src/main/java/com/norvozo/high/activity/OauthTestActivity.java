/*
 * Test screen that runs Sina Weibo single sign-on and shows the token it returns. onCreate builds
 * a WeiboAuth from an app key, a redirect address and a comma-separated scope list. Tapping the
 * button creates an SsoHandler and starts authorize with an AuthListener. The SSO screen's result
 * comes back through onActivityResult and must be passed on to mSsoHandler for AuthListener to be
 * called. With a valid token, the token, its expiry and the uid are shown and the token is stored
 * through AccessTokenKeeper.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.utils.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OauthTestActivity extends Activity {

    /** 显示认证后的 Token */
    private TextView mTokenText;
    private TextView mUidText;
    private Button grant;
    /** 微博 Web 授权类 */
    private WeiboAuth mWeiboAuth;
    /** 授权得到的 AccessToken */
    private Oauth2AccessToken mAccessToken;
    /** SSO 授权处理类 */
    private SsoHandler mSsoHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_oauth_test);
        mTokenText = (TextView) findViewById(R.id.tokenTextView);
        mUidText = (TextView)findViewById(R.id.uidTextView);
        grant = (Button) findViewById(R.id.buttonOauth);
        grant.setOnClickListener(new GrantListener());

        // Built once and shared by every SsoHandler the button creates; the last argument is the
        // scope list, separated by commas.
        mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://www.sample.example",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
    }

    /**
     * 当 SSO 授权 Activity 退出时，该函数被调用。
     *
     *
     * @see {@link Activity#onActivityResult}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        if (mSsoHandler != null) {
            // mSsoHandler stays null until the button is first tapped, so results arriving before
            // that are not passed on.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 更新微博认证信息显示
     */
    private void updateTokenView(boolean hasExisted) {
        // The expiry time goes into the Date constructor as milliseconds since the epoch and is
        // formatted in the device's default time zone.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                .format(new Date(mAccessToken.getExpiresTime()));
        String format = "Token：%1$s 有效期：%2$s";
        mTokenText.setText(String.format(format, mAccessToken.getToken(), date));

        String message = String.format(format, mAccessToken.getToken(), date);
        // The only call here passes false, so the label shows just the token and expiry; true
        // would add a first line saying the token is still valid.
        if (hasExisted) {
            message = "Token 仍在有效期内，无需再次登录。\n"+message;
        }
        mTokenText.setText(message);
    }

    //更新uid信息
    private void updateUidView(){
        // Reads the uid from the same token the expiry came from, so it is only set after a
        // successful parse.
        mUidText.setText(mAccessToken.getUid());
    }

    /**
     * 登陆按钮的监听器，发起 SSO 授权。
     */
    private class GrantListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Each tap replaces the handler, so onActivityResult passes results to the one from
            // the latest tap.
            mSsoHandler = new SsoHandler(OauthTestActivity.this, mWeiboAuth);
            mSsoHandler.authorize(new AuthListener());
        }
    }

    /**
     * 微博认证授权回调类。
     */
    class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // An invalid session shows a failure toast, with the "code" value from the callback
            // bundle appended when it is not empty.
            if (mAccessToken.isSessionValid()) {
                updateTokenView(false);
                updateUidView();
                // 保存 Token
                AccessTokenKeeper.writeAccessToken(OauthTestActivity.this, mAccessToken);
                Toast.makeText(OauthTestActivity.this,
                        "授权成功", Toast.LENGTH_SHORT).show();
            } else {
                String code = values.getString("code");
                String message = "授权失败";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(OauthTestActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            // Called when the user backs out of authorization; no token is parsed or stored.
            Toast.makeText(OauthTestActivity.this,
                    "取消授权", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // Authorization errors are only shown as a long toast with the exception message; no
            // token is stored.
            Toast.makeText(OauthTestActivity.this,
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
