/*
 * Drives a start-time and end-time picker inside an already inflated window, plus a single-choice
 * repeat list shared by both times. The constructor parses each task's cron_tab into a Crontab and
 * seeds the four wheels and the repeat index from it. The caller later calls buildStartTask and
 * buildEndTask. These copy the current wheel positions and the shared repeat index back into the
 * Crontabs. They then write the formatted expression into the same CronTask objects that were
 * passed in.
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
import com.brametra.mobile.ui.wheelview.NumericWheelAdapter;
import com.brametra.mobile.ui.wheelview.WheelView;

import org.app.base.log.LogManager;

public class TimerDurationWindow {
	private Context context;
	private Window window;
	private ListView repeatList;
	private WheelView startHour;
	private WheelView startMinute;
	private WheelView endHour;
	private WheelView endMinute;
	private RepeatTypeAdapter repeatAdapter;

	private CronTask startTask;
	private Crontab startCrontab;
	private CronTask endTask;
	private Crontab endCrontab;

	private int repeatIndex = 0;

	public TimerDurationWindow(Context context, Window window, CronTask startTask, CronTask endTask) {
		super();
		this.context = context;
		this.window = window;

		repeatList = (ListView) window.findViewById(R.id.spinner_repeat_type);
		startHour = (WheelView) window.findViewById(R.id.start_time_hour);
		startMinute = (WheelView) window.findViewById(R.id.start_time_mins);
		endHour = (WheelView) window.findViewById(R.id.end_time_hour);
		endMinute = (WheelView) window.findViewById(R.id.end_time_mins);

		// A null task is replaced by a new CronTask. If its cron_tab is empty, Crontab parsing
		// falls back to 18:00 every day.
		if (startTask != null) {
			this.startTask = startTask;
		} else {
			this.startTask = new CronTask();
		}
		startCrontab = new Crontab(this.startTask.cron_tab);
		// The repeat choice is seeded only from the start task. The end task's own repeat code is
		// ignored, and both tasks are written back with this single index.
		repeatIndex = startCrontab.getRepeatType();

		if (endTask != null) {
			this.endTask = endTask;
		} else {
			this.endTask = new CronTask();
		}
		endCrontab = new Crontab(this.endTask.cron_tab);
		
		setupWheels();
	}
	
	public void setupWheels() {
		//---------------hour 
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this.context, 0, 23, "%02d");
		startHour.setViewAdapter(hourAdapter);
		startHour.setCyclic(true);
		startHour.setVisibleItems(3);
		//--------------minute 
		NumericWheelAdapter minAdapter = new NumericWheelAdapter(this.context, 0, 59, "%02d");
		startMinute.setViewAdapter(minAdapter);
		startMinute.setCyclic(true);
		startMinute.setVisibleItems(3);
		//---------------hour 
		hourAdapter = new NumericWheelAdapter(this.context, 0, 23, "%02d");
		endHour.setViewAdapter(hourAdapter);
		endHour.setCyclic(true);
		endHour.setVisibleItems(3);
		//--------------minute 
		minAdapter = new NumericWheelAdapter(this.context, 0, 59, "%02d");
		endMinute.setViewAdapter(minAdapter);
		endMinute.setCyclic(true);
		endMinute.setVisibleItems(3);
		
		repeatAdapter = new RepeatTypeAdapter(this.context, Crontab.repeatTypeLabels);
		repeatList.setAdapter(repeatAdapter);
		// Row clicks here do nothing. The repeat selection changes only through the per-row
		// container listener set in getView.
		repeatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
            }
        });
		
        // Works because each adapter starts at 0. Hour 7 selects wheel item 7, and getCurrentItem
        // later reads 7 back as the hour.
        startHour.setCurrentItem(startCrontab.getHour());
        startMinute.setCurrentItem(startCrontab.getMinute());
        endHour.setCurrentItem(endCrontab.getHour());
        endMinute.setCurrentItem(endCrontab.getMinute());
    }
	
	/**
	 * Overwrites the held Crontab with the wheel positions and the shared repeat index, then
	 * returns that same instance.
	 */
	public Crontab readStartCrontab() {
		startCrontab.setHour(startHour.getCurrentItem());
		startCrontab.setMinute(startMinute.getCurrentItem());
		startCrontab.setRepeatType(repeatIndex);
		return startCrontab;
	}
	
	public CronTask buildStartTask() {
		readStartCrontab();
		// With wheels at 7 and 30 and repeat index 1, cron_tab becomes "30 7 * * * workday". The
		// returned object is the one held since construction, so repeated calls update the same
		// task.
		this.startTask.cron_tab = startCrontab.toCronExpression();
		return this.startTask;
	}
	
	public Crontab readEndCrontab() {
		endCrontab.setHour(endHour.getCurrentItem());
		endCrontab.setMinute(endMinute.getCurrentItem());
		endCrontab.setRepeatType(repeatIndex);
		return endCrontab;
	}
	
	public CronTask buildEndTask() {
		readEndCrontab();
		this.endTask.cron_tab = endCrontab.toCronExpression();
		return this.endTask;
	}
	
    /**
     * Lists the repeat labels directly from the array, with one radio-style row per label. The
     * checked row is decided by the outer repeatIndex rather than by the list's own selection.
     */
    public class RepeatTypeAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private String[] labels;
        
        public RepeatTypeAdapter(Context context, String[] items) {
        	inflater = LayoutInflater.from(context);
            labels = items;
        }

        public int getCount() {
            return labels.length;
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
            View row = convertView;
            
            RepeatViewHolder holder;
            if (convertView == null) {
				row = inflater.inflate(R.layout.scene_control_time_list_item, null);
                holder = new RepeatViewHolder();
                
				holder.icon = (ImageView) row.findViewById(R.id.radio_button);
				holder.label = (TextView) row.findViewById(R.id.txt_name);
				holder.container = (RelativeLayout) row.findViewById(R.id.select_spinner_layout);
                row.setTag(holder);
            } else {
                holder = (RepeatViewHolder) convertView.getTag();
            }

            String realItem = labels[position];
            if (realItem != null) {
                holder.label.setText(realItem);
                // A fresh listener is attached on every bind because recycled rows change
                // position. Without it, a reused row would report its old index.
                holder.container.setOnClickListener(new RepeatClickListener(position));
            }
            
            // Redrawn on each bind, so only the row whose position equals repeatIndex shows the
            // selected icon.
            if(position == repeatIndex) {
            	holder.icon.setImageResource(R.drawable.radio_button_selector);
            } else {
            	holder.icon.setImageResource(R.drawable.radio_button_bg);
            }

            return row;
        }
        
        private class RepeatClickListener implements View.OnClickListener {
            private int position;

            public RepeatClickListener(int position) {
                LogManager.debug("TimerDurationTriggerWindow", "OnItemChildClickListener = " + position);
                this.position = position;
            }

            public void onClick(View v) {
                LogManager.debug("TimerDurationTriggerWindow", "onClick = " + position);
                setSelectedRepeat(position);
            }
        }
        
        public void setSelectedRepeat(int position) {
        	// Updates the outer window's shared index, which is read by both readStartCrontab and
        	// readEndCrontab. Refreshing the list then moves the radio mark.
        	repeatIndex = position;
        	this.notifyDataSetChanged();
        }
        
        public class RepeatViewHolder {
        	RelativeLayout container;
        	ImageView icon;
        	TextView label;
        }
    }
}
