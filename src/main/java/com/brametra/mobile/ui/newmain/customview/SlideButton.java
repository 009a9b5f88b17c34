/*
 * Draws a three-position slider: a background bitmap stretched across the view width, a thumb
 * bitmap one third as wide, and a row of three labels underneath. onMeasure sets viewWidth,
 * viewHeight and segmentWidth, and both onTouchEvent and onDraw depend on them, so a measure pass
 * must come first. A drag can start only on the thumb's current segment. It moves thumbLeft pixel
 * by pixel, then on release snaps to the nearest segment and notifies the listener if the position
 * changed.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.cy_life.mobile.baidu.R;

public class SlideButton extends View {
	private Bitmap backgroundBitmap;
	private Bitmap normalBitmap;
	private Bitmap pressedBitmap;
	/**
	 * True from a down on the thumb until the next up or cancel; while set, onDraw draws the
	 * pressed bitmap at thumbLeft instead of the normal bitmap at position.
	 */
	private boolean dragging;
	private float lastX;
	private int segmentWidth;
	private int buttonHeight;
	/**
	 * Resting segment index, 0 to 2 after any drag; it starts at 2, the right segment.
	 */
	private int position = 2;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Thumb's left edge in pixels during a drag, kept between 0 and viewWidth - segmentWidth.
	 */
	private int thumbLeft;
	private String leftText;
	private String centerText;
	private String rightText;
	private Paint textPaint;
	private float textX;
	private float textBaselineY;
	private int textPadding;
	private float downX;
	private boolean enabled = true;
	private OnSwitchChangedListener switchListener;
	/**
	 * Scratch rect shared by onMeasure and onDraw, used both as a bitmap destination and as
	 * getTextBounds output, so it holds valid data only right after each assignment.
	 */
	private Rect drawRect = new Rect();
	
	public SlideButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideButton);
		// Reads the three labels by styleable index; all three must end up non-null, because
		// onMeasure and onDraw call length() on them unchecked.
		for(int i = 0, count = typedArray.getIndexCount(); i < count; ++i) {
			int attr = typedArray.getIndex(i);
			switch (attr) {
			case 0:
				leftText = typedArray.getString(attr);
				break;
				
			case 1:
				centerText = typedArray.getString(attr);
				break;
				
			case 2:
				rightText = typedArray.getString(attr);
				break;

			default:
				break;
			}
		}
		typedArray.recycle();
		
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), com.cy_life.mobile.woxi.R.drawable.slide_button_bg);
		normalBitmap = BitmapFactory.decodeResource(getResources(), com.cy_life.mobile.woxi.R.drawable.slide_button_normal);
		pressedBitmap = BitmapFactory.decodeResource(getResources(), com.cy_life.mobile.woxi.R.drawable.slide_button_pressed);
		// Gap of 10dp between the bar and the label row.
		textPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		
		textPaint = new Paint();
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, getResources().getDisplayMetrics()));
		textPaint.setColor(Color.argb(0xff, 0xeb, 0xeb, 0xeb));
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Example: width 300 with a 600x100 background gives viewHeight 50 and segmentWidth 100.
		viewHeight = (int) (viewWidth * backgroundBitmap.getHeight() / (float) backgroundBitmap.getWidth()); //keep height/width ratio
		segmentWidth = (int) (viewWidth / 3.0f);
		buttonHeight = viewHeight;
		
		// Label row height comes from leftText alone, and onDraw reuses that height for the
		// baseline of all three labels.
		textPaint.getTextBounds(leftText, 0, leftText.length(), drawRect);

		setMeasuredDimension(viewWidth, viewHeight + textPadding + drawRect.height());
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down is still consumed but starts no drag; since only ACTION_DOWN reads enabled,
			// a drag already under way runs to its end.
			if(!enabled) return true;
			// Presses in the label row below viewHeight, or outside the thumb's third, start
			// nothing; with segmentWidth 100 and position 2, only x from 200 to 300 starts a drag.
			if(event.getY() <= viewHeight) {
				if(event.getX() >= segmentWidth * position && event.getX() <= segmentWidth * (position + 1)) {
					dragging = true;
					downX = event.getX();
					lastX = downX;
					thumbLeft = position * segmentWidth;
				}
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(dragging) {
				dragging = false;
				
				int lastPosition = position;
				// Snaps to the segment whose center is nearest: with segmentWidth 100, thumbLeft
				// 140 is under 150 and gives 1, while 160 gives 2.
				if(thumbLeft < 0.5f * segmentWidth) { //0.0 ~ 0.5f segment 
					position = 0;
				} else if(thumbLeft < 1.5f * segmentWidth) { //0.5f ~ 1.5f segment
					position = 1;
				} else {
					position = 2;
				}
				
				thumbLeft = position * segmentWidth;
				
				invalidate();
				
				// Fires only when the snapped segment differs from the one the drag began on,
				// after the redraw has been requested.
				if(lastPosition != position && switchListener != null) {
					switchListener.onSwitchChanged(position);
				}
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			if(dragging) {
				// thumbLeft is an int, so the compound assignment truncates: 100 + 2.7 becomes
				// 102, while lastX still advances by the full 2.7.
				thumbLeft += (event.getX() - lastX);
				thumbLeft = thumbLeft < 0 ? 0 : thumbLeft;
				// Upper bound keeps the whole thumb inside the bar: with width 300 and segment
				// 100, thumbLeft stops at 200.
				thumbLeft = thumbLeft > viewWidth - segmentWidth ? viewWidth - segmentWidth : thumbLeft;
				
				lastX = event.getX();
				
				invalidate();
			}
			break;

		default:
			break;
		}
		// Returning true for every action keeps the whole gesture coming to this view, even when
		// disabled or when the press missed the thumb.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawRect.left = drawRect.top = 0;
		drawRect.right = viewWidth;
		drawRect.bottom = viewHeight;
		
		canvas.drawBitmap(backgroundBitmap, null, drawRect, null);
		
		if(dragging) {
			drawRect.left = thumbLeft;
			drawRect.top = 0;
			drawRect.right = thumbLeft + segmentWidth;
			drawRect.bottom = buttonHeight;
			canvas.drawBitmap(pressedBitmap, null, drawRect, null);
		} else {
			drawRect.left = position * segmentWidth;
			drawRect.top = 0;
			drawRect.right = (position + 1) * segmentWidth;
			drawRect.bottom = buttonHeight;
			canvas.drawBitmap(normalBitmap, null, drawRect, null);
		}
		
		// getTextBounds overwrites drawRect, so both bitmaps must already be drawn.
		textPaint.getTextBounds(leftText, 0, leftText.length(), drawRect);
		// Each label is centered on its segment's middle, at 0.5, 1.5 and 2.5 segment widths.
		textX = segmentWidth / 2.0f - drawRect.width() / 2.0f;
		// Baseline sits textPadding plus the label height below the bar, raised by the descent so
		// descenders stay inside the measured height.
		textBaselineY = viewHeight + textPadding + drawRect.height() - textPaint.descent();
		
		canvas.drawText(leftText, textX, textBaselineY, textPaint);
		
		textPaint.getTextBounds(centerText, 0, centerText.length(), drawRect);
		textX = segmentWidth * 1.5f - drawRect.width() / 2.0f;
		canvas.drawText(centerText, textX, textBaselineY, textPaint);
		
		textPaint.getTextBounds(rightText, 0, rightText.length(), drawRect);
		textX = segmentWidth * 2.5f - drawRect.width() / 2.0f;
		canvas.drawText(rightText, textX, textBaselineY, textPaint);
	}
	
	/**
	 * Stores pos as given and redraws; the listener is not called.
	 */
	public void setPosition(int pos) {
		this.position = pos;
		invalidate();
	}
	
	public void setEnable(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Receives the new segment index after a drag ends on a different segment than it started on.
	 */
	public static interface OnSwitchChangedListener {
		public void onSwitchChanged(int position);
	}
	
	public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
		switchListener = listener;
	}
}
