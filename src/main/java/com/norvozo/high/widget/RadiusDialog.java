/*
 * Provides a title-less dialog that is centred and sized to given pixel dimensions. It also has
 * static helpers that show and close one shared message popup. AlertDialog inflates a message
 * layout, hides its loading image, and keeps the dialog, its root view and its message view in
 * static fields; closeDialog dismisses that dialog and clears all three fields. Only one popup is
 * tracked, so a second AlertDialog call replaces the reference to the first.
 */
package com.norvozo.high.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvozo.high.R;
import com.norvozo.high.utils.ConvertUtils;

public class RadiusDialog extends Dialog{
	
	/**
	 * Used by the three-argument constructor; these values go straight into the window parameters
	 * as pixels.
	 */
	private static int default_width = 300;
	private static int default_height = 300;
	public static TextView text=null;
	
	private static RadiusDialog radiusdialog=null; 
	private static View relativeLayoutView =null;
	
	public RadiusDialog(Context context, View layout, int style) {
		this(context, default_width, default_height, layout, style);
	}
	public RadiusDialog(Context context, int width, int height, View layout,int style) {
		super(context, style);
		//设置为无标题Dialog
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		// The no-title feature is requested before the content is set, because window features
		// must be chosen before content is added.
		setContentView(layout);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		params.height = height;
		params.gravity=Gravity.CENTER;//居中显示
		window.setAttributes(params);
	}
	/**
	 * 弹出提示框
	 * @param mContext  Activity的context
	 * @param view 通常为第一个LinearLayout 顶级布局
	 * @param msg  请求成功以后，msg 自定义消息文字
	 */
	public static void AlertDialog(Context mContext,ViewGroup view, String msg) {
		relativeLayoutView=LayoutInflater.from(mContext).inflate(R.layout.loading_alert_dialog, view, false);
		text=(TextView)relativeLayoutView.findViewById(R.id.dialog_msg);
		ImageView loading=(ImageView) relativeLayoutView.findViewById(R.id.loading_img);
		text.setText(msg);
		loading.setVisibility(View.GONE);
		radiusdialog=new RadiusDialog(mContext, ConvertUtils.dip2px(mContext, 200),ConvertUtils.dip2px(mContext,60),
				relativeLayoutView, R.style.dialog);
		// Taps outside do not dismiss the popup, so it stays until closeDialog dismisses it or it
		// is cancelled.
		radiusdialog.setCanceledOnTouchOutside(false);
		radiusdialog.show(); 
	}
	
	/**
	 * 关闭弹出框
	 */
	public static void closeDialog() {
		relativeLayoutView=null;
		// When no popup is showing, the call only clears the stored references.
		if( radiusdialog !=null ){
			radiusdialog.dismiss();
			radiusdialog=null;
		}
		text=null;
		return;
	}
}
