/*
 * A custom View that draws a line chart. It draws a Y axis whose tick labels come from numList, a
 * vertical grid with X labels from strList, and a blue polyline with dots and value labels from
 * valueList. toScreenY scales values by numList.get(1). onMeasure derives the vertical geometry
 * from the view height, while margin_left, x_step and chartWidth keep their field values. The
 * three lists must be set before drawing, and any entry that is missing throws inside a try and is
 * silently skipped.
 */
package com.brametra.mobile.ui.homeweather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 天气曲线的绘制工具类
 */
public class ChartView extends View {
    /**
     * This is the pixel x of the Y axis. Y labels are drawn 50 px to its left.
     */
    public int margin_left = 60;
    /**
     * The baseline defaults to 360 but is overwritten by onMeasure.
     */
    public int bottom_y = 360;
    /**
     * With the default chartWidth of 1000, this gives 20 columns, i from 0 to 19.
     */
    public int x_step = 50;
    public int y_step = 40;
    /**
     * onMeasure never changes this, so the X axis is 1000 px long whatever width is measured.
     */
    public int chartWidth = 1000;
    public int chartHeight = 350;

    public ChartView(Context context) {
        super(context);
    }

    /**
     * strList gives one X label per column and valueList gives one plotted value per column.
     * numList gives the Y labels, and numList.get(1) sets the vertical scale.
     */
    public List<String> strList;
    public List<Float> numList;
    public List<Float> valueList;


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setColor(Color.GRAY);
        p.setTextSize(16);

        Paint p2 = new Paint();
        p2.setStyle(Paint.Style.FILL);
        p2.setAntiAlias(true);
        p2.setColor(Color.BLUE);
        p2.setTextSize(16);

        Paint ptext = new Paint();
        ptext.setStyle(Paint.Style.FILL);
        ptext.setAntiAlias(true);
        ptext.setColor(Color.BLACK);
        ptext.setTextSize(16);

        //------------绘制Y轴--------------------------
        canvas.drawLine(margin_left, bottom_y - chartHeight, margin_left, bottom_y, p);
        // y_step is the view height/7, so this usually draws 6 ticks. Example: h=700 gives y_step 100,
        // and i=7 fails because 700 is not less than 675.
        for (int i = 1; y_step > 0 && i * y_step < chartHeight; i++) {
            canvas.drawLine(margin_left, bottom_y - i * y_step, margin_left + 5, bottom_y - i * y_step, p);
            try {
                // Index 0 never labels a tick because i starts at 1. A zero value is left
                // unlabelled, and an index past the end of numList throws and is ignored.
                if (0 != numList.get(i)) {
                    DecimalFormat format = new DecimalFormat("0.000");
                    canvas.drawText(format.format(numList.get(i)), margin_left - 50, bottom_y - i * y_step + 5, ptext);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        //Y轴箭头
        canvas.drawLine(margin_left, bottom_y - chartHeight, margin_left - 3, bottom_y - chartHeight + 6, p);
        canvas.drawLine(margin_left, bottom_y - chartHeight, margin_left + 3, bottom_y - chartHeight + 6, p);

        //------------绘制X轴--------------------------
        canvas.drawLine(margin_left, bottom_y, margin_left + chartWidth, bottom_y, p);
        for (int i = 0; i * x_step < chartWidth; i++) {
            canvas.drawLine(margin_left + i * x_step, bottom_y, margin_left + i * x_step, bottom_y - chartHeight, p);
            try {
                // The label is drawn first, so a missing strList entry also skips that column's
                // segment, dot and value. The grid line has already been drawn.
                canvas.drawText(strList.get(i), margin_left + i * x_step - 20, bottom_y + 20, ptext);
                //画曲线
                if (i > 0) {
                    canvas.drawLine(
                            (float) margin_left + (i - 1) * x_step,
                            toScreenY(valueList.get(i - 1)),
                            (float) margin_left + i * x_step,
                            toScreenY(valueList.get(i)),
                            p2);
                }
                canvas.drawCircle((float) margin_left + i * x_step, toScreenY(valueList.get(i)), 5, p2);


                // Shows up to four decimals and drops trailing zeros.
                DecimalFormat format = new DecimalFormat("#.####");
                canvas.drawText(format.format(valueList.get(i)), (float) margin_left + i * x_step, toScreenY(valueList.get(i)) - 8, ptext);

            } catch (Exception e) {
                // ignore
            }
        }
        //X轴箭头
        canvas.drawLine(margin_left + chartWidth, bottom_y, margin_left + chartWidth - 6, bottom_y - 3, p);
        canvas.drawLine(margin_left + chartWidth, bottom_y, margin_left + chartWidth - 6, bottom_y + 3, p);
    }

    private float toScreenY(float y) {
        // One numList.get(1) unit maps to one y_step. For example, with bottom_y 675, y_step 100
        // and numList.get(1) of 2, a value of 3 maps to 675 − 150 = 525.
        return bottom_y - y_step * y / numList.get(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // This reserves 25 px under the X axis for the labels drawn at bottom_y + 20. Since
        // chartHeight equals bottom_y, the Y axis reaches the top edge.
        chartHeight = h - 25;
        y_step = h / 7;
        bottom_y = h - 25;
        // The measured width is passed through unchanged and does not feed into chartWidth.
        setMeasuredDimension(w, h);
    }
}
