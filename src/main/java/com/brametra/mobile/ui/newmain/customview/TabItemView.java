/*
 * Draws one tab: an icon centered at the top and a label centered at the bottom, with the selected
 * flag picking the icon and the text color. Icons, label, colors, text size, icon size and gap
 * come from styled attributes. The label's bounds are measured once in the constructor and reused
 * by onMeasure and onDraw. setSelected keeps the flag in this class's own field and triggers a
 * redraw.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cy_life.mobile.baidu.R;

public class TabItemView extends View {
	private String label;
	private boolean selected;
	private Bitmap selectedIcon;
	private Bitmap normalIcon;
	private int selectedTextColor;
	private int normalTextColor;
	private int textSize;
	private int iconWidth;
	private int iconHeight;
	private int gap;
	private TextPaint textPaint;
	private Rect textRect;
	private Rect iconRect;
	
	public TabItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabItemView);
		// Only attributes present in the layout are visited, so an absent size or color leaves its
		// field at 0 instead of the getter default.
		for(int i  = 0, count = typedArray.getIndexCount(); i < count; ++i) {
			int attr = typedArray.getIndex(i);
			switch (attr) {
			case 3:
				textSize = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
				break;
				
			case 0:
				int resId = typedArray.getResourceId(attr, 0);
				selectedIcon = BitmapFactory.decodeResource(getResources(), resId);
				break;
				
			case 1:
				resId = typedArray.getResourceId(attr, 0);
				normalIcon = BitmapFactory.decodeResource(getResources(), resId);
				break;
				
			case 2:
				label = typedArray.getString(attr);
				break;
				
			case 5:
				selectedTextColor = typedArray.getColor(attr, Color.BLACK);
				break;
				
			case 6:
				normalTextColor = typedArray.getColor(attr, Color.GRAY);
				break;
			
			case 7:
				iconWidth = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
				break;
				
			case 8:
				iconHeight = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
				break;
				
			case 4:
				// Falls through to default, which only breaks.
				gap = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
				
			default:
				break;
			}
		}
		typedArray.recycle();
		
		iconRect = new Rect();
		textPaint = new TextPaint();
		textRect = new Rect();
		textPaint.setTextSize(textSize);
		// Label bounds are measured once with the final text size, and label must be non-null
		// because length() is called on it.
		textPaint.getTextBounds(label, 0, label.length(), textRect);
		textPaint.setAntiAlias(true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores both specs: a 60x14 label, a 20x20 icon, gap 2 and no padding measure 60 by 36.
		setMeasuredDimension(Math.max(textRect.width(), iconWidth) + getPaddingLeft() + getPaddingRight(), 
				iconHeight + textRect.height() + getPaddingTop() + getPaddingBottom() + gap);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Integer halving centers the icon; an odd width draws one pixel narrower, so width 21 in
		// a 100px view spans 40 to 60.
		iconRect.left = getMeasuredWidth() / 2 - iconWidth / 2;
		iconRect.right = getMeasuredWidth() / 2 + iconWidth / 2;
		iconRect.top = getPaddingTop();
		iconRect.bottom = iconHeight + getPaddingTop();
		
		if(selected) {
			canvas.drawBitmap(selectedIcon, null, iconRect, null);
		} else {
			canvas.drawBitmap(normalIcon, null, iconRect, null);
		}
		
		int x = getMeasuredWidth() / 2 - textRect.width() / 2;
		// Baseline sits one descent above the bottom padding, so descenders end at the padding
		// edge.
		int y = (int) (getMeasuredHeight() - getPaddingBottom() - textPaint.descent());
		
		if(selected) {
			textPaint.setColor(selectedTextColor);
		} else {
			textPaint.setColor(normalTextColor);
		}
		
		canvas.drawText(label, x, y, textPaint);
	}
	
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		invalidate();
	}
}
