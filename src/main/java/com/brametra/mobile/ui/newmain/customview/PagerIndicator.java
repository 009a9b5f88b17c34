/*
 * Shows a row of dot ImageViews, one per page, with the active drawable on the current page and
 * the inactive drawable on the rest. setPageMax rebuilds every dot and resets the current page to
 * 0. setCurrentPage only swaps the backgrounds of the previous and new dots, so it relies on the
 * dots that setPageMax built.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cy_life.mobile.baidu.R;

public class PagerIndicator extends LinearLayout {
    private Drawable activeDrawable,inactiveDrawable;
    private int pageMax,currentPage,previousPage;
    private int dotSize,dotSpacing;
    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.PagerIndicator);
        // Attributes are read by fixed index: 0 active drawable, 1 inactive drawable, 2 dot size
        // (8dp default), 3 spacing (10dp default).
        int index = ta.getResourceId(0,0);
        activeDrawable = context.getResources().getDrawable(index);
        index = ta.getResourceId(1,0);
        inactiveDrawable = context.getResources().getDrawable(index);
        dotSize = ta.getDimensionPixelSize(2,(int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        dotSpacing = ta.getDimensionPixelSize(3,(int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        ta.recycle();
    }

    public void setPageMax(int pageMax){
        this.pageMax = pageMax;
        previousPage = currentPage = 0;
        rebuildDots();
    }

    public int getPageMax(){
        return pageMax;
    }

    public void setCurrentPage(int currentPage){
        previousPage = this.currentPage;
        this.currentPage = currentPage;
        updateSelection();
    }

    public int getCurrentPage(){
        return currentPage;
    }

    private void rebuildDots(){
        removeAllViews();
        for(int i=0;i<pageMax;i++){
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize,dotSize);
            // Spacing goes only between dots, so 3 dots of 8 px with 10 px spacing take 3*8 + 2*10
            // = 44 px.
            if(i != pageMax - 1) {
                lp.rightMargin = dotSpacing;
            }
            dot.setLayoutParams(lp);
            if(i == currentPage){
                dot.setBackgroundDrawable(activeDrawable);
            }else{
                dot.setBackgroundDrawable(inactiveDrawable);
            }
            addView(dot);
        }
    }

    private void updateSelection(){
        ImageView dot = (ImageView) getChildAt(previousPage);
        // getChildAt returns null for an out-of-range index, so a page outside 0..pageMax-1
        // changes nothing here.
        if(dot != null){
            dot.setBackgroundDrawable(inactiveDrawable);
        }
        dot = (ImageView) getChildAt(currentPage);
        if(dot != null){
            dot.setBackgroundDrawable(activeDrawable);
        }
    }
}
