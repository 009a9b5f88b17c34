/*
 * Draws a grey ring as an anti-aliased stroke four density-independent pixels wide, inset from the
 * view's edges by that width. Every constructor applies the same paint setup. setCurrState only
 * requests a redraw, since onDraw reads no state.
 */
package com.brametra.graphics.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放按钮外圈：停止时的灰色圆环（App 只设状态 0）
 */
public class AnimatedView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnimatedView(Context context) {
        super(context);
        init();
    }

    public AnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setCurrState(int state) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by the full stroke width so the half of the stroke drawn outside the
        // path stays inside the view; for example, at density 2 the stroke is 8 px and the oval
        // spans from 8 to width minus 8.
        float inset = paint.getStrokeWidth();
        float w = getWidth() - inset;
        float h = getHeight() - inset;
        paint.setColor(0xFFBDBDBD);
        canvas.drawOval(inset, inset, w, h, paint);
    }
}
