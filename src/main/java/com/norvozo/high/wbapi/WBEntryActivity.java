/*
 * Acts as both the sender of a Weibo share and the receiver of its result. Every creation
 * registers the app before anything else. A launch that carries a Weibo response is handled at
 * once, and any other launch starts a share from its extras. While the share runs, the activity
 * stays open, and onResponse always closes it.
 */
package com.norvozo.high.wbapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;

/**
 * 分享到微博：把 ShareActivity 传来的 content 与 url 发给微博，
 * 微博的结果回到 onNewIntent，以 Toast 提示后关闭。
 */
public class WBEntryActivity extends Activity implements IWeiboHandler.Response {

    /**
     * This is set in onCreate, so onNewIntent and sendMessage depend on onCreate having run first.
     */
    private IWeiboShareAPI mWeiboShareAPI = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        mWeiboShareAPI.registerApp();

        // 由微博返回时直接处理结果，否则发起分享
        if (!mWeiboShareAPI.handleWeiboResponse(getIntent(), this)) {
            Intent intent = getIntent();
            String url = intent.getStringExtra("url");
            String content = intent.getStringExtra("content");
            // Null extras become empty strings, so the text and webpage fields are never null. If
            // sendRequest refuses, the failure is shown and the activity closes at once. If it
            // succeeds, the activity waits for the result.
            if (!sendMessage(content == null ? "" : content, url == null ? "" : url)) {
                Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps a later getIntent() pointing at this response instead
        // of the original share request.
        setIntent(intent);
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    private boolean sendMessage(String content, String url) {
        WeiboMessage weiboMessage = new WeiboMessage();
        TextObject textObject = new TextObject();
        textObject.text = content;
        weiboMessage.textObject = textObject;

        WebpageObject webpage = new WebpageObject();
        webpage.title = "High！";
        webpage.description = content;
        webpage.actionUrl = url;
        webpage.defaultText = content;
        weiboMessage.mediaObject = webpage;

        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // 用当前时间作为请求的唯一标识
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
        return mWeiboShareAPI.sendRequest(this, request);
    }

    @Override
    public void onResponse(BaseResponse response) {
        switch (response.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                Toast.makeText(this, "取消分享", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
                break;
        }
        // Every outcome, including unknown error codes, closes the activity after its toast.
        finish();
    }
}
