/*
 * Share panel that passes a link and a text on to Weibo or WeChat. onCreate reads the "url" and
 * "content" extras, and onShareClick picks a target by the id of the tapped view. Weibo starts
 * WBEntryActivity. The two WeChat choices start WXEntryActivity with requestType 2 or 3, and only
 * when CommonUtils.isWXAppInstalledAndSupported passes. Closing and the back key both finish with
 * the slide-down exit animation.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.wbapi.WBEntryActivity;
import com.norvozo.high.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.tencent.mm.sdk.openapi.IWXAPI;

public class ShareActivity extends Activity {

    private IWeiboShareAPI mWeiboShareAPI = null;
    private String url = "";
    private String content = "";
    private Context mContext;
    public IWXAPI api;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        this.overridePendingTransition(R.anim.share_slide_up_in, R.anim.share_slide_down_out);
        setContentView(R.layout.activity_share);
        mContext = this;
        Intent intent = getIntent();
        // getStringExtra returns null for a missing key, and that null is passed on unchanged to
        // the share screens.
        url = intent.getStringExtra("url");
        content = intent.getStringExtra("content");
    }


    public void onShareClick(View view) {
        switch (view.getId()) {
            case R.id.outside_close:
                finish();
                // Called right after finish so this slide-down animation is used for the exit.
                this.overridePendingTransition(R.anim.share_slide_up_in, R.anim.share_slide_down_out);
                break;
            case R.id.weibo_layout:
                Intent weiboIntent = new Intent(mContext,WBEntryActivity.class);
                weiboIntent.putExtra("url",url);
                weiboIntent.putExtra("content",content);
                startActivity(weiboIntent);
                break;
            case R.id.weichat_layout:
                // Checked with the application-wide IWXAPI; if the check fails, this method starts
                // nothing.
                if(CommonUtils.isWXAppInstalledAndSupported(mContext,HighApplication.getInstance().api)){
                    Intent weixinChatIntent = new Intent(mContext,WXEntryActivity.class);
                    // WXEntryActivity gets 2 here and 3 for the circle choice, with its own extra
                    // keys shareContent and shareUrl rather than the url and content keys the
                    // Weibo screen gets.
                    weixinChatIntent.putExtra("requestType",2);
                    weixinChatIntent.putExtra("shareContent",content);
                    weixinChatIntent.putExtra("shareUrl",url);
                    startActivity(weixinChatIntent);
                }
                break;
            case R.id.circle_layout:
                if(CommonUtils.isWXAppInstalledAndSupported(mContext,HighApplication.getInstance().api)){
                    Intent weixinCircleIntent = new Intent(mContext, WXEntryActivity.class);
                    weixinCircleIntent.putExtra("requestType",3);
                    weixinCircleIntent.putExtra("shareContent",content);
                    weixinCircleIntent.putExtra("shareUrl",url);
                    startActivity(weixinCircleIntent);
                }
                break;
            default:
                break;
        }
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here and returns true, so the default handling does not also run
        // and the slide-down exit animation is used.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            this.overridePendingTransition(R.anim.share_slide_up_in, R.anim.share_slide_down_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
