/*
 * Draws a seven-column line chart. onMeasure derives the column grid and sets the height to half
 * the width. setData stores the points and computes a padded value range, and onDraw maps each
 * point into that range. Point i sits at the center of column i, with its value printed above or
 * below it, its label under the x axis, and a line to the next point. minValue and maxValue are
 * shared between computeRange and onDraw, so no points appear until setData has run.
 */
package com.brametra.mobile.ui.health;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cy_life.mobile.baidu.R;

import java.util.List;

public class HealthCurveView extends View {
    
    private int contentWidth;
    private int chartHeight;
    private int columnWidth;
    
    private int startX;
    private int endX;
    private int topY;
    private int bottomY;
    
    private Paint paint = new Paint();
    
    private List<DataPoint> points;
    private float minValue;
    private float maxValue;
    
    private int lineColor;
    private int textColor;
    /**
     * Compared against MODE_BMI (0) and MODE_WEIGHT (3) in computeRange. It stays 0 when the
     * attribute is absent or the one-argument constructor is used, which selects the BMI rule.
     */
    private int mode;
    
    private boolean intLabels;
    
    private static int MODE_BMI = 0;
    private static int MODE_WEIGHT = 3;

    public HealthCurveView(Context context) {
        super(context);
    }

    public HealthCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HealthCurveView);
        // Attributes are read by positions 0, 1 and 2 of the HealthCurveView styleable array,
        // defaulting to gray, gray and 0.
        lineColor = a.getColor(0, Color.GRAY);
        textColor = a.getColor(1, Color.GRAY);
        mode = a.getInt(2, 0);
        a.recycle();
    }

    public HealthCurveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HealthCurveView, defStyle, 0);
        lineColor = a.getColor(0, Color.GRAY);
        textColor = a.getColor(1, Color.GRAY);
        mode = a.getInt(2, 0);
        a.recycle();
    }

    /**
     * The list reference is stored as given, and invalidate schedules onDraw with the newly
     * computed range.
     */
    public synchronized void setData(List<DataPoint> points, boolean intLabels) {
        this.points = points;
        this.intLabels = intLabels;
        computeRange();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 计算compound view的宽和高，确定度量和文字部分
        int actualWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a width of 705 gives columnWidth 100 and contentWidth 700 (the remainder is
        // dropped), startX 25, endX 675, height 350, topY 35 and bottomY 315.
        columnWidth = actualWidth / 7;
        contentWidth = columnWidth * 7;
        
        startX = columnWidth / 4;
        endX = contentWidth - startX;

        chartHeight = actualWidth / 2;
        topY = chartHeight * 1 / 10;
        bottomY = chartHeight * 9 / 10;
        setMeasuredDimension(contentWidth, chartHeight);
    }

    /**
     * 绘制曲线
     */
    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(null);
        paint.setAntiAlias(true);
        // 绘制x轴和标尺
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(1);
        canvas.drawLine(startX, bottomY, endX, bottomY, paint);
        for (int i = 0; i < 7; i++) {
            int x = columnWidth * i + columnWidth / 2;
            canvas.drawLine(x, topY, x, bottomY, paint);
        }
        // 绘制点和y轴的标尺
        if (points == null || points.size() == 0) {
            return;
        }
        final float fontSize = 26;
        float height = measureTextHeight(fontSize);
        for (int i = 0; i < points.size(); i++) {
            DataPoint p = points.get(i);
            float x = columnWidth * i + columnWidth / 2;
            // This linear map puts maxValue at topY and minValue at bottomY. With range 50..70 on
            // the 705-wide grid, value 60 gives 35 + 280 * 10 / 20 = 175. The checks below clamp
            // values outside the range to the edges.
            float y = topY + (bottomY - topY) * (maxValue - p.value) / (maxValue - minValue);
            if ((maxValue - p.value) <= 0) {
                y = topY;
            }
            if (minValue >= p.value) {
                y = bottomY;
            }
            // draw point
            paint.setColor(lineColor);
            canvas.drawCircle(x, y, columnWidth / 10, paint);
            // draw line to next point
            paint.setStrokeWidth(columnWidth / 16);
            if (i < points.size() - 1) {
                DataPoint pn = points.get(i + 1);
                float nextX = columnWidth * (i + 1) + columnWidth / 2;
                float nextY = topY + (bottomY - topY) * (maxValue - pn.value) / (maxValue - minValue);
                if (maxValue <= pn.value) {
                    nextY = topY;
                }
                if (minValue >= pn.value) {
                    nextY = bottomY;
                }
                canvas.drawLine(x, y, nextX, nextY, paint);
            }
            // draw label
            paint.setTextSize(fontSize);
            paint.setColor(textColor);
            float textX, textY;
            // When the point is within one text height plus a quarter column of the top, the value
            // label goes below it; otherwise the label sits a quarter column above it.
            if (y <= height + columnWidth / 4) {
                textX = x;
                textY = y + columnWidth / 4 + columnWidth / 8;
            } else {
                textX = x;
                textY = y - columnWidth / 4;
            }
            // The int cast truncates, so 60.7 is shown as 60.
            if (intLabels) {
                canvas.drawText(((int) p.value) + "", textX, textY, paint);
            } else {
                canvas.drawText(p.value + "", textX, textY, paint);
            }
            canvas.drawText(p.label, x, bottomY + columnWidth / 3, paint);
        }
    }

    private void computeRange() {
        if (points == null || points.isEmpty()) {
            return;
        }
        // Starting from the extreme floats lets the first point set both bounds.
        float minValue = 1.0f * Float.MAX_VALUE;
        float maxValue = -1.0f * Float.MAX_VALUE;
        float valueSum = 0;
        for (DataPoint point : points) {
            valueSum += point.value;
            if (point.value < minValue) {
                minValue = point.value;
            }
            if (point.value > maxValue) {
                maxValue = point.value;
            }
        }
        float valueScope = maxValue - minValue;
        float avg = 1.0f * valueSum / points.size();
        /*
         * 设置边缘值，使用百分之20作为上下边距，尽量保证点不在边缘上。
         */

        float padding = (float) 0.2;
         
        // 下面两种情形下根据平均值进行调整：MODE_WEIGHT和MODE_BMI
        if (mode == MODE_WEIGHT && valueScope <= 1) {
            // A flat weight series with a spread of at most 1 gets a fixed window of avg ± 0.6;
            // for example, 60.2, 60.5 and 60.8 give 59.9..61.1.
            this.maxValue = avg + 0.6f;
            this.minValue = avg - 0.6f;
        } else if (mode == MODE_BMI && valueScope <= 2) {
            // A BMI series with a spread of at most 2 gets a window of avg ± 1.2.
            this.maxValue = avg + 1.2f;
            this.minValue = avg - 1.2f;
        } else if (Math.abs(valueScope) < 0.01f) {
            // 避免数值完全相同，需要加大跨度，
            this.maxValue = avg * 1.5f;
            // Nearly identical values outside those two cases span half to one and a half times
            // the average; for example, all 40 gives 20..60.
            this.minValue = avg * 0.5f;
        } else {
            // valueScope / (1 - 0.4) * 0.2 adds a third of the spread on each side, so the data
            // fills the middle 60% of the axis; for example, 50..80 becomes 40..90.
            this.minValue = minValue - valueScope / (1 - padding - padding) * padding;
            this.maxValue = maxValue + valueScope / (1 - padding - padding) * padding;
            
        }

    }
    /**
     * Measure the height of the text that painted with a certain font size.
     * 
     * @return Pixel height of the text
     */
    private float measureTextHeight(float fontSize) {
        Paint p = new Paint();
        p.setTextSize(fontSize);
        Paint.FontMetrics fm = p.getFontMetrics();
        // Measures from the top of the tallest glyph down to the descent, rounds up and adds 2
        // pixels; onDraw compares this against y to place labels.
        return (int) Math.ceil(fm.descent - fm.top) + 2;
    }

    /**
     * value is plotted and printed beside its point, and label is drawn under the x axis in the
     * same column.
     */
    public static class DataPoint {
        public String label;
        public float value;
    }
}
