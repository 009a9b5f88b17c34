/*
 * Binds a list of blood-pressure records to the rows of a list view, one row per record showing
 * its time, systolic pressure, diastolic pressure and heart rate. setData copies the caller's list
 * into the adapter's own list and asks the view to redraw. getCount and getItem then read that
 * copy. getView inflates a row layout only when no recycled view is given and keeps its child
 * views in a ViewHolder stored in the row's tag.
 */
package com.brametra.mobile.ui.health;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.device2.BloodPressureRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * BloodPressureAdapter. 
 */
@SuppressLint("InflateParams")
public class BloodPressureAdapter extends BaseAdapter {
	
	private LayoutInflater inflater; 
	/**
	 * Adapter-owned copy that setData refills; it starts empty, so a new adapter shows zero rows.
	 */
	private List<BloodPressureRecord> items = new ArrayList<BloodPressureRecord>();
	
	public BloodPressureAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * 设置数据。 
	 * @param list
	 */
	public void setData(List<BloodPressureRecord> list) {
		// A null list leaves the current rows as they are and skips the redraw, while an empty
		// list clears every row.
		if(list != null) {
			items.clear();
			items.addAll(list);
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row exists, so the layout is inflated and its child
		// views are cached once; otherwise the cached holder is taken from the tag and
		// findViewById is not repeated.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_health_pb_data, null);
			holder = new ViewHolder();
			
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout_list_item);	
			holder.timeText = (TextView) convertView.findViewById(R.id.txt_time1);
			holder.spText = (TextView) convertView.findViewById(R.id.txt_sp);
			holder.dpText = (TextView) convertView.findViewById(R.id.txt_dp);
			holder.heartRateText = (TextView) convertView.findViewById(R.id.txt_heartrate);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Colour and size are set on every bind, not only at inflation, so a recycled row always
		// ends up with the same styling.
		holder.timeText.setTextColor(0xff8b8b8b);
		holder.timeText.setText(items.get(position).time);
		holder.timeText.setTextSize(12);
		
		holder.spText.setTextColor(0xFF000000);
		holder.spText.setTextSize(16);
		// Float.toString gives the decimal form, for example 120f is shown as "120.0".
		holder.spText.setText(Float.toString(items.get(position).systolic_pressure));
		
		holder.dpText.setTextColor(0xFF000000);
		holder.dpText.setTextSize(16);
		holder.dpText.setText(Float.toString(items.get(position).diastolic_pressure));
		
		holder.heartRateText.setTextSize(16);
		holder.heartRateText.setTextColor(0xFF000000);
		holder.heartRateText.setText(Float.toString(items.get(position).heart_rate));
		
		return convertView;
	}
	
	
	public class ViewHolder {
		RelativeLayout layout;
		TextView timeText;
		TextView spText;
		TextView dpText;
		TextView heartRateText;
	}

}
