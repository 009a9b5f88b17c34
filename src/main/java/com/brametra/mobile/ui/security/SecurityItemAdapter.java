/*
 * Lists DumbDevice entries as rows showing the name and the day of the sensor's last send,
 * recycling rows through a ViewHolder on the convertView tag. setItems takes the caller's list by
 * reference and refreshes the view.
 */
package com.brametra.mobile.ui.security;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.device2.DumbDevice;
import org.app.date.DateUtils;

import java.util.Date;
import java.util.List;

public class SecurityItemAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until setItems runs; getCount then reports 0, so no rows are requested.
     */
    private List<DumbDevice> items;

    public SecurityItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Every position returns null, so callers can't fetch rows through the adapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.security_list_item, null);
            holder = new ItemViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_dev_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_trigger_time);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        // Each device needs a non-null sensor, since sensor.send_time is read without a check.
        DumbDevice device = items.get(position);
        if (device != null) {
            holder.nameView.setText(device.dev_name);
            Date date = DateUtils.parseDate(device.sensor.send_time, 1);
            // Shown as a relative day, unlike the relative time in the device grid.
            String dayDesc = DateUtils.formatRelativeDay(date);
            holder.timeView.setText(dayDesc);
        }

        return convertView;
    }


    public class ItemViewHolder {
        TextView nameView;
        TextView timeView;
    }


    /**
     * Null empties the list; a non-null list stays shared, so the caller's edits show on the next
     * refresh.
     */
    public void setItems(List<DumbDevice> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
