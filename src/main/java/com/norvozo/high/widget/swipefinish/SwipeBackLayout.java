/*
 * Wraps an Activity's content so a rightward drag slides it off to the right and finishes the
 * Activity. attachToActivity must run first, since it inserts this layout between the window decor
 * and its content and stores the Activity. Horizontal movement is applied with scrollBy, where a
 * negative scrollX shifts the content right; on release the Scroller slides either to -viewWidth,
 * after which computeScroll finishes the Activity, or back to 0.
 */
package com.norvozo.high.widget.swipefinish;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 向右滑动关闭 Activity 的布局：attachToActivity 把窗口内容移入本布局，
 * 向右拖动超过一半宽度松手后内容滑出并 finish，否则弹回。
 */
public class SwipeBackLayout extends FrameLayout {

	private static final int SCROLL_DURATION = 300;

	private Activity mActivity;
	private Scroller mScroller;
	private int mTouchSlop;
	private int downX;
	private int downY;
	private int lastX;
	private int viewWidth;
	private boolean isSwiping;
	private boolean isFinish;

	public SwipeBackLayout(Context context) {
		this(context, null);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Distance in pixels a finger must travel before movement counts as a drag.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScroller = new Scroller(context);
	}

	/**
	 * 把 Activity 的窗口内容放进本布局，本布局再放回 DecorView。
	 */
	public void attachToActivity(Activity activity) {
		mActivity = activity;
		TypedArray a = activity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowBackground });
		// 0 when the theme defines no window background resource.
		int background = a.getResourceId(0, 0);
		a.recycle();

		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
		if (background != 0) {
			// The moved content gets the theme's window background as its own.
			decorChild.setBackgroundResource(background);
		}
		// A view can have only one parent, so it is removed from the decor before being added
		// here.
		decor.removeView(decorChild);
		addView(decorChild);
		decor.addView(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = (int) ev.getRawX();
			downY = (int) ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a rightward move past the slop with vertical movement under the slop is taken
			// from the children; taps and vertical scrolls still reach them.
			if (isRightSwipe(ev)) {
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = (int) event.getRawX();
			downY = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			int moveX = (int) event.getRawX();
			// Moving the finger 30 px right gives deltaX -30, and scrollBy(-30, 0) shifts the
			// content 30 px right.
			int deltaX = lastX - moveX;
			lastX = moveX;
			if (isRightSwipe(event)) {
				isSwiping = true;
			}
			// Scrolling stops while the finger is left of where it went down, so the content is
			// not dragged left of its start.
			if (isSwiping && moveX - downX >= 0) {
				scrollBy(deltaX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isSwiping = false;
			// With a width of 1080, releasing at scrollX -600 (at most -540) slides a further -480
			// to -1080 and finishes; releasing at -300 slides back by 300.
			if (getScrollX() <= -viewWidth / 2) {
				// 滑出右侧后关闭
				isFinish = true;
				mScroller.startScroll(getScrollX(), 0, -viewWidth - getScrollX(), 0, SCROLL_DURATION);
			} else {
				mScroller.startScroll(getScrollX(), 0, -getScrollX(), 0, SCROLL_DURATION);
			}
			postInvalidate();
			break;
		}
		// Every event is consumed so the rest of the gesture keeps arriving here.
		return true;
	}

	private boolean isRightSwipe(MotionEvent ev) {
		return ev.getRawX() - downX > mTouchSlop && Math.abs(ev.getRawY() - downY) < mTouchSlop;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// viewWidth stays 0 until the first layout and changes only when the bounds do.
			viewWidth = getWidth();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
			// Scroller marks itself finished on the frame that reaches the end, so finish runs
			// once the slide-out completes and only when the release set isFinish.
			if (mScroller.isFinished() && isFinish && mActivity != null) {
				mActivity.finish();
			}
		}
	}
}
