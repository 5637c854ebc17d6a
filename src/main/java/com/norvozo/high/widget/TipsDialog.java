/*
 * Runs a two-step confirmation driven by the sex field of a LoginParams object passed in the
 * intent. With "male", it shows a question with cancel and submit buttons. Submit rewrites the
 * value to "male_yes" and starts a new copy of this activity with the updated params before
 * closing. With "male_yes", it shows only the single button. That button marks the params as
 * straight men, passes them to FillUserInfoActivity along with a matching flag, and closes. Any
 * other value sets no listeners here. Unhandled touches are swallowed, so tapping outside does
 * nothing.
 */
package com.norvozo.high.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.MainActivity;
import com.norvozo.high.R;
import com.norvozo.high.activity.FillUserInfoActivity;
import com.norvozo.high.model.LoginParams;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.packbean.HighResponse;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

public class TipsDialog extends Activity{

	@ViewInject(R.id.cancel)
    public Button cancel;
	@ViewInject(R.id.submit)
    public Button submit;
	@ViewInject(R.id.tips)
    public TextView tips;
	@ViewInject(R.id.singleOk)
    public TextView singleOk;
	@ViewInject(R.id.double_btn_layout)
	public LinearLayout double_btn_layout;
	
	private Context mContext;
	
	private LoginParams params;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_tips);
		ViewUtils.inject(this);	
		mContext = this;
		Intent intent = getIntent();
		if(intent.hasExtra("loginParams")){
			// The cast relies on the sender having stored a LoginParams under the loginParams key.
			params = (LoginParams) intent.getSerializableExtra("loginParams");
		}
		// The branch depends on the value in the received params, so the same activity class shows
		// a different step depending on what the previous step wrote.
		if(params.getSex().equals("male")){
			singleOk.setVisibility(View.GONE);
			tips.setText("朋友，你确定？");
			double_btn_layout.setVisibility(View.VISIBLE);
			
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TipsDialog.this.finish();
				}
			});
			
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent cIntent = new Intent(mContext,TipsDialog.class);
					// Changes the same params object before it is serialized, so the next instance
					// of this dialog reads "male_yes" and takes the second branch.
					params.setSex("male_yes");
					Bundle bundle = new Bundle();
					bundle.putSerializable("loginParams", params);
        			cIntent.putExtras(bundle);
        			// The new instance is started before this one finishes, so the second step
        			// replaces the first on screen.
        			startActivity(cIntent);
        			TipsDialog.this.finish();
				}
			});
		}else if(params.getSex().equals("male_yes")){
			singleOk.setVisibility(View.VISIBLE);
			double_btn_layout.setVisibility(View.GONE);
			singleOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,FillUserInfoActivity.class);
					// The flag is sent both as a boolean extra and inside the params, so
					// FillUserInfoActivity can read it from either.
					intent.putExtra("isStraightMen", true);
					params.setStraightMen(true);
					Bundle bundle = new Bundle();
					bundle.putSerializable("loginParams", params);
        			intent.putExtras(bundle);
        			startActivity(intent);
        			TipsDialog.this.finish();
				}
			});
		}
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Consumes every touch that no child handled, so tapping outside the buttons has no
        // effect.
        return true;
    }
	
	/**
	 * 登出
	 */
	private void logout(){
		ApiSelf.logout(new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> objectResponseInfo) {
				HighResponse objectResponse = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
	    		if(objectResponse.success()){
	    			HighApplication.getInstance().cleanUserInfo();//清空所有用户信息
	    			if(MainActivity.instance != null){
	    				MainActivity.instance.finish();
	    			}
	    			Intent intent = new Intent(mContext,MainActivity.class);
	    			startActivity(intent);
	    			TipsDialog.this.finish();
	    		}else{
	       			Toast.makeText(mContext, objectResponse.getMessage(), Toast.LENGTH_SHORT).show();
	       		}
			}
			
			@Override
			public void onFailure(HttpException e, String msg) {
				
			}
		});
	}
}
