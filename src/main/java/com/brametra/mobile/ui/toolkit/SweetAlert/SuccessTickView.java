/*
 * Draws a check mark as two stroked lines whose drawn length follows a progress value from 0 to 1.
 * startTickAnimation runs that value from 0 to 1 over 750 ms and redraws on every frame. A view
 * that is never animated shows the full tick, because progress starts at 1.
 */
package com.brametra.mobile.ui.toolkit.SweetAlert;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 成功对话框中的对勾，startTickAnimation()时先画短边再画长边。
 */
public class SuccessTickView extends View {

    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 0..1 动画进度，1为对勾画完 */
    private float progress = 1f;

    public SuccessTickView(Context context) {
        super(context);
        init();
    }

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        tickPaint.setColor(Color.parseColor("#A5DC86"));
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // 对勾三点：左(0.25,0.5)、底(0.42,0.68)、右上(0.75,0.32)
        float x0 = w * 0.25f, y0 = h * 0.5f;
        float x1 = w * 0.42f, y1 = h * 0.68f;
        float x2 = w * 0.75f, y2 = h * 0.32f;
        // The first 40% of progress draws the short stroke. Progress 0.2 gives shortPart 0.5,
        // which is half the stroke, and any value from 0.4 up gives the whole stroke.
        float shortPart = Math.min(progress / 0.4f, 1f);
        canvas.drawLine(x0, y0, x0 + (x1 - x0) * shortPart, y0 + (y1 - y0) * shortPart, tickPaint);
        if (progress > 0.4f) {
            // The long stroke starts at the bottom point and covers the remaining 60% of progress;
            // progress 0.7 gives longPart (0.7 - 0.4) / 0.6 = 0.5.
            float longPart = (progress - 0.4f) / 0.6f;
            canvas.drawLine(x1, y1, x1 + (x2 - x1) * longPart, y1 + (y2 - y1) * longPart, tickPaint);
        }
    }

    public void startTickAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(750);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each animation frame stores the new fraction, and invalidate makes onDraw redraw
                // both strokes from it.
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }
}
