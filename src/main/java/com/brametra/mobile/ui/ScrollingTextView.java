/*
 * A single-line text view that, when its text is wider than maxWidth, clips to that width and
 * scrolls the text leftward as a marquee. setText and onMeasure measure the text and set the
 * scrolling flag. While scrolling, a runnable on the main looper redraws and moves the x offset
 * one dp left every 40 ms, restarting at maxWidth once the text has fully left. Attaching to a
 * window restarts the loop and detaching stops it.
 */
package com.brametra.mobile.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cy_life.mobile.baidu.R;

public class ScrollingTextView extends View {

	private TextPaint paint;
	/**
	 * x position at which onDraw starts the text; it falls while scrolling.
	 */
	private int scrollOffset;
	private String text;
	private int textWidth;
	private boolean isScrolling;
	private Handler handler = new Handler(Looper.getMainLooper());
	private final int dpUnit;

	// xml 对应参数值
	private int textColor;
	private int textSize;
	private int maxWidth;

	// 跑马灯专用runnable
	private Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
			// The offset resets only after it drops below -textWidth. For example, with 300 px
			// text and dpUnit 3 it goes 0, -3, …, -303 and then jumps to maxWidth.
			if (scrollOffset < -textWidth)
				scrollOffset = maxWidth;
			else
				scrollOffset = scrollOffset - dpUnit;
			// Removing before posting leaves a single pending copy of the loop.
			handler.removeCallbacks(scrollRunnable);
			handler.postDelayed(scrollRunnable, 40);
		}
	};

	public ScrollingTextView(Context context) {
		this(context, null);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// 获取xml设置值
		if (attrs != null) {
			TypedArray typedArray = context
					.obtainStyledAttributes(attrs, R.styleable.ScrollingTextView);
			int itemCount = typedArray.getIndexCount();
			for (int i = 0; i < itemCount; i++) {
				int attr = typedArray.getIndex(i);
				switch (attr) {
				// These cases compare against styleable indexes 0, 1 and 2 of ScrollingTextView,
				// read as text size, colour and maximum width.
				case 0:
					textSize = typedArray.getDimensionPixelSize(attr, 20);
					break;
				case 1:
					textColor = typedArray.getColor(attr, 0xffffffff);
					break;
				case 2:
					maxWidth = typedArray.getDimensionPixelSize(attr, 0);
					break;
				}
			}
			typedArray.recycle();
		} else {
			// 默认值
			textColor = 0xffffffff;
			textSize = 20;
		}

		paint = new TextPaint();
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setAntiAlias(true);
		// 1dp in whole pixels, truncated but at least 1, so density 1.5 gives 1.
		dpUnit = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				1, context.getResources().getDisplayMetrics()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		textWidth = (int) paint.measureText(text);
		int w = textWidth;
		// Height runs from ascent to descent; onDraw puts the baseline at -ascent, so the glyphs
		// start at the top edge.
		int h = (int) (paint.descent() - paint.ascent()); // 文字高度
		// Width is capped at maxWidth, so with maxWidth 0 any text wider than 0 px is set to
		// scroll.
		if (w > maxWidth) {
			w = maxWidth;
			isScrolling = true;
		} else
			isScrolling = false;
		setMeasuredDimension(w, h);
	}

	public void setText(String text) {
		handler.removeCallbacks(scrollRunnable);
		this.text = text != null ? text : "";
		// A new text starts from the left edge.
		scrollOffset = 0;
		requestLayout();
		// requestLayout does not measure right away, so the new text is measured here.
		textWidth = (int) paint.measureText(this.text);
		isScrolling = textWidth > maxWidth;
		if (isScrolling) {
			handler.removeCallbacks(scrollRunnable);
			// post runs the first step on the next pass of the main looper.
			handler.post(scrollRunnable);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isScrolling) {
			canvas.drawText(text, scrollOffset, -paint.ascent(), paint);
		} else {
			canvas.drawText(text, 0, -paint.ascent(), paint);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching removed the loop, so it is restarted here and continues from the kept offset.
		if (isScrolling) {
			handler.removeCallbacks(scrollRunnable);
			handler.post(scrollRunnable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes the pending step so the loop stops once the view leaves the window.
		handler.removeCallbacks(scrollRunnable);
		super.onDetachedFromWindow();
	}
}
