/*
 * Acts as the WeChat SDK entry screen. When launched, it reads the requestType extra: 1 sends an
 * authorization request, 2 shares a web page to a chat and 3 shares it to the timeline, and then
 * the screen closes. WeChat's replies come back through handleIntent into onResp, which shows a
 * toast and, after a successful authorization, sends the returned code and the device ID to the
 * server through ApiSelf.loginUseWechat. A successful login stores the user and opens a fresh
 * MainActivity. Server code 100 instead opens LoginValueTestActivity with the nickname and avatar.
 */
package com.norvozo.high.wxapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvozo.high.HighApplication;
import com.norvozo.high.MainActivity;
import com.norvozo.high.R;
import com.norvozo.high.activity.LoginOptionsActivity;
import com.norvozo.high.activity.LoginValueTestActivity;
import com.norvozo.high.activity.SwipeFinishActivity;
import com.norvozo.high.model.LoginParams;
import com.norvozo.high.model.Self;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.FileUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends SwipeFinishActivity implements IWXAPIEventHandler {
    /**
     * Holds the authorization code taken from the most recent successful SendAuth response.
     */
    private String weiChatCode = "";
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

        setContentView(R.layout.entry);
        ViewUtils.inject(this);
        mContext = this;
        // handleIntent passes the launch intent to onReq or onResp when the intent carries a
        // WeChat request or reply.
        HighApplication.getInstance().api.handleIntent(getIntent(), this);
        Intent wIntent = getIntent();


        // A missing extra defaults to 0, so nothing is sent and the screen just closes.
        switch (wIntent.getIntExtra("requestType", 0)) {
            case 1:
                //登录操作
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "demo_weixin_login";
                HighApplication.getInstance().api.sendReq(req);
                break;
            case 2:
                WeiXinApi(2,
                        wIntent.hasExtra("shareContent") ? wIntent.getStringExtra("shareContent") : "",
                        wIntent.hasExtra("shareUrl") ? wIntent.getStringExtra("shareUrl") : "");
                break;
            case 3:
                WeiXinApi(3,
                        wIntent.hasExtra("shareContent") ? wIntent.getStringExtra("shareContent") : "",
                        wIntent.hasExtra("shareUrl") ? wIntent.getStringExtra("shareUrl") : "");
                break;
        }

        // The screen closes right after the request is sent; the reply arrives on a later intent
        // that handleIntent processes.
        finish();
    }

    /**
     *
     * @param shareContent  要分享内容 标题或是内容
     * @param shareUrl      分享连接
     */
    private void WeiXinApi(int type , String shareContent, String shareUrl) {
        //回调结果 不在此处，需重写onResp()方法

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        SendMessageToWX.Req sendReq = new SendMessageToWX.Req();


        // Text of 30 or more characters is cut to its first 30 and "..." is appended, so a
        // 40-character text becomes 33 characters long.
        if(shareContent.length() >= 30){
            shareContent = shareContent.substring(0, 30) +"...";
        }

        // For the timeline (type 3) the shared text becomes the title; for a chat it becomes the
        // description under a fixed title.
        if(type == 3){
            msg.title = shareContent;
            sendReq.scene = SendMessageToWX.Req.WXSceneTimeline;
        }else{
            msg.title = "High！";
            msg.description = shareContent;
            sendReq.scene = SendMessageToWX.Req.WXSceneSession;
        }

        // The launcher icon is used as the share thumbnail, converted to bytes by
        // FileUtils.bmpToByteArray.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        msg.thumbData = FileUtils.bmpToByteArray(thumb, true);

        // The current time in milliseconds labels this request.
        sendReq.transaction = String.valueOf(System.currentTimeMillis());
        sendReq.message = msg;

        HighApplication.getInstance().api.sendReq(sendReq);

        finish();

    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
        }
    }

    /**
     * Every branch closes the screen. In the ERR_OK case, type 2 is a share reply and type 1 is an
     * authorization reply whose code starts an asynchronous server login.
     */
    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this, "发送被拒绝", Toast.LENGTH_LONG).show();
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this, "失败", Toast.LENGTH_LONG).show();
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                switch (resp.getType()) {
                    case 2:
                        // 分享返回
                        Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case 1:
                        // 授权登录返回
                        SendAuth.Resp sendResp = (SendAuth.Resp) resp;
                        weiChatCode = sendResp.code;
                        //登陆成功
                        loginUseWeixin(HighApplication.getInstance().getDeviceID() , weiChatCode);
                        break;
                }
                // finish runs right after the login request is sent, before its callback has run.
                finish();
                break;
            default:
                Toast.makeText(this, "发送返回", Toast.LENGTH_LONG).show();
                finish();
                break;
        }

    }

    /**
     * setIntent keeps getIntent pointing at the newest intent before that intent's reply is
     * handled.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        HighApplication.getInstance().api.handleIntent(intent, this);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly instead of going through the superclass handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Sends the device ID as the guest token together with the WeChat code. The callback handles
     * three outcomes: login success, server http_code 100, and any other failure message.
     */
    private void loginUseWeixin(String guest_token, String auth_code) {
        ApiSelf.loginUseWechat(guest_token, auth_code, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                HighResponse highResponse = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                if (highResponse.success()) {
                    Self self = JSON.parseObject(highResponse.getData(), Self.class);
                    HighApplication.getInstance().storageSelfInfo(self);
                    // Open login and main screens are closed, so that the MainActivity started
                    // next is the only one.
                    if (LoginOptionsActivity.instance != null) {
                        LoginOptionsActivity.instance.finish();
                    }
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                    }
                    startActivity(new Intent(mContext, MainActivity.class));
                    finish();
                } else {
                    // With code 100, the data holds nickname and avatar; they go to
                    // LoginValueTestActivity in a LoginParams object with an empty openId and
                    // login type "weixin".
                    if (highResponse.getHttp_code() == 100) {
                        JSONObject jsonObject = JSON.parseObject(highResponse.getData());
                        String nickName = jsonObject.getString("nickname");
                        String avatar = jsonObject.getString("avatar");

                        LoginParams params = new LoginParams();
                        params.setAvatar(avatar);
                        params.setNickname(nickName);
                        params.setOpenId("");
                        params.setLoginType("weixin");

                        Intent intent = new Intent(mContext, LoginValueTestActivity.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("loginParams", params);
                        intent.putExtras(extras);
                        startActivity(intent);
                        finish();

                    } else {
                        // Any other server failure shows the server's message and closes the
                        // screen.
                        Toast.makeText(mContext, highResponse.getMessage(), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A network failure closes the screen with a message.
                Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }


}
