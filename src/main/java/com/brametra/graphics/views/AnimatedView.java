package com.brametra.graphics.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放按钮外圈：状态 0 停止（灰色圆环），其他状态播放中（转动的主题色弧）
 */
public class AnimatedView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currState;
    private float angle;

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
        if (currState != state) {
            currState = state;
            angle = 0;
        }
        invalidate();
    }

    public int getCurrState() {
        return currState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        float w = getWidth() - inset;
        float h = getHeight() - inset;
        if (currState == 0) {
            paint.setColor(0xFFBDBDBD);
            canvas.drawOval(inset, inset, w, h, paint);
        } else {
            paint.setColor(0xFF1E88E5);
            canvas.drawArc(inset, inset, w, h, angle, 270, false, paint);
            angle = (angle + 6) % 360;
            postInvalidateOnAnimation();
        }
    }
}
