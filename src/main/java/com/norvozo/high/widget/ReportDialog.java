/*
 * Lets the user pick one of five report reasons in a sliding, dialog-styled activity. The type and
 * id of the reported item arrive as intent extras. onItemClick receives the tapped view: cancel
 * closes the screen, and text1 to text5 pass their displayed label to report. report sends that
 * label together with the stored type and id. A successful response shows the server's message and
 * closes the screen, a rejected one shows the message and stays open, and a network failure shows
 * a generic toast.
 */
package com.norvozo.high.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.net.ApiTopic;
import com.norvozo.high.net.packbean.HighResponse;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 举报弹出框
 */
public class ReportDialog extends Activity{

	
	@ViewInject(R.id.text1)
	public TextView text1;
	@ViewInject(R.id.text2)
	public TextView text2;
	@ViewInject(R.id.text3)
	public TextView text3;
	@ViewInject(R.id.text4)
	public TextView text4;
	@ViewInject(R.id.text5)
	public TextView text5;
	
	
	private String reportId;
	private String reportType;
	
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HighApplication.getInstance().addActivity(this);
		// Replaces the default activity transition with the slide animations when the dialog
		// opens.
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		setContentView(R.layout.activity_dialog_report);
		ViewUtils.inject(this);
		mContext = this;
		Intent intent = getIntent();
		reportType = intent.getStringExtra("reportType");
		reportId = intent.getStringExtra("reportId");

	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event){
        // Any touch that no child view consumed closes the dialog without sending a report.
        finish();
        return true;
    }
	
	/**
	 * 选择举报
	 * @param view
	 */
	public void onItemClick(View view){
		// Views with any other id fall through the switch and do nothing.
		switch (view.getId()) {
		case R.id.cancel://取消
			this.finish();
			// Called after finish so that closing also uses the slide animations instead of the
			// default transition.
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
			break;
		case R.id.text1:
			// The reason sent is whatever text the label shows, so editing the layout text changes
			// what gets reported.
			report(this.text1.getText().toString());
			break;
		case R.id.text2:
			report(this.text2.getText().toString());
			break;
		case R.id.text3:
			report(this.text3.getText().toString());
			break;
		case R.id.text4:
			report(this.text4.getText().toString());
			break;
		case R.id.text5:
			report(this.text5.getText().toString());
			break;
		}
	}
	
	/**
	 * 举报
	 * @param reason
	 */
	private void report(String reason){
		// reportType and reportId are whatever the starting intent carried; getStringExtra gives
		// null for a missing key.
		ApiTopic.report(reportType,reportId, reason, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> objectResponseInfo) {
				HighResponse objectResponse = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
				if(objectResponse.success()){
					Toast.makeText(mContext, objectResponse.getMessage(), Toast.LENGTH_SHORT).show();	
					ReportDialog.this.finish();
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
