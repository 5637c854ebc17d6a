/*
 * Confirms a logout in a dialog-styled activity. Cancel, or any touch that reaches the activity
 * itself, closes it. Submit sends the logout request. On a successful response the stored user
 * data is cleared, the running main screen is finished, and a fresh one is started before this
 * dialog closes. A rejected response shows the server's message, and a network failure shows a
 * generic toast; in both cases the dialog stays open for another try.
 */
package com.norvozo.high.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.MainActivity;
import com.norvozo.high.R;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.packbean.HighResponse;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

public class LogoutDialog extends Activity{

	@ViewInject(R.id.cancel)
    public Button cancel;
	@ViewInject(R.id.submit)
    public Button submit;
	
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_logout);
		ViewUtils.inject(this);	
		// Kept so the anonymous callbacks can build toasts and intents; it refers to this
		// activity.
		mContext = this;
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogoutDialog.this.finish();
			}
		});
		//确认登出
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches that no child view consumed, such as taps outside the buttons, close the dialog
        // without logging out.
        finish();
        return true;
    }
	
	/**
	 * 登出
	 */
	private void logout(){
		ApiSelf.logout(new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> objectResponseInfo) {
				// The raw response string is parsed into HighResponse, and its success() result
				// picks one of the two branches below.
				HighResponse objectResponse = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
	    		if(objectResponse.success()){
	    			HighApplication.getInstance().cleanUserInfo();//清空所有用户信息
	    			// The static instance is null when no main screen is alive, so it is finished
	    			// only if present; a new main screen is then started from this context.
	    			if(MainActivity.instance != null){
	    				MainActivity.instance.finish();
	    			}
	    			Intent intent = new Intent(mContext,MainActivity.class);
	    			startActivity(intent);
	    			LogoutDialog.this.finish();
	    		}else{
	       			Toast.makeText(mContext, objectResponse.getMessage(), Toast.LENGTH_SHORT).show();
	       		}
			}
			
			@Override
			public void onFailure(HttpException e, String msg) {
				Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
