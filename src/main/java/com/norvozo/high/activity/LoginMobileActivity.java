/*
 * Lets the user request an SMS code for a phone number and then log in with that number and code.
 * Every button routes through onMobileLoginClick, which drops clicks that
 * CommonUtils.isFastDoubleClick reports as too fast. Both network actions open a spinner dialog
 * through AlertDialog, and every callback path closes it again through closeDialog. After a code
 * request succeeds, a Handler-posted runnable counts recLen down once a second and keeps the
 * request button hidden until it reaches zero. A successful login stores the user and restarts
 * MainActivity, while response code 100 hands the entered number and code to
 * LoginValueTestActivity.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.MainActivity;
import com.norvozo.high.R;
import com.norvozo.high.model.LoginParams;
import com.norvozo.high.model.Self;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.utils.ConvertUtils;
import com.norvozo.high.utils.RegEx;
import com.norvozo.high.widget.RadiusDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Phone-number login screen: the user requests an SMS code, then logs in with the number and that
 * code. The static instance holds the most recently created screen until it is destroyed.
 */
public class LoginMobileActivity extends Activity {
    public static LoginMobileActivity instance = null;
    private Context mContext;
    @ViewInject(R.id.phone_id)
    private EditText phone_id;
    @ViewInject(R.id.code)
    private EditText code;
    @ViewInject(R.id.phone_tips)
    private TextView phone_tips;
    @ViewInject(R.id.code_tips)
    private TextView code_tips;
    @ViewInject(R.id.request_code)
    private Button request_code;
    @ViewInject(R.id.timer_text)
    private TextView timer_text;
    /**
     * Set by AlertDialog and read by closeDialog, so closeDialog assumes AlertDialog has already
     * run; both fields stay null until then.
     */
    private ImageView loading;
    private RadiusDialog radiusdialog;
    //验证码倒计时秒数
    final static private int RECTIME = 60;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        setContentView(R.layout.activity_login_mobile_method);
        // ViewUtils.inject fills the @ViewInject fields by looking the ids up in the layout, so it
        // has to come after setContentView.
        ViewUtils.inject(this);
        mContext = this;
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown stops with the screen.
        handler.removeCallbacks(runnable);
        // Clears the reference only if it still points to this screen, so a newer
        // LoginMobileActivity created before this one is destroyed keeps its own reference.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Dispatches on the clicked view's id; ids not listed in the switch do nothing.
     */
    public void onMobileLoginClick(View view) {
        if (!CommonUtils.isFastDoubleClick()) {
            switch (view.getId()) {
                case R.id.close: {
                    this.finish();
                    break;
                }
                case R.id.phone_clear: {
                    phone_id.getText().clear();
                    break;
                }
                case R.id.code_clear: {
                    code.getText().clear();
                    break;
                }
                case R.id.request_code: {
                    //请求验证码
                    if (!HighApplication.getInstance().isNetWorkConnected()) {
                        Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AlertDialog("正在获取...");
                    // The request and login callbacks both parse the raw response body into a
                    // HighResponse, and success() picks the branch.
                    ApiSelf.askSmsCode(phone_id.getText().toString(), new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                            HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                            if (response.success()) {
                                // Swaps the request button for the countdown text and resets
                                // recLen to RECTIME. The first tick runs 1000 ms later and moves
                                // 60 to 59.
                                timer_text.setVisibility(View.VISIBLE);
                                request_code.setVisibility(View.INVISIBLE);
                                timer_text.setText("60s 后重新获取");
                                recLen = RECTIME;
                                handler.postDelayed(runnable, 1000);
                                closeDialog();
                            } else {
                                // On a failed request, the server's http code and message go to
                                // dueDisableToast, which decides what to show.
                                CommonUtils.dueDisableToast(response.getHttp_code(),
                                        mContext, response.getMessage());
                                closeDialog();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            closeDialog();
                            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                case R.id.login: {
                    // Both hints are hidden first, so only the hint for the check that fails this
                    // time stays visible.
                    code_tips.setVisibility(View.INVISIBLE);
                    phone_tips.setVisibility(View.INVISIBLE);
                    // The number format is checked before connectivity, so an invalid number shows
                    // phone_tips with no toast and no request.
                    if (!RegEx.isMobile(phone_id.getText().toString())) {
                        phone_tips.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (!HighApplication.getInstance().isNetWorkConnected()) {
                        Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AlertDialog("登录中...");
                    ApiSelf.loginUseMobile(phone_id.getText().toString(),
                            code.getText().toString(), new RequestCallBack<String>() {
                                @Override
                                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                                    HighResponse response = JSON.parseObject(
                                            objectResponseInfo.result, HighResponse.class);
                                    if (response.success()) {
                                        // The data field of the response is parsed again as a Self
                                        // and kept by the application before any screen changes.
                                        Self self = JSON.parseObject(response.getData(), Self.class);
                                        HighApplication.getInstance().storageSelfInfo(self);
                                        // Finishes any running MainActivity, so only the newly
                                        // started one remains.
                                        if (MainActivity.instance != null)
                                            MainActivity.instance.finish();
                                        startActivity(new Intent(mContext,
                                                MainActivity.class));
                                        closeDialog();
                                        // Also finishes the options screen, so neither login
                                        // screen is left under the new main screen.
                                        if (LoginOptionsActivity.instance != null)
                                            LoginOptionsActivity.instance.finish();
                                        finish();
                                    } else if (response.getHttp_code() == 100) {
                                        closeDialog();
                                        //登录成功但是没注册，跳转到注册页
                                        Intent intent = new Intent(mContext,
                                                LoginValueTestActivity.class);
                                        LoginParams params = new LoginParams();
                                        params.setMobile(phone_id.getText().toString());
                                        params.setCode(code.getText().toString());
                                        params.setLoginType("mobile");
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("loginParams", params);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } else {
                                        CommonUtils.dueDisableToast(
                                                response.getHttp_code(),
                                                mContext, response.getMessage());
                                        //验证码错误
                                        if (response.getHttp_code() == 0)
                                            code_tips.setVisibility(View.VISIBLE);
                                        closeDialog();
                                    }
                                }

                                @Override
                                public void onFailure(HttpException e, String s) {
                                    closeDialog();
                                    Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                                }
                            });
                    break;
                }
            }
        }

    }

    /**
     * Seconds left before the code can be requested again; it is reset to RECTIME each time a
     * request succeeds.
     */
    private int recLen = 60;
    Handler handler = new Handler();
    /**
     * Each run lowers recLen by one and reposts itself after 1000 ms until it hits zero. At zero
     * it relabels and shows the request button and does not repost. For example, recLen 2 becomes
     * 1, shows "1s" and reposts, then the next run reaches 0 and restores the button.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            recLen--;
            if (recLen == 0) {
                request_code.setText("重新获取");
                request_code.setVisibility(View.VISIBLE);
                timer_text.setVisibility(View.INVISIBLE);
            } else {
                timer_text.setText(recLen + "s 后重新获取");
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds a new 150 by 60 dp RadiusDialog on each call, with dp converted to pixels, and spins
     * the loading image with a linear interpolator so it turns at a constant speed. Because the
     * fields are overwritten, closeDialog only dismisses the most recent dialog.
     */
    public void AlertDialog(String tipsText) {
        View relativeLayoutView = View.inflate(mContext, R.layout.loading_alert_dialog,
                (ViewGroup) findViewById(R.id.dialog_linearlayout));
        TextView text = (TextView) relativeLayoutView.findViewById(R.id.dialog_msg);
        loading = (ImageView) relativeLayoutView.findViewById(R.id.loading_img);
        text.setText(tipsText);
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        loading.startAnimation(operatingAnim);
        radiusdialog = new RadiusDialog(mContext,
                ConvertUtils.dip2px(mContext, 150),
                ConvertUtils.dip2px(mContext, 60),
                relativeLayoutView, R.style.dialog);
        radiusdialog.show();
    }

    /**
     * Dismisses the dialog and stops the spin animation on its image.
     */
    public void closeDialog() {
        radiusdialog.dismiss();
        loading.clearAnimation();
    }
}
