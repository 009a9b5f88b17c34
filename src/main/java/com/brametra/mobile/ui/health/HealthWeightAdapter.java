/*
 * Feeds a ListView with body-fat records, one row each showing the time, the weight and the fat
 * rate rounded to one decimal. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.brametra.mobile.ui.health;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.device2.BodyFatInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("InflateParams") public class HealthWeightAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<BodyFatInfo> items = new ArrayList<BodyFatInfo>();

    public class ViewHolder {
        TextView timeView;
        TextView weightView;
        TextView fatRateView;
        LinearLayout arrowLayout;
    }

    public HealthWeightAdapter(Context ctx, List<BodyFatInfo> items) {
        inflater = LayoutInflater.from(ctx);
        // The given list itself becomes the backing list, so setItems later clears and refills
        // that same object.
        this.items = items;
    }

    public void setItems(List<BodyFatInfo> items) {
        // A null argument is ignored and the current rows stay as they are.
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_list_health_weight_data, null);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.txt_time1);
            viewHolder.weightView = (TextView) convertView.findViewById(R.id.txt_weight);
            viewHolder.fatRateView = (TextView) convertView.findViewById(R.id.txt_fat_rate);
            viewHolder.arrowLayout = (LinearLayout) convertView.findViewById(R.id.llayout_arrow);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BodyFatInfo model = items.get(position);

        // Text size and color are set on every bind, not only at inflate, because a recycled row
        // may carry another record's state.
        viewHolder.timeView.setTextColor(0xff8b8b8b);
        viewHolder.timeView.setText(model.time);
        viewHolder.timeView.setTextSize(12);
        viewHolder.weightView.setTextColor(0xff000000);
        viewHolder.weightView.setTextSize(16);
        viewHolder.weightView.setText(Float.toString(model.weight));
        viewHolder.fatRateView.setTextSize(16);
        viewHolder.fatRateView.setTextColor(0xff000000);
        viewHolder.fatRateView.setText(Float.toString(toOneDecimal(model.fat)));

        // A fat value of exactly 0 is shown as "- -", replacing the rounded text set just above.
        if (model.fat == 0) {
            viewHolder.fatRateView.setText("- -");
        }
        return convertView;
    }

    public static float toOneDecimal(float a) {
        // US symbols keep '.' as the decimal separator so parseDouble can read the output. For
        // example 23.46 formats to "23.5", which returns 23.5f.
        DecimalFormat df = new DecimalFormat(".#", DecimalFormatSymbols.getInstance(Locale.US));
        String p = df.format(a);
        return (float) Double.parseDouble(p);
    }
}
