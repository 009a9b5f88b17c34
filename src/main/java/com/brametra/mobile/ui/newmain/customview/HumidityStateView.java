/*
 * Shows an animated raindrop inside a RelativeLayout, optionally under an umbrella image. Both
 * ImageViews are created once, at the first measure pass, because the drop's size depends on the
 * measured size. The repeating 2 s animator then moves and fades the drop. State 1 shows the
 * umbrella and state 0 hides it; a state set before the children exist is applied when they are
 * created.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cy_life.mobile.woxi.R;

public class HumidityStateView extends RelativeLayout {
	private ImageView umbrellaImage, dropImage;
	private ValueAnimator animator;
	private int width, height;
	private int state = 0;

	public HumidityStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(2000);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float progress = ((Float) animation.getAnimatedValue())
						.floatValue();
				// Over one cycle the drop moves from 0.7 of the height above its centred position
				// to 0.1 below it, while alpha falls from 1 to 0.1. At progress 0.5 that is -0.3 h
				// and 0.55.
				float translateY = ((progress * 0.8f - 0.7f)) * height;
				dropImage.setTranslationY(translateY);
				float alpha = 1 - progress * 0.9f;
				dropImage.setAlpha(alpha);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (umbrellaImage == null) {
			width = getMeasuredWidth();
			// Captured only once, so the animator keeps using this height even if the view is
			// later resized.
			height = getMeasuredHeight();
			int radius = Math.min(width, height);
			umbrellaImage = new ImageView(getContext());
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			umbrellaImage.setLayoutParams(lp);
			umbrellaImage.setImageResource(R.drawable.ambrella);
			if (state == 0) {
				umbrellaImage.setVisibility(GONE);
			}
			addView(umbrellaImage);
			dropImage = new ImageView(getContext());
			LayoutParams duLp = new LayoutParams((int) (radius * 0.8f),
					(int) (radius * 0.8f));
			duLp.addRule(CENTER_IN_PARENT);
			dropImage.setLayoutParams(duLp);
			dropImage.setImageResource(R.drawable.raindrops);
			addView(dropImage);
			animator.start();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the animator after a detach cancelled it, but only once the children exist;
		// before that, onMeasure starts it.
		if (dropImage != null && !animator.isStarted()) {
			animator.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		animator.cancel();
		super.onDetachedFromWindow();
	}

	public void setState(int state) {
		this.state = state;
		if (umbrellaImage != null) {
			switch (state) {
			case 0:
				umbrellaImage.setVisibility(GONE);
				break;
			case 1:
				umbrellaImage.setVisibility(VISIBLE);
				break;
			}
		}
	}
}
