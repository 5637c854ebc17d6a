/*
 * Reports the soft keyboard as shown or hidden by watching its own height in onSizeChanged and
 * passing KEYBOARD_STATE_SHOW or KEYBOARD_STATE_HIDE to a single registered listener.
 */
package com.norvozo.high.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 根据自身高度变化判断软键盘弹出(-3)或收起(-2)，并通知监听者。
 */
public class CustomRelativeLayout extends RelativeLayout {

	/**
	 * Negative codes handed to onKeyBoardStateChange; they are not sizes.
	 */
	public static final int KEYBOARD_STATE_HIDE = -2;
	public static final int KEYBOARD_STATE_SHOW = -3;

	private onKybdsChangeListener mListener;

	public interface onKybdsChangeListener {
		void onKeyBoardStateChange(int state);
	}

	public CustomRelativeLayout(Context context) {
		super(context);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Keeps one listener; a new call replaces the old one, and null silences the reports.
	 */
	public void setOnkbdStateListener(onKybdsChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 首次布局(oldh == 0)不算键盘变化；变矮为弹出，变高为收起
		if (mListener == null || oldh == 0 || h == oldh) {
			return;
		}
		// For example, a height going from 1800 to 1000 reports SHOW (-3), and from 1000 back to
		// 1800 reports HIDE (-2).
		mListener.onKeyBoardStateChange(h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
	}
}
