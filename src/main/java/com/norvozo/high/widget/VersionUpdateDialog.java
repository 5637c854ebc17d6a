/*
 * Offers an app update in a dialog-styled activity. The prompt text and a download address arrive
 * as intent extras. Cancel closes the screen. Submit hands the address to an ACTION_VIEW intent so
 * another app opens it.
 */
package com.norvozo.high.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvozo.high.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 提示框
 *
 */
public class VersionUpdateDialog extends Activity{
	
	@ViewInject(R.id.cancel)
    public Button cancel;
	@ViewInject(R.id.submit)
    public Button submit;
	@ViewInject(R.id.tips)
	private TextView tips;
	private String url="";
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_dialog_version_update);
		ViewUtils.inject(this);	
		mContext = this;
		Intent intent = getIntent();
		url = intent.getStringExtra("getApkUrl");
		String tipsContent = intent.getStringExtra("tips");
		tips.setText(tipsContent);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VersionUpdateDialog.this.finish();
				
			}
		});
		// Set in code, so this label overrides any text the layout gives the button.
		submit.setText("更新");
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent it = new Intent(Intent.ACTION_VIEW); 
					it.setDataAndType(Uri.parse(url), "text/html"); 
					// The dialog is not finished here, so returning from the viewer lands back on
					// it.
					startActivity(it);
			}
		});
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Swallows unhandled touches so that tapping outside the buttons does not close the
        // prompt.
        return true;
    }
}
