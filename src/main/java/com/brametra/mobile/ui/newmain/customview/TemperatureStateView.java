/*
 * An ImageView that spins without stopping, one full turn every 5 seconds, and shows a cooling or
 * heating image chosen by setState. The constructor posts a Runnable to the main thread that
 * builds and starts the animator. Attach restarts the animation and detach cancels it.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.cy_life.mobile.woxi.R;

public class TemperatureStateView extends ImageView {
	private ValueAnimator animator;
	
	public TemperatureStateView(Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Before the view is attached, getHandler returns null, so the main looper is used
		// instead; the animator exists only once the posted run executes, which is why the
		// lifecycle methods check for null.
		Handler handler = getHandler();
		if(handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				animator = ValueAnimator.ofFloat(0, 1);
				animator.setDuration(5000);
				animator.setRepeatMode(ValueAnimator.RESTART);
				animator.setRepeatCount(ValueAnimator.INFINITE);
				animator.setInterpolator(new LinearInterpolator());
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (Float) animation.getAnimatedValue();
						setRotation(value * 360);
					}
				});
				animator.start();			
			}
		});
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts an animator that a previous detach cancelled.
		if(animator != null && !animator.isStarted()) {
			animator.start();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if(animator != null) {
			animator.cancel();
		}
		super.onDetachedFromWindow();
	}
	
	public void setState(int state) {
		// States other than 0 and 1 leave the current image unchanged.
		switch (state) {
		case 0:
			setImageResource(R.drawable.cooling);
			break;
			
		case 1:
			setImageResource(R.drawable.heating);
			break;

		default:
			break;
		}
	}
}
