/*
 * Drives a time-of-day and repeat-type picker for one CronTask inside a given Window. The
 * constructor parses the task's cron_tab into a Crontab, takes the starting repeat index from it
 * and fills the hour and minute PickerViews. buildTimer later reads the pickers back into that
 * Crontab and writes the serialized expression into the same CronTask it returns. The chosen
 * repeat index is shared by the controller and its inner list adapter: the adapter reads it to
 * draw each row's radio icon and writes it when a row is tapped.
 */
package com.brametra.mobile.ui.newscene;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.d.model.CronTask;
import com.brametra.mobile.view.PickerView;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class TimePickerController {
	private Window window;
	private PickerView hourPicker;
	private PickerView minutePicker;
	private ListView repeatTypeList;
	private TimeListAdapter adapter;
	/**
	 * Either the caller's task, which buildTimer then changes in place, or a fresh CronTask when
	 * null was passed.
	 */
	private CronTask timerData;
	private Context context;
	/**
	 * Row position of the chosen repeat type; it indexes Crontab.repeatTypeLabels and is handed to
	 * setRepeatType as is.
	 */
	private int selectedIndex = 0;

	private Crontab cronSettings;

	public TimePickerController(Context ctx, Window window, CronTask timer) {
		context = ctx;
		this.window = window;
		repeatTypeList = (ListView) window.findViewById(R.id.spinner_repeat_type);
		hourPicker = (PickerView) window.findViewById(R.id.start_time_hour);
		minutePicker = (PickerView) window.findViewById(R.id.start_time_mins);
		if (timer != null) {
			timerData = timer;
		} else {
			timerData = new CronTask();
		}

		cronSettings = new Crontab(timerData.cron_tab);

		selectedIndex = cronSettings.getRepeatType();
		setupViews();
	}

	public void setupViews() {
		hourPicker.setDatas(buildRange(0, 23));
		minutePicker.setDatas(buildRange(0, 59));

		adapter = new TimeListAdapter(context, Crontab.repeatTypeLabels);
		repeatTypeList.setAdapter(adapter);

		repeatTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		// Pads to two digits so the value matches an entry produced by buildRange, for example
		// hour 7 becomes "07".
		hourPicker.setSelectItem((cronSettings.getHour() < 10 ? "0" : "") + cronSettings.getHour());
		minutePicker.setSelectItem((cronSettings.getMinute() < 10 ? "0" : "") + cronSettings.getMinute());
	}

	public Crontab applyPickers() {
		// Picker values are zero-padded strings, so parseInt turns "07" back into 7.
		cronSettings.setHour(Integer.parseInt(hourPicker.getSelectData()));
		cronSettings.setMinute(Integer.parseInt(minutePicker.getSelectData()));
		cronSettings.setRepeatType(selectedIndex);
		return cronSettings;
	}

	public CronTask buildTimer() {
		// Must run first so the expression built below reflects the current picker and list state.
		applyPickers();
		timerData.cron_tab = cronSettings.toCronExpression();
		return timerData;
	}

	/**
	 * Builds inclusive two-digit labels: buildRange(0, 23) gives "00" through "23".
	 */
	private List<String> buildRange(int start, int end) {
		List<String> result = new ArrayList<String>();
		for (int i = start; i <= end; i++) {
			result.add((i < 10 ? "0" : "") + i);
		}
		return result;
	}

	public class TimeListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private String[] items;

		public TimeListAdapter(Context context, String[] items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TimeViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.scene_control_time_list_item, null);
				holder = new TimeViewHolder();
				holder.radioButton = (ImageView) convertView.findViewById(R.id.radio_button);
				holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
				holder.spinnerLayout = (RelativeLayout) convertView.findViewById(R.id.select_spinner_layout);
				convertView.setTag(holder);
			} else {
				holder = (TimeViewHolder) convertView.getTag();
			}

			String item = items[position];
			if (item != null) {
				holder.nameText.setText(item);
				// A new listener on each bind captures this row's position, so a recycled row
				// never keeps an older position.
				holder.spinnerLayout.setOnClickListener(new PositionClickListener(position));
			}
			// Only the row whose position equals the shared selectedIndex gets the selected radio
			// image.
			if (position == selectedIndex) {
				holder.radioButton.setImageResource(R.drawable.radio_button_selector);
			} else {
				holder.radioButton.setImageResource(R.drawable.radio_button_bg);
			}
			return convertView;
		}

		public class TimeViewHolder {
			ImageView radioButton;
			TextView nameText;
			RelativeLayout spinnerLayout;

			TimeViewHolder() {
			}
		}

		public void setSelected(int position) {
			selectedIndex = position;
			// Redraws every visible row so the previously selected row loses its selected icon.
			notifyDataSetChanged();
		}

		private class PositionClickListener implements View.OnClickListener {
			private int position;

			public PositionClickListener(int position) {
				LogManager.debug("TimerTriggerWindow", "OnItemChildClickListener = " + position);
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				LogManager.debug("TimerTriggerWindow", "onClick = " + position);
				setSelected(position);
			}
		}
	}



}
