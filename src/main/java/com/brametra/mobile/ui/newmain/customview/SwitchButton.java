/*
 * Shows one of two bitmaps, chosen by switchOn and stretched over the whole measured area. Both
 * images come from styled attributes. The view never toggles itself; callers change the state with
 * setSwitchOn, which stores it and redraws.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cy_life.mobile.baidu.R;

public class SwitchButton extends View {
	private Bitmap onBitmap;
	private Bitmap offBitmap;
	private boolean switchOn = false;
	private Rect bounds = new Rect();
	
	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
		// Index 0 loads the on image and 1 the off image; the image for the state being drawn must
		// be set, because onDraw passes it straight to drawBitmap.
		for(int i = 0, count = typedArray.getIndexCount(); i < count; ++i) {
			int attr = typedArray.getIndex(i);
			switch (attr) {
			case 0:
				onBitmap = BitmapFactory.decodeResource(context.getResources(), typedArray.getResourceId(attr, 0));
				break;
				
			case 1:
				offBitmap = BitmapFactory.decodeResource(context.getResources(), typedArray.getResourceId(attr, 0));
				break;

			default:
				break;
			}
		}
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Keeps the default measuring, while bounds' left and top stay 0, so the bitmap fills from
		// the origin to the measured size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		bounds.right = getMeasuredWidth();
		bounds.bottom = getMeasuredHeight();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(switchOn) {
			canvas.drawBitmap(onBitmap, null, bounds, null);
		} else {
			canvas.drawBitmap(offBitmap, null, bounds, null);
		}
	}
	
	public void setSwitchOn(boolean on) {
		switchOn = on;
		invalidate();
	}
	
	public boolean getSwitchOn() {
		return switchOn;
	}
}
