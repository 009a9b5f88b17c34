/*
 * Lays out children as a RelativeLayout forced into a square whose side is the offered width.
 */
package com.brametra.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout
{
	public SquareLayout(Context context)
	{
		this(context, null);
	}

	public SquareLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SquareLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Both specs become EXACTLY the offered width, so a 300-pixel AT_MOST width yields a 300
		// by 300 layout whatever height the parent allowed.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		heightMeasureSpec = widthMeasureSpec;
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
