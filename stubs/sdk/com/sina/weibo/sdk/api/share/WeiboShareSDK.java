// Stand-in for the Weibo SDK's WeiboShareSDK and its IWeiboShareAPI. There is no Weibo app here:
// sendRequest answers as Weibo would, by starting the calling activity again
// (Intent(activity, activity.getClass()) with FLAG_ACTIVITY_SINGLE_TOP, so it arrives in
// onNewIntent) with the answer in the extras. A post with text or a web page link is answered
// ERR_OK, an empty one ERR_FAIL. handleWeiboResponse reads the answer back from such an intent.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.constant.WBConstants;

public class WeiboShareSDK {
    private static final String EXTRA_ERRCODE = "weibo_resp_errcode";
    private static final String EXTRA_ERRMSG = "weibo_resp_errmsg";
    private static final String EXTRA_TRANSACTION = "weibo_resp_transaction";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new Api();
    }

    private static class Api implements IWeiboShareAPI {

        @Override
        public boolean registerApp() {
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, BaseRequest request) {
            if (!(request instanceof SendMessageToWeiboRequest)) {
                return false;
            }
            WeiboMessage message = ((SendMessageToWeiboRequest) request).message;
            boolean hasContent = message != null
                    && ((message.textObject != null && !TextUtils.isEmpty(message.textObject.text))
                    || (message.mediaObject != null && !TextUtils.isEmpty(message.mediaObject.actionUrl)));
            Intent intent = new Intent(activity, activity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(EXTRA_ERRCODE, hasContent ? WBConstants.ErrorCode.ERR_OK : WBConstants.ErrorCode.ERR_FAIL)
                    .putExtra(EXTRA_ERRMSG, hasContent ? null : "empty message")
                    .putExtra(EXTRA_TRANSACTION, request.transaction);
            activity.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_ERRCODE, WBConstants.ErrorCode.ERR_FAIL);
            response.errMsg = intent.getStringExtra(EXTRA_ERRMSG);
            response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResponse(response);
            return true;
        }
    }
}
