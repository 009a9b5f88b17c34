/*
 * While setAnimating(true) is in effect, draws a filled, anti-aliased circle in the view centre
 * that grows over 20 frames and then starts again. Each draw queues message 0 for 20 ms later on
 * the main looper. The handler advances frame modulo 20 and invalidates, which draws the next
 * step. setAnimating(false) or detaching removes the pending tick, which stops the loop.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.cy_life.mobile.baidu.R;

public class ActiveRoundBg extends View {
	private final int initialState = 0;
	private Paint paint;
	private int minRadius, maxRadius;
	private int color;
	private Handler handler;
	private boolean detached;
	private Rect bounds;
	private int frame;
	private boolean running;

	public ActiveRoundBg(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case initialState:
					if (!detached) {
						frame = (frame + 1) % 20;
						invalidate();
					}
					break;
				}

			}
		};
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.ActiveRoundBg);
		int n = ta.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = ta.getIndex(i);
			switch (attr) {
			case 0:
				minRadius = ta.getDimensionPixelSize(attr, 0);
				break;
			case 1:
				// If the colour attribute is absent, color stays 0, which is fully transparent.
				color = ta.getColor(attr, 0xffff0000);
				break;
			}
		}
		ta.recycle();
		paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		bounds = new Rect();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// Both limits act as diameters: maxRadius is the smaller side, and minRadius is capped to
		// it.
		maxRadius = height >= width ? width : height;
		minRadius = minRadius > maxRadius ? maxRadius : minRadius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (running) {
			// The radius grows linearly from minRadius/2 at frame 0 to maxRadius/2 at frame 19.
			// With 20 and 100 the step is 40/19, about 2.1 px, giving 10 px at the start and 50 px
			// at the end.
			float radius = minRadius / 2f
					+ ((maxRadius - minRadius) / 2f / 19f) * frame;
			canvas.drawCircle(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f,
					radius, paint);
			if (!detached) {
				// Removing first keeps at most one tick queued, even when other invalidations also
				// cause draws.
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 20);
			}
		} else {
			handler.removeMessages(0);
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		detached = true;
		handler.removeMessages(0);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached = false;
	}

	public void setAnimating(boolean animate) {
		running = animate;
		frame = 0;
		invalidate();
	}

}
