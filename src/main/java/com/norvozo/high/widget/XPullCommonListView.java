/*
 * Pull-to-refresh list with a load-more footer. During a drag at the top, onTouchEvent grows the
 * header through updateHeaderHeight; on release it starts a refresh if the header went past its
 * full height, and resetHeaderHeight animates it to full height or to zero through the Scroller,
 * which computeScroll applies frame by frame. Loading more starts from a footer tap or from the
 * scroll stopping at the bottom. mPullRefreshing and mPullLoading stay true until the caller ends
 * them with stopRefresh or stopLoadMore, and while either is set no second refresh or load begins.
 */
package com.norvozo.high.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.norvozo.high.R;
import com.norvozo.high.utils.ConvertUtils;

/**
 * 下拉刷新、上拉加载更多的列表。
 * 头部是 XListViewCommonHeader：下拉超过头部高度后松手即刷新；
 * 尾部是“查看更多”：滚动到底部或点击它即加载更多（需 setPullLoadEnable(true)）。
 */
public class XPullCommonListView extends ListView implements AbsListView.OnScrollListener {

	/** 下拉距离与头部伸长的比例 */
	private final static float OFFSET_RADIO = 1.8f;
	/**
	 * Length in milliseconds of the header's slide back.
	 */
	private final static int SCROLL_DURATION = 400;

	/**
	 * -1 marks that no touch position is known yet for the current gesture.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	/**
	 * The caller's scroll listener; the list registers itself with ListView and forwards both
	 * callbacks here.
	 */
	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;

	private XListViewCommonHeader mHeaderView;
	/** 头部完全展开时的高度 */
	private int mHeaderViewHeight;
	/** 头部当前展示的高度 */
	private int mVisibleHeight = 0;
	private boolean mPullRefreshing = false;

	private LinearLayout mFooterView;
	private TextView mFooterHint;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	private boolean mIsFooterReady = false;

	private String mRefreshTime;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XPullCommonListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XPullCommonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XPullCommonListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mScroller = new Scroller(context);
		// Goes to super because the overridden setOnScrollListener only stores the caller's
		// listener.
		super.setOnScrollListener(this);

		mHeaderView = new XListViewCommonHeader(context);
		// 头部内容的自然高度即松手刷新的界限
		View content = mHeaderView.getChildAt(0);
		content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The content is measured unconstrained to get its natural height, which becomes both the
		// release-to-refresh threshold and the height kept while refreshing.
		mHeaderViewHeight = content.getMeasuredHeight();
		// If the content measures zero, 60 dp is used instead.
		if (mHeaderViewHeight <= 0) {
			mHeaderViewHeight = ConvertUtils.dip2px(context, 60);
		}
		addHeaderView(mHeaderView);

		mFooterView = new LinearLayout(context);
		mFooterHint = new TextView(context);
		int padding = ConvertUtils.dip2px(context, 12);
		mFooterHint.setPadding(padding, padding, padding, padding);
		mFooterHint.setGravity(Gravity.CENTER);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		mFooterView.addView(mFooterHint, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The footer hint stays hidden until setPullLoadEnable(true).
		mFooterHint.setVisibility(View.GONE);
		mFooterHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 尾部只加一次，并保证在最后
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// The footer is added once, unselectable, before the adapter is set, so the list's
			// wrapping adapter carries it as its last item.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mFooterHint.setVisibility(View.GONE);
		} else {
			// Enabling clears any load still marked as running and restores the normal hint.
			mPullLoading = false;
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
			mFooterHint.setVisibility(View.VISIBLE);
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			// With mPullRefreshing cleared first, resetHeaderHeight animates the header to zero
			// instead of holding it open.
			mHeaderView.setState(XListViewCommonHeader.STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	private void setVisibleHeight(int height) {
		// Negative heights are clamped to 0, so pulling up past collapse leaves the header shut.
		mVisibleHeight = Math.max(height, 0);
		mHeaderView.setVisiableHeight(mVisibleHeight);
	}

	private void updateHeaderHeight(float delta) {
		// The scaled delta is truncated: a 9 px pull (5 after the 1.8 ratio) adds 5.
		setVisibleHeight((int) delta + mVisibleHeight);
		if (!mPullRefreshing) {
			// For example, with a full height of 120, a visible height of 130 shows READY and 120
			// shows NORMAL; the state is left alone while refreshing.
			mHeaderView.setState(mVisibleHeight > mHeaderViewHeight
					? XListViewCommonHeader.STATE_READY : XListViewCommonHeader.STATE_NORMAL);
		}
		// Keeps the list pinned to its first row while the header changes height.
		setSelection(0);
	}

	/** 松手后头部收回：刷新中停在完整高度，否则收起 */
	private void resetHeaderHeight() {
		int height = mVisibleHeight;
		// A collapsed header has nothing to animate, and while refreshing a header at or below
		// full height is left as it is.
		if (height == 0 || (mPullRefreshing && height <= mHeaderViewHeight)) {
			return;
		}
		int finalHeight = mPullRefreshing ? mHeaderViewHeight : 0;
		mScroller.forceFinished(true);
		// Animates from the current height by the difference: refreshing at 200 with full height
		// 120 slides by -80, and not refreshing at 90 slides by -90 to 0.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void startLoadMore() {
		// No load starts while loading is disabled, one is already running, or a refresh is in
		// progress.
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
			return;
		}
		mPullLoading = true;
		mFooterHint.setText(R.string.xlistview_footer_hint_loading);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the position when the gesture reached this view without an ACTION_DOWN.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header follows the finger only at the top of the list, and an upward move
			// changes it only while some header is showing.
			if (getFirstVisiblePosition() == 0
					&& (mVisibleHeight > 0 || deltaY > 0)) {
				// A drag takes over from any slide-back still running.
				mScroller.forceFinished(true);
				// A 90 px pull grows the header by 50 px.
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		// Any action other than DOWN or MOVE, such as UP or CANCEL, ends the gesture and clears
		// the stored position.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (!mPullRefreshing && mVisibleHeight > mHeaderViewHeight) {
					mPullRefreshing = true;
					mHeaderView.setState(XListViewCommonHeader.STATE_REFRESHING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			break;
		}
		// The event always reaches ListView as well, so normal scrolling and clicks still work.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame sets the header height from the Scroller's current y and requests another
			// frame until the animation ends.
			setVisibleHeight(mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 向下滑过一屏后停在列表底部（尾部可见）时加载更多；一屏放得下的列表点击尾部加载
		if (scrollState == SCROLL_STATE_IDLE && getAdapter() != null
				&& getFirstVisiblePosition() > 0
				&& getLastVisiblePosition() == getAdapter().getCount() - 1) {
			startLoadMore();
		}
		if (mScrollListener != null) {
			// Forwarded after the list's own check, as for onScroll.
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
