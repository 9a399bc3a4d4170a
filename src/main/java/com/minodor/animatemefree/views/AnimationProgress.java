/*
 * Horizontal progress bar for an Animation: it fills from the left a fraction of its width equal
 * to the current frame divided by the last frame index. setAnimation seeds that fraction and
 * registers a listener; a one-frame step while not playing slides the bar over 250 ms, while
 * larger jumps or playback move it at once.
 */
package com.minodor.animatemefree.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.minodor.animatemefree.structure.animation.Animation;

public class AnimationProgress extends View {
	Paint progressPaint;
	float percentage = 0.0f;

	int lastFrame;

	public AnimationProgress(Context context) {
		super(context);
		init();
	}

	public AnimationProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		progressPaint = new Paint();
		progressPaint.setColor(Color.WHITE);
	}

	public void setColor(int color) {
		progressPaint.setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Black is used when the background is not a plain color drawable; the bar then covers the
		// left part, e.g. frame 2 of 5 fills half the width.
		int backgroundColor = Color.BLACK;
		if (getBackground() instanceof ColorDrawable) {
			backgroundColor = ((ColorDrawable) getBackground()).getColor();
		}

		canvas.drawColor(backgroundColor);
		canvas.drawRect(0, 0, canvas.getWidth() * percentage,
				canvas.getHeight(), progressPaint);
	}

	public static final int ANIMATION_DURATION = 250;
	ValueAnimator current_animator = null;

	public void setAnimation(Animation animation) {
		this.animation = animation;
		// Start at the animation's current frame, as a loaded animation opens on its last one.
		lastFrame = animation.getCurrentFrame();
		// Dividing by count - 1 lets the last frame reach full width; with one frame or none the
		// bar stays empty instead of dividing by zero.
		percentage = animation.getFrameCount() > 1 ? lastFrame / (float) (animation.getFrameCount() - 1) : 0;
		animation.addEventsCallback(new Animation.Events() {

			@Override
			public void onSelectedFrameChanged(int newFrame) {

				float startPercent = percentage;
				float endPercent = 0;
				if (animation.getFrameCount() > 1)
					endPercent = animation.getCurrentFrame()
							/ (float) (animation.getFrameCount() - 1);
				// Cancelling first stops a running step animation from writing percentage after
				// this change.
				if (current_animator != null)
					current_animator.cancel();
				// During playback, or on a jump of two or more frames, the bar snaps to the
				// target; only a single-frame step while paused is animated, starting from the
				// current, possibly mid-slide, value.
				if (Math.abs(newFrame - lastFrame) >= 2
						|| animation.isPlaying()) {
					percentage = endPercent;
					invalidate();
				} else {

					current_animator = ValueAnimator.ofFloat(startPercent,
							endPercent);
					current_animator
							.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								public void onAnimationUpdate(
										ValueAnimator animation) {
									percentage = (float) animation
											.getAnimatedValue();
									invalidate();
								}
							});
					current_animator.setDuration(ANIMATION_DURATION);
					current_animator
							.setInterpolator(new AccelerateDecelerateInterpolator());
					current_animator.start();
				}
				// Recording this frame lets the next change measure its step size.
				lastFrame = newFrame;
			}

			@Override
			public void onPlaybackFinished() {

			}

			@Override
			public void onPlaybackStarted() {

			}

			@Override
			public void onFrameAdded() {

			}
		});
	}

	Animation animation;
}
