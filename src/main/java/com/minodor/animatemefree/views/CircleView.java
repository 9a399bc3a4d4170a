/*
 * Round, button-like view: it measures itself square, fills a centered circle in its color, and on
 * touch animates a brightness factor down to 0.6 and back to 1, invoking the click listener when
 * the finger lifts. The color comes from the circleColor attribute, magenta when unset, or from
 * setColor.
 */
package com.minodor.animatemefree.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.minodor.animatemefree.R;

public class CircleView extends View {

	public CircleView(Context context) {
		super(context);
	}

	public CircleView(Context context, AttributeSet attributeSet) {

		super(context, attributeSet);

		// Obtain our custom attributes

		TypedArray typedArray = getContext().obtainStyledAttributes(
				attributeSet, R.styleable.CircleView);

		// Store the color

		setColor(typedArray.getColor(R.styleable.CircleView_circleColor, Color.MAGENTA));
		typedArray.recycle();

	}

	Paint paint = new Paint();

	int color;

	public void setColor(int color) {
		this.paint.setColor(color);
		this.color = color;

		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.FILL);
	}

	public int getColor() {
		return color;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// keep the view square, using the smaller measured side
		int desiredWidth = getMeasuredWidth();
		int desiredHeight = getMeasuredHeight();
		int min = Math.min(desiredWidth, desiredHeight);
		// Taking the smaller measured side keeps the circle whole, e.g. 300 by 200 becomes 200 by
		// 200.
		setMeasuredDimension(min, min);

	}

	public static final float TOUCH_DARKEN = 0.6f;
	public static final long TOUCH_ANIMATION_DURATION = 100;
	/**
	 * Brightness multiplier applied in onDraw; 1 means the plain color.
	 */
	float animationDarken = 1.0f;

	@Override
	public void onDraw(Canvas c) {

		float hsv[] = new float[3];
		int colorUsuing = color;

		Color.colorToHSV(color, hsv);

		// Darkening scales only the HSV value, so hue and saturation stay; a value of 1.0 at
		// factor 0.6 is drawn at 0.6.
		hsv[2] *= animationDarken;
		colorUsuing = Color.HSVToColor(hsv);
		paint.setColor(colorUsuing);

		// At run time the radius is half the smaller side so the circle fits the view; in the
		// layout editor it uses the whole side.
		c.drawCircle(c.getWidth() / 2.0f, c.getHeight() / 2.0f,
				Math.min(c.getWidth(), c.getHeight()) / (isInEditMode() ? 1f : 2.0f),
				paint);

	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		final int action = e.getActionMasked();
		final boolean isDown = action == MotionEvent.ACTION_DOWN;
		final boolean isUp = action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_OUTSIDE;

		if (isDown) {
			invalidate();

			// Each animator starts from the current factor, so releasing mid-press reverses from
			// wherever the darkening had reached.
			ValueAnimator animator = ValueAnimator.ofFloat(animationDarken,
					TOUCH_DARKEN);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {

					animationDarken = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.setDuration(TOUCH_ANIMATION_DURATION);
			animator.start();
		} else if (isUp) {
			// Only a real lift counts as a click; cancel and outside events just undo the
			// darkening.
			if (action == MotionEvent.ACTION_UP)
				this.callOnClick();
			ValueAnimator animator = ValueAnimator.ofFloat(animationDarken, 1f);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {

					animationDarken = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.setDuration(TOUCH_ANIMATION_DURATION);
			animator.start();

		}
		// Consuming every event, including ACTION_DOWN, is what lets this view receive the later
		// up or cancel of the gesture.
		return true;
	}
}
