/*
 * Draws a green 270-degree arc that turns by a fixed step each frame. The view schedules its own
 * next redraw for as long as it is shown.
 */
package com.brametra.mobile.ui.toolkit.SweetAlert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 等待对话框中持续旋转的圆弧。
 */
public class ProgressWheel extends View {

    /** 每帧转动的角度 */
    private static final float SPIN_STEP = 8f;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();
    private float startAngle = 0f;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        barPaint.setColor(Color.parseColor("#A5DC86"));
        barPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp, converted to pixels with the screen density.
        barPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = barPaint.getStrokeWidth();
        // Insetting the bounds by the full stroke width keeps the arc's stroke inside the view
        // edges.
        circleBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(circleBounds, startAngle, 270f, false, barPaint);
        if (isShown()) {
            // Taking the angle modulo 360 keeps it in the range 0 to 360, so 352 + 8 gives 0. The
            // next frame is posted only while the view is shown, which ends the loop once it is
            // hidden.
            startAngle = (startAngle + SPIN_STEP) % 360f;
            postInvalidateOnAnimation();
        }
    }
}
