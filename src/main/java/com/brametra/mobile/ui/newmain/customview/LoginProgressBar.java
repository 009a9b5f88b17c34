/*
 * Fills a blue bar from the left to the fraction current/max of the width. setCurrentImmediatelly
 * sets that fraction and posts a ProgressRunnable. The runnable redraws and calls the listener's
 * onComplete once when current is 100.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class LoginProgressBar extends View {
	private Paint paint;
	private Rect bounds;
	private int max;
	private int current;
	private ProgressListener listener;
	private float progress;
	private float step;
	private Handler handler = new Handler();
	private boolean completed = false;

	public LoginProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(Color.argb(255, 0, 153, 255));
		bounds = new Rect();
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setCurrentImmediatelly(int current) {
		completed = false;
		this.current = current;
		progress = this.current / (float) max;
		handler.post(new ProgressRunnable(0));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Five pixels as a fraction of the width, e.g. 0.01 for a 500 px bar; it stays 0 until the
		// first measure.
		step = 5.0f / getMeasuredWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect bounds = this.bounds;
		bounds.top = 0;
		bounds.left = 0;
		bounds.right = (int) (getMeasuredWidth() * progress);
		bounds.bottom = getMeasuredHeight();
		canvas.drawRect(bounds, paint);

	}

	public void setProgressListener(ProgressListener listener) {
		this.listener = listener;
	}

	private class ProgressRunnable implements Runnable {
		private int delay;

		public ProgressRunnable(int delay) {
			this.delay = delay;
		}

		@Override
		public void run() {
			boolean next = true;
			progress += step;
			// Adding step pushes progress past current/max, so it is clamped back and the loop
			// ends after one pass. While step is still 0 this test fails, and the runnable keeps
			// reposting.
			if (progress * max > current) {
				progress = current / (float) max;
				next = false;
			}
			invalidate();
			if (next) {
				handler.postDelayed(new ProgressRunnable(delay), delay);
			} else if (current == 100 && !completed) {
				completed = true;
				if (listener != null) {
					listener.onComplete();
				}
			}
		}

	}

	static public interface ProgressListener {
		public void onComplete();
	}

}
