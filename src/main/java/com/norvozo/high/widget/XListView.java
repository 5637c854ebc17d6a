/*
 * Adds nothing to XPullCommonListView; its nested IXListViewListener only extends the parent's, so
 * implementations of it fit setXListViewListener.
 */
package com.norvozo.high.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 首页使用的下拉刷新列表，与 XPullCommonListView 相同。
 */
public class XListView extends XPullCommonListView {

	public interface IXListViewListener extends XPullCommonListView.IXListViewListener {
	}

	public XListView(Context context) {
		super(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
