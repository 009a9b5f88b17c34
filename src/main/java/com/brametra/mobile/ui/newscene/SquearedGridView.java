/*
 * Grid view measured with an effectively unbounded height, so it is as tall as all its rows
 * instead of scrolling inside itself.
 */
package com.brametra.mobile.ui.newscene;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 以最大可用高度测量，使GridView显示全部内容
 * */

public class SquearedGridView extends GridView {
    public SquearedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquearedGridView(Context context) {
        super(context);
    }

    public SquearedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted right by 2 because a measure spec keeps its mode in the top two
        // bits; AT_MOST with this bound lets the grid take the full height of its content.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
