/*
 * Provides a pull-to-refresh header whose visible height is set from outside and whose look
 * follows three states. The inflated container starts at zero height and is bottom-aligned, and
 * setVisiableHeight grows or shrinks it. setState switches between normal, ready and refreshing.
 * Refreshing hides the arrow and spins two progress images with separate animations; the other
 * states stop both spinners and show the arrow again. Each state sets its own hint text, and the
 * new state is remembered so that repeated calls with the same state are ignored.
 */
package com.norvozo.high.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvozo.high.R;

/**
 * 通用下拉刷新头部
 */
public class XListViewCommonHeader extends LinearLayout {

	private LinearLayout mContainer;
	//显示刷新文字提示
	private TextView mHintTextView;
	/**
	 * Starts at STATE_NORMAL, so a first setState(STATE_NORMAL) returns at once without touching
	 * the views.
	 */
	private int mState = STATE_NORMAL;
	
	//显示刷新箭头
	private ImageView mArrowImageView;
	//刷新动画
	private ImageView mProgressBar;
	private ImageView mSlowProgress;
	//刷新动画类
	private Animation operatingAnim;
	private Animation slowAnim;
	private Animation mRotateUpAnim;
    private Animation mRotateDownAnim;

    /**
     * Duration in milliseconds of each arrow flip animation.
     */
    private final int ROTATE_ANIM_DURATION = 180;

    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_REFRESHING = 2;

	public XListViewCommonHeader(Context context) {
		super(context);
		initView(context);
	}

	public XListViewCommonHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// A height of 0 keeps the header collapsed until setVisiableHeight gives it room.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0); 
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_common_header, null);
		addView(mContainer, lp);
		// Places the container against the bottom edge of this layout.
		setGravity(Gravity.BOTTOM);
		
		// These lookups search this layout's children, which include the container only after the
		// addView above.
		mArrowImageView = (ImageView)findViewById(R.id.xlistview_header_arrow);
		mHintTextView = (TextView)findViewById(R.id.xlistview_header_hint_textview);
		mProgressBar = (ImageView) findViewById(R.id.xlistview_header_progressbar);
		mSlowProgress=(ImageView) findViewById(R.id.xlistview_header_loading);

		// 加载动画
		operatingAnim = AnimationUtils.loadAnimation(getContext(),R.anim.tween_rotate);
		// A linear interpolator keeps the spin at a constant rate instead of speeding up and
		// slowing down within each turn.
		LinearInterpolator operatingInterpolator = new LinearInterpolator();
		operatingAnim.setInterpolator(operatingInterpolator);
		// 加载动画
		slowAnim = AnimationUtils.loadAnimation(getContext(),R.anim.tween_slow_rotate);
		LinearInterpolator slowInterpolator = new LinearInterpolator();
		slowAnim.setInterpolator(slowInterpolator);

		// 上拉动画
		mRotateUpAnim = new RotateAnimation(0.0f,-180.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);

        // Pivots at the arrow's centre (0.5 of its own width and height) and turns it from 0 to
        // -180 degrees; fillAfter keeps the final angle after the animation ends.
        mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateUpAnim.setFillAfter(true);
		
		// 下拉动画
        mRotateDownAnim = new RotateAnimation(-180.0f,0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);

        // The reverse turn, from -180 back to 0, restores the arrow's original direction, and
        // fillAfter again keeps the end angle.
        mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateDownAnim.setFillAfter(true);
	}

	/**
	 * 设置当前刷新状态
	 * @param state 刷新状态
	 */
    public void setState(int state) {

        // Calls that repeat the current state are ignored, so the spinners are not restarted and
        // the hint is not reset.
        if (state == mState)
        	return;

        // 刷新开始-（STATE_REFRESHING 状态时即是进行刷新）
        if (state == STATE_REFRESHING) {
        	// Clears any rotation the arrow kept from fillAfter before the arrow is hidden.
        	mArrowImageView.clearAnimation();
            mArrowImageView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.startAnimation(operatingAnim);// 设置动画
            // 添加慢速动画
            mSlowProgress.setVisibility(View.VISIBLE);
            mSlowProgress.startAnimation(slowAnim);
        } else {
        	// Any other state stops and hides both spinners and shows the arrow again.
        	mProgressBar.clearAnimation();
        	mSlowProgress.clearAnimation();
        	mProgressBar.setVisibility(View.INVISIBLE);
        	mSlowProgress.setVisibility(View.INVISIBLE);
        	mArrowImageView.setVisibility(View.VISIBLE);
        }

        // 设置顶部标题提示文字
        switch(state){
        case STATE_NORMAL:
            if (mState == STATE_READY) {
            }
            if (mState == STATE_REFRESHING) {
            }
        	// The normal hint is set whichever state came before.
        	mHintTextView.setText(R.string.xlistview_header_hint_data_normal);
            break;
        case STATE_READY:
            // The early return has already ruled out state equal to mState, so this test always
            // passes and the ready hint is set on every entry into ready.
            if (mState != STATE_READY) {
                mHintTextView.setText(R.string.xlistview_header_hint_ready);
            }
            break;
        case STATE_REFRESHING:
            mHintTextView.setText(R.string.xlistview_header_hint_loading);
            break;
        }

        // Saved last so that the checks above compare against the previous state.
        mState = state;
    }
    
    /**
     * 设置此头部的展示高度
     * @param height 高度
     */
    public void setVisiableHeight(int height) {
        
		// Negative values are clamped, so -20 becomes 0 and the header collapses fully.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mContainer.getLayoutParams();
		lp.height = height;
		// Setting the params again asks for a new layout pass with the new height.
		mContainer.setLayoutParams(lp);

    }

    public int getVisiableHeight() {
        // Returns the container's last laid-out height, which can differ from a value just passed
        // to setVisiableHeight until layout runs.
        return mContainer.getHeight();
    }
    
}
