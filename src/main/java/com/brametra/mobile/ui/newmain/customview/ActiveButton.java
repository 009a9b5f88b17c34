/*
 * Draws a clickable button in two layers. The first is a background bitmap stretched over the
 * whole view, whose alpha pulses up to full and then drops to zero. The second is a square icon
 * centred on top: the pressed bitmap while a touch is down and the normal bitmap otherwise. Each
 * onDraw advances the fade and, while attached, queues message 0 for 80 ms later. The handler
 * answers that message with invalidate, so drawing keeps itself going until detach removes the
 * queued message.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.cy_life.mobile.baidu.R;

public class ActiveButton extends View {
	private final int initialState = 0;
	private Paint paint;
	private Rect bounds;
	private Rect iconBounds;
	private Bitmap backgroundBitmap, normalBitmap, pressedBitmap;
	private int inset;
	private boolean pressed, detached;
	private Handler handler;
	private float fade = 0f;

	public ActiveButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case initialState:
					invalidate();
					break;
				}
			}
		};
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.ActiveButton);
		inset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				18f, getResources().getDisplayMetrics());
		int n = ta.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = ta.getIndex(i);
			// Indices follow the ActiveButton styleable order: 0 background, 1 normal icon, 2
			// pressed icon, 3 icon size, which overrides the 18dp default; other indices are
			// ignored.
			switch (attr) {
			case 0:
				backgroundBitmap = BitmapFactory.decodeResource(getResources(),
						ta.getResourceId(attr, 0));
				break;
			case 1:
				normalBitmap = BitmapFactory.decodeResource(getResources(),
						ta.getResourceId(attr, 0));
				break;
			case 2:
				pressedBitmap = BitmapFactory.decodeResource(getResources(),
						ta.getResourceId(attr, 0));
				break;
			case 3:
				inset = ta
						.getDimensionPixelSize(
								attr,
								(int) TypedValue
										.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP,
												18f,
												getResources()
														.getDisplayMetrics()));
				break;

			}
		}
		ta.recycle();
		paint = new Paint();
		bounds = new Rect();
		iconBounds = new Rect();
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int w = 0;
		int h = 0;

		// Without an exact spec, the background bitmap's own size is used, so attribute 0 must be
		// set unless both dimensions are exact.
		if (widthMode == MeasureSpec.EXACTLY) {
			w = widthSize;
		} else {
			w = backgroundBitmap.getWidth();
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			h = heightSize;
		} else {
			h = backgroundBitmap.getHeight();
		}
		bounds.set(0, 0, w, h);
		// Centres an inset-sized square. With w 100 and inset 48, left is 26 and right is 74, a 48
		// px box. An odd difference such as w 101 gives 26 to 75, one pixel wider.
		int left = (w - inset) / 2;
		int top = (h - inset) / 2;
		iconBounds.set(left, top, w - left, h - top);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Fade rises in steps of 0.2 (alpha 51, 102, 153 and so on) and is clamped at 1. The frame
		// after it reaches 1 resets it to 0, so the background vanishes and fades in again.
		if (fade == 1f) {
			fade = 0f;
		} else {
			(fade) += 0.2f;
			if ((fade) > 1f) {
				(fade) = 1f;
			}
		}
		paint.setAlpha((int) (fade * 255));
		canvas.drawBitmap(backgroundBitmap, null, bounds, paint);
		paint.setAlpha(255);
		if (pressed) {
			canvas.drawBitmap(pressedBitmap, null, iconBounds, paint);
		} else {
			canvas.drawBitmap(normalBitmap, null, iconBounds, paint);
		}
		if (!detached) {
			// Every attached frame queues the next tick. A change to pressed therefore shows
			// within 80 ms, even though onTouchEvent never invalidates.
			handler.sendEmptyMessageDelayed(0, 80);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			pressed = false;
			break;

		}
		return super.onTouchEvent(event);
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached = false;
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		detached = true;
		// Drops the pending tick; with detached set, later draws queue none, and
		// onAttachedToWindow restarts the loop with invalidate.
		handler.removeMessages(0);
		super.onDetachedFromWindow();
	}
}
