/*
 * Dialog subclass that only forwards its two constructors and sets no content, so callers set its
 * layout and window.
 */
package com.norvozo.high.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * 选择图片（拍照/相册/取消）的底部弹出框；内容与窗口位置由调用者设置。
 */
public class TopicDialog extends Dialog {

	public TopicDialog(Context context) {
		super(context);
	}

	public TopicDialog(Context context, int theme) {
		super(context, theme);
	}
}
