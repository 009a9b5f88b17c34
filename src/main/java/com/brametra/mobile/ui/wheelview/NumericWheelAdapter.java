/*
 * Supplies the wheel with one centred TextView for each integer from minValue to maxValue
 * inclusive. Index i shows minValue + i, formatted with format when format is set.
 */
package com.brametra.mobile.ui.wheelview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 数字滚动选择适配器：显示minValue到maxValue的整数，按format格式化（如"%02d"）
 */
public class NumericWheelAdapter extends AbstractWheelAdapter {

    private Context context;
    private int minValue;
    private int maxValue;
    private String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        // The count includes both ends, so 0..59 gives 60 items.
        return maxValue - minValue + 1;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView textView;
        // A TextView passed in for reuse keeps its earlier styling. Only newly created views get
        // centre gravity, black 20 sp text and 8 dp of vertical padding.
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            textView.setPadding(0, padding, 0, padding);
        }
        int value = minValue + index;
        // With minValue 0, index 5 and format "%02d" the text is "05". With no format the plain
        // number "5" is shown.
        textView.setText(format != null ? String.format(format, value) : Integer.toString(value));
        return textView;
    }
}
