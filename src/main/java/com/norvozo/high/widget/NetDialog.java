/*
 * Shows a server-error message in a dialog-styled activity. Both the message and the button label
 * come from intent extras, and tapping the single button reports RESULT_OK to the caller.
 * Unhandled touches are swallowed, so tapping outside the button does not close it.
 */
package com.norvozo.high.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvozo.high.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 服务器错误提示框
 *
 */
public class NetDialog extends Activity{
	
	@ViewInject(R.id.cancel)
    public Button cancel;
	@ViewInject(R.id.submit)
    public Button submit;
	@ViewInject(R.id.tips)
	private TextView tips;
	@ViewInject(R.id.singleOk)
	public TextView singleOk;
	
	private String description;
	private String submit_text;
	
	private Context mContext;
	/**
	 * The fields start empty, but onCreate overwrites them with the extras, which are null when
	 * the caller did not supply them.
	 */
	public NetDialog() {
		description = "";
		submit_text = "";
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_dialog_net);
		
		ViewUtils.inject(this);
		mContext = this;
		Intent intent = getIntent();
		description = intent.getStringExtra("description");
		submit_text = intent.getStringExtra("submitText");
		
		tips.setText(description);
		singleOk.setText(submit_text);
		
		//正常点击确定
		singleOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result intent is empty, so a caller that used startActivityForResult
				// receives RESULT_OK with no data.
				NetDialog.this.setResult(RESULT_OK, new Intent());
				NetDialog.this.finish();
			}
		});
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return true;
    }
}
