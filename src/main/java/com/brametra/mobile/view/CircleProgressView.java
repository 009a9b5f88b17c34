/*
 * Counts down a set duration by posting a ticker on the view every 100 ms. Each tick measures the
 * uptime elapsed since start, reports it to the change listener, and redraws a grey ring, a blue
 * arc and the seconds left. When elapsed reaches progressMax, the ticker clamps it, stops
 * rescheduling and calls the end listener. start resets and restarts the count; stop cancels
 * pending ticks without calling the end listener.
 */
package com.brametra.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形倒计时进度：start() 后在 setProgressMax 给定的毫秒数内走完一圈，走完时回调 OnProgressEndListener
 */
public class CircleProgressView extends View {

    /** 进度走完 */
    public interface OnProgressEndListener {
        void onProgressEnd();
    }

    /** 进度变化 */
    public interface ProgressChangeListener {
        void onProgressChanged(float cur, float total);
    }

    private static final long TICK_MS = 100;

    private long progressMax = 60000L;
    private long startTime;
    private long elapsed;
    /**
     * Being volatile, a change from any thread is visible to the next tick.
     */
    private volatile boolean running;
    private OnProgressEndListener progressEndListener;
    private ProgressChangeListener progressChangeListener;

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // Elapsed time comes from uptime rather than from counted ticks, so a late tick does
            // not slow the countdown.
            elapsed = SystemClock.uptimeMillis() - startTime;
            if (elapsed >= progressMax) {
                // Clamping keeps the arc from passing a full circle and makes the text show 0s.
                elapsed = progressMax;
                running = false;
            }
            if (progressChangeListener != null) {
                progressChangeListener.onProgressChanged(elapsed, progressMax);
            }
            invalidate();
            // The end listener runs once, on the tick that reaches the limit, after the last
            // redraw has been requested.
            if (running) {
                postDelayed(this, TICK_MS);
            } else if (progressEndListener != null) {
                progressEndListener.onProgressEnd();
            }
        }
    };

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(6 * density);
        bgPaint.setColor(Color.parseColor("#DDDDDD"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6 * density);
        arcPaint.setColor(Color.parseColor("#1E90FF"));
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * density);
    }

    /** 设置总时长(毫秒) */
    public void setProgressMax(long ms) {
        // A zero or negative duration becomes 1 ms, which keeps the divisions in onDraw away from
        // zero.
        this.progressMax = ms > 0 ? ms : 1;
    }

    public void start() {
        // Removing any pending tick first means a restart never leaves two ticker chains running.
        removeCallbacks(ticker);
        startTime = SystemClock.uptimeMillis();
        elapsed = 0;
        running = true;
        post(ticker);
    }

    public void stop() {
        running = false;
        // elapsed is not reset here, so the arc stays where it stopped.
        removeCallbacks(ticker);
        invalidate();
    }

    public boolean isRunning() {
        return running;
    }

    public void setProgressEndListener(OnProgressEndListener listener) {
        this.progressEndListener = listener;
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        this.progressChangeListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = bgPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        // The square of side size is centred and then inset by half the stroke, so the ring's
        // outer edge touches the square.
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        oval.set(left, top, left + size - 2 * half, top + size - 2 * half);
        canvas.drawArc(oval, 0, 360, false, bgPaint);
        // The arc starts at -90 degrees, which is the top of the ring. For example, 15000 of 60000
        // ms sweeps 90 degrees.
        canvas.drawArc(oval, -90, 360f * elapsed / progressMax, false, arcPaint);
        // 剩余秒数
        long remain = (progressMax - elapsed + 999) / 1000;
        // Moving the baseline by half of ascent plus descent centres the text vertically on the
        // ring.
        float baseline = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(remain + "s", oval.centerX(), baseline, textPaint);
    }
}
