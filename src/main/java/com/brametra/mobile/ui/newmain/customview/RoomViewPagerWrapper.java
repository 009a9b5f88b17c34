/*
 * Hosts only its first child and makes it fill a box as wide as the display and as tall as the
 * height spec. Any further children are neither measured nor laid out, and touch dispatch is the
 * default.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class RoomViewPagerWrapper extends ViewGroup {

    public RoomViewPagerWrapper(Context context) {
        super(context);
    }

    public RoomViewPagerWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoomViewPagerWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(getChildCount() > 0){
            View child = getChildAt(0);
            // Coordinates are relative to this view, so the child covers the full r-l by b-t area
            // from the top-left corner.
            child.layout(0,0,r-l,b-t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width is always the display width whatever the parent asks. Height is the spec size, and
        // the first child is measured to exactly this size.
        setMeasuredDimension(dm.widthPixels, MeasureSpec.getSize(heightMeasureSpec));
        if(getChildCount() > 0){
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
