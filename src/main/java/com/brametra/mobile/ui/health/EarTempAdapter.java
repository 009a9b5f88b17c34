/*
 * Binds a list of placeholder records to the rows of a list view, one row per record showing its
 * note, numeric value and code. setData replaces the adapter's own copy of the list and triggers a
 * redraw. getView inflates a row only when no recycled view is given and caches the three text
 * views in a ViewHolder stored in the row's tag.
 */
package com.brametra.mobile.ui.health;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.device2.PlaceholderRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter. 
 */
public class EarTempAdapter extends BaseAdapter {
	
	private LayoutInflater inflater; 
	private List<PlaceholderRecord> items = new ArrayList<PlaceholderRecord>();
	
	public EarTempAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * 设置数据。 
	 * @param list
	 */
	public void setData(List<PlaceholderRecord> list) {
		// A null list is ignored and the previous rows remain; an empty list clears all rows.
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
		// Only new rows are inflated and looked up; a recycled view gets its holder back from the
		// tag.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_health_ear_temp_data, null);
			holder = new ViewHolder();
			
			holder.timeText = (TextView) convertView.findViewById(R.id.txt_time1);
			holder.tempText = (TextView) convertView.findViewById(R.id.txt_temp);
			holder.resultText = (TextView) convertView.findViewById(R.id.txt_result);
			
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		PlaceholderRecord row = items.get(position);
		// Styling is applied again on every bind so that recycled rows always look the same.
		holder.timeText.setTextColor(0xff8b8b8b);
		holder.timeText.setText(row.note);
		holder.timeText.setTextSize(12);
		
		
		holder.tempText.setTextColor(0xFF000000);
		holder.tempText.setTextSize(16);
		// The value is shown in decimal form, for example 36.5f becomes "36.5".
		holder.tempText.setText(Float.toString(row.vol));
		
		
		holder.resultText.setTextColor(0xFF000000);
		holder.resultText.setTextSize(16);
		holder.resultText.setText(row.code);
		
		
		return convertView;
	}
	
	
	public class ViewHolder {
		TextView timeText;
		TextView tempText;
		TextView resultText;
	}

}
