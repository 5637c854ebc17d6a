/*
 * Draws a ring in the base colour, a progress arc over it sweeping clockwise from the top, and
 * optionally the percentage in the middle. Every setter stores its value and asks for a redraw, so
 * onDraw always reads the current fields.
 */
package com.norvozo.high.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：底色圆环上按 progress / max 画出进度弧，可在中间显示百分比。
 */
public class RoundProgressBar extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	private int cricleColor = Color.LTGRAY;
	private int cricleProgressColor = Color.rgb(0xFF, 0x98, 0x00);
	private int textColor = Color.DKGRAY;
	private float roundWidth = 5;
	private int max = 100;
	private int progress = 0;
	private boolean textIsDisplayable = true;

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centreX = getWidth() / 2f;
		float centreY = getHeight() / 2f;
		// Half the stroke is taken off so the ring stays inside the view: a 200x100 view with
		// stroke 5 gives min(100, 50) - 2.5 = 47.5.
		float radius = Math.min(centreX, centreY) - roundWidth / 2;
		// A view too small for the stroke draws nothing.
		if (radius <= 0) {
			return;
		}
		// 底色圆环
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(cricleColor);
		canvas.drawCircle(centreX, centreY, radius, paint);
		// 进度弧，从顶部顺时针
		paint.setColor(cricleProgressColor);
		oval.set(centreX - radius, centreY - radius, centreX + radius, centreY + radius);
		// The sweep is 360 * progress / max degrees: 25 of 100 gives 90 degrees, and -90 starts it
		// at the top.
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
		// 百分比
		if (textIsDisplayable) {
			paint.setStyle(Paint.Style.FILL);
			// The paint is shared with the ring, so the style and stroke set for the arc are reset
			// before filling text.
			paint.setStrokeWidth(0);
			paint.setColor(textColor);
			paint.setTextSize(radius / 2);
			// The percentage is truncated, not rounded: progress 2 of max 3 shows 66%.
			String text = (int) ((float) progress / max * 100) + "%";
			float textWidth = paint.measureText(text);
			// x centres the measured text; adding a third of the text size to centreY lowers the
			// baseline so the digits sit near the middle.
			canvas.drawText(text, centreX - textWidth / 2, centreY + paint.getTextSize() / 3, paint);
		}
	}

	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		}
		// Progress is kept within 0 to max.
		this.progress = Math.min(progress, max);
		// postInvalidate, unlike the invalidate in the other setters, may be called from a thread
		// other than the UI thread.
		postInvalidate();
	}

	public void setCricleColor(int cricleColor) {
		this.cricleColor = cricleColor;
		invalidate();
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.cricleProgressColor = cricleProgressColor;
		invalidate();
	}

	public void setTextIsDisplayable(boolean textIsDisplayable) {
		this.textIsDisplayable = textIsDisplayable;
		invalidate();
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
		invalidate();
	}
}
