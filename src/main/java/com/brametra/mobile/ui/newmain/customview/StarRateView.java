/*
 * Draws a row of starCount square stars, filled in proportion to currentRate / maxRate. The star
 * images, star count and maxRate come from styled attributes. onMeasure takes the star edge from
 * the height spec and widens the view to fit every star plus padding. onDraw paints all empty
 * stars, then whole full stars over them, then a left-clipped piece of a full star for the
 * fraction; the two setters store a value and request a redraw.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.cy_life.mobile.baidu.R;

public class StarRateView extends View {
	private static Handler mainHandler = new Handler(Looper.getMainLooper());	
	private float maxRate;
	private float currentRate;
	private int fullStarResId;
	private int emptyStarResId;
	private int starCount;
	private volatile Bitmap fullStarBitmap;
	private volatile Bitmap emptyStarBitmap;
	private int starSize;
	private Rect starRect;
	
	public StarRateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StarRateView);
		// Only attributes present in the layout are visited, so an absent count or maximum leaves
		// starCount or maxRate at 0 instead of the getter default of 5.
		for(int i = 0, count = array.getIndexCount(); i < count; ++i) {
			int attr = array.getIndex(i);
			switch (attr) {
			case 0:
				fullStarResId = array.getResourceId(attr, 0);
				fullStarBitmap = BitmapFactory.decodeResource(getResources(), fullStarResId);
				break;
				
			case 1:
				emptyStarResId = array.getResourceId(attr, 0);
				emptyStarBitmap = BitmapFactory.decodeResource(getResources(), emptyStarResId);
				break;
			
			case 3:
				maxRate = array.getFloat(attr, 5.0f);
				break;
				
			case 2:
				starCount = array.getInteger(attr, 5);
				break;
				
			default:
				break;
			}
		}
		array.recycle();
		
		starRect = new Rect();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec's size becomes the star edge whatever its mode; 5 stars at 40px with no
		// padding measure 200 by 40.
		starSize = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(starSize * starCount + getPaddingLeft() + getPaddingRight(), starSize + getPaddingTop() + getPaddingBottom());
	}
	@Override
	protected void onDraw(Canvas canvas) {
		//构建空星
		for(int i = 0; i < starCount; ++i) {
			// Empty stars go under every slot first, so the part of a slot not covered by the
			// partial full star shows the empty image.
			starRect.left = getPaddingLeft() + starSize * i;
			starRect.top = getPaddingTop();
			starRect.right = starRect.left + starSize;
			starRect.bottom = starRect.top + starSize;
			canvas.drawBitmap(emptyStarBitmap, null, starRect, null);
		}
		
		//构建满星
		float rate = currentRate / maxRate;
		// Counts whole stars from the rate scaled by starCount. For example, with 5 stars and a
		// rate of 3.5 of 5: 0.7 * 5 = 3.5 gives 3 full stars, and remain = 0.5 of the fourth star.
		int percent = (int) (rate * starCount);
		float remain = rate * starCount - percent;
		// Caps a rate above maxRate at starCount full stars; remain is then skipped, because
		// percent equals starCount and the partial branch does not run.
		percent = percent > starCount ? starCount : percent;
		
		for(int i = 0; i < percent; ++i) {
			starRect.left = getPaddingLeft() + starSize * i;
			starRect.top = getPaddingTop();
			starRect.right = starRect.left + starSize;
			starRect.bottom = starRect.top + starSize;
			canvas.drawBitmap(fullStarBitmap, null, starRect, null);
		}

		// Copies the left remain fraction of the full image into the same fraction of the slot:
		// remain 0.5 with a 64px bitmap and starSize 40 maps source 0 to 32 onto 20 pixels.
		if(percent < starCount) {
			Rect sourceRect = new Rect();
			sourceRect.top = 0;
			sourceRect.left = 0;
			sourceRect.right = (int) (fullStarBitmap.getWidth() * remain);
			sourceRect.bottom = fullStarBitmap.getHeight();
			
			starRect.left = percent * starSize + getPaddingLeft();
			starRect.top = getPaddingTop();
			starRect.right = (int) (starSize * remain) + starRect.left;
			starRect.bottom = starRect.top + starSize;
			
			canvas.drawBitmap(fullStarBitmap, sourceRect, starRect, null);
		}
	}
	
	/**
	 * Takes an int and stores it in the float maxRate.
	 */
	public void setMaxRate(int maxRate) {
		this.maxRate = maxRate;
		invalidate();
	}
	
	public float getMaxRate() {
		return maxRate;
	}
	
	public void setCurrentRate(float rate) {
		currentRate = rate;
		invalidate();
	}
	
	public float getCurrentRate() {
		return currentRate;
	}
}
