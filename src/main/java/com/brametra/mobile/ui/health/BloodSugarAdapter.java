/*
 * Binds a list of simple records to the rows of a list view, showing each record's note, numeric
 * value and code. A record whose name equals "info_item_tag" is drawn as a notice row that shows
 * only its note. setData replaces the adapter's own copy of the list and triggers a redraw.
 * getView caches the row's child views in a ViewHolder kept in the row's tag.
 */
package com.brametra.mobile.ui.health;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.device2.SimpleRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * BloodSugarAdapter. 
 */
public class BloodSugarAdapter extends BaseAdapter {
	
	private LayoutInflater inflater; 
	private List<SimpleRecord> items = new ArrayList<SimpleRecord>();
	
	public BloodSugarAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * 设置数据。 
	 * @param list
	 */
	public void setData(List<SimpleRecord> list) {
		// A null list is ignored and the old rows stay; an empty list clears every row.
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
		// Inflation and the findViewById lookups happen only for a new row; a recycled row reuses
		// the holder saved in its tag.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_health_blood_sugar_data, null);
			holder = new ViewHolder();
			
			holder.timeText = (TextView) convertView.findViewById(R.id.txt_time1);
			holder.tempText = (TextView) convertView.findViewById(R.id.txt_temp);
			holder.resultText = (TextView) convertView.findViewById(R.id.txt_result);
			
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		SimpleRecord row = items.get(position);
		
		// Calling equals on the literal means a record with a null name falls through to the
		// regular branch instead of throwing.
		if("info_item_tag".equals(row.name)) {
			
			// 用于醒目提示 
			
			holder.resultText.setVisibility(View.GONE);
			holder.tempText.setVisibility(View.GONE);
			holder.timeText.setText(row.note);
			
			
		} else {
			// Visibility is restored here because a recycled row may last have been a notice row,
			// where these two views were hidden.
			holder.resultText.setVisibility(View.VISIBLE);
			holder.tempText.setVisibility(View.VISIBLE);
			holder.timeText.setTextColor(0xff8b8b8b);
			holder.timeText.setText(row.note);
			holder.timeText.setTextSize(12);
			
			
			holder.tempText.setTextColor(0xFF000000);
			holder.tempText.setTextSize(16);
			// The value is shown in decimal form, for example 5.6f becomes "5.6".
			holder.tempText.setText(Float.toString(row.vol));
			
			
			holder.resultText.setTextColor(0xFF000000);
			holder.resultText.setTextSize(16);
			holder.resultText.setText(row.code);
		}
		
		return convertView;
	}
	
	
	public class ViewHolder {
		TextView timeText;
		TextView tempText;
		TextView resultText;
	}

}
