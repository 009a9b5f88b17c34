/*
 * Lays children side by side, each as wide as the container. The layout shifts them so the child
 * at currentPage sits at x 0 and the others lie off-screen to either side. setCurrPage checks the
 * index, re-runs layout and tells the listener the old and new page, and the switch happens at
 * once with no animation.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class TabViewContainer extends ViewGroup {
	private int currentPage;
	private OnTabItemChangedListener tabChangedListener;
	
	public TabViewContainer(Context context) {
		super(context);
	}
	
	public TabViewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TabViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		// Takes both spec sizes as given, and the children are measured with the same unchanged
		// specs.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int parentHeight = b - t;
		for(int i = 0, count = getChildCount(); i < count; ++i) {
			View child = getChildAt(i);
			// Example: width 480 and currentPage 1 put child 0 at -480, child 1 at 0 and child 2
			// at 480.
			int x = (i - currentPage) * getMeasuredWidth();
			child.layout(x, 0, x + getMeasuredWidth(), parentHeight);
		}
	}
	
	public void setCurrPage(int pageIndex) {
		// Throws rather than clamping; with no children, every index is rejected.
		if(pageIndex < 0 || pageIndex > getChildCount() - 1) {
			throw new IllegalArgumentException("setCurrPage(int pageIndex) pageIndex out of bound, max=" + getChildCount() + ", pageIndex=" + pageIndex);
		}
		
		if(currentPage != pageIndex) {
			int oldPage = currentPage;
			currentPage = pageIndex;
			
			requestLayout();
			
			if(tabChangedListener != null) {
				tabChangedListener.onTabItemChanged(oldPage, currentPage);
			}
		}
	}
	
	public int getCurrPage() {
		return currentPage;
	}
	
	public static interface OnTabItemChangedListener {
		public void onTabItemChanged(int from, int to);
	}
	
	public void setOnTabItemChangedListener(OnTabItemChangedListener listener) {
		tabChangedListener = listener;
	}
}
