/*
 * Draws an index strip of "#" and A to Z and turns touches on it into letter choices.
 * dispatchTouchEvent maps the touch height to a slot, stores it in selectedIndex and tells the
 * listener. onDraw paints that slot white over a shaded background while a finger is down, and a
 * lift or cancel clears both.
 */
package com.brametra.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LetterListView extends View
{
	String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

	/**
	 * -1 means no letter is highlighted; it is restored on each lift, so touching the same letter
	 * again still fires the listener.
	 */
	int selectedIndex = -1;
	Paint paint = new Paint();
	boolean touching = false;
	
	/**
	 * 触摸某一个字母索引的时候后期事件
	 */
	OnTouchingLetterChangedListener listener;
	
	public LetterListView(Context context)
	{
		super(context);
	}

	public LetterListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LetterListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(touching)
		{
			canvas.drawColor(Color.parseColor("#22000000"));
		}
		
		int height = getHeight();
		int width = getWidth();
		// Integer division: 540 pixels over 27 letters gives 20 pixels per slot, and any remainder
		// is left unused.
		int perHeight = height / letters.length;
		
		// Text scales with width: 90 pixels gives factor 2 and a text size of 36, while anything
		// under 45 pixels stays at 18.
		float factor = width / 45.0f;
		if(factor < 1.0f)
		{
			factor = 1.0f;
		}

		for(int loop = 0; loop < letters.length; loop ++)
		{
			paint.setColor(Color.DKGRAY);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(18.0f * factor);
			paint.setAntiAlias(true);
			
			if(loop == selectedIndex)
			{
				paint.setColor(Color.parseColor("#FFFFFF"));
				paint.setFakeBoldText(true);
			}
			
			float xPos = width / 2 - paint.measureText(letters[loop]) / 2;
			float yPos = perHeight * loop + perHeight;
			canvas.drawText(letters[loop], xPos, yPos, paint);
			// reset drops the highlight color and fake bold, which is why every setting is applied
			// again for each letter.
			paint.reset();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
		final int action = event.getAction();
		final float yPos = event.getY();
		final int oldContent = selectedIndex;
		final OnTouchingLetterChangedListener listener = this.listener;
		// Example: y 45 on a 540-pixel view gives 45 / 540 * 27 = 2.25, cast to 2, which is "B"; y
		// at the full height gives 27 and is rejected below.
		final int newContent = (int)(yPos / getHeight() * letters.length);

		switch(action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				touching = true;
				// Selection is stored only when a listener is set, so without one no letter is
				// ever highlighted.
				if(oldContent != newContent && listener != null)
				{
					if(newContent >= 0 && newContent < letters.length)
					{
						listener.onLetterChanged(letters[newContent]);
						selectedIndex = newContent;
						invalidate();
					}
				}
			}
			break;

			case MotionEvent.ACTION_MOVE:
			{
				if(oldContent != newContent && listener != null)
				{
					if(newContent >= 0 && newContent < letters.length)
					{
						listener.onLetterChanged(letters[newContent]);
						selectedIndex = newContent;
						invalidate();
					}
				}
			}
			break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				touching = false;
				selectedIndex = -1;
				invalidate();
			}
			break;
		}

		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	/**
	 * 向外公开的方法
	 * 
	 * @param listener
	 */
	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener)
	{
		this.listener = listener;
	}

	/**
	 * 接口
	 */
	public interface OnTouchingLetterChangedListener
	{
		public void onLetterChanged(String s);
	}
}
