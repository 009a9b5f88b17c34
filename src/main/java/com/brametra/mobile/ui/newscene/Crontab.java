/*
 * Converts between a six-field schedule string and an editable hour, minute and repeat index. The
 * string holds minute, hour, three fields always written as "*", and then a repeat code. Both
 * parsing and formatting go through the inner CronExpression. The outer object stores the repeat
 * choice as an index into the parallel label and code arrays.
 */
package com.brametra.mobile.ui.newscene;

import android.text.TextUtils;

import org.app.base.log.LogManager;

public class Crontab {
	class CronExpression {
		public int minute = 0;
		public int hour = 18;
		private String dayOfMonth = "*";
		private String month = "*";
		private String dayOfWeek = "*";
		public String repeatCode = Crontab.repeatTypeCodes[0];
		
		CronExpression(int h, int m, String rc) {
			hour = h;
			minute = m;
			repeatCode = rc;
		}
		
		CronExpression(String cronStr) {
			// Empty strings, and strings using lists, ranges or steps, are not parsed. So are
			// strings that do not split on single spaces into exactly six fields. In these cases
			// the defaults 18:00 and "everyday" stay. If the hour fails to parse after the minute
			// succeeded, the parsed minute is kept and the code keeps its default.
			if(!TextUtils.isEmpty(cronStr) && !cronStr.contains(",") && !cronStr.contains("-") && !cronStr.contains("/")) {
				String[] pieces = cronStr.split(" ");
				if(pieces.length == 6) {
					try {
						minute = Integer.parseInt(pieces[0]);
						hour = Integer.parseInt(pieces[1]);
						repeatCode = pieces[5];
					} catch (Exception e) {
						LogManager.error("TimerCrontab", "String转int失败：" + e);
					}
				}
			}
		}
		
		public String toString() {
			return minute + " " + hour + " " + dayOfMonth + " " + month + " " + dayOfWeek + " " + repeatCode;
		}
	}
	
	public static String[] repeatTypeLabels = {"每天", "仅工作日", "仅节假日"};
	public static String[] repeatTypeCodes = {"everyday", "workday", "holiday"};

	private int repeatType = 0;
	private int hour = 18; // 0-23
	private int minute = 0; //0-59
	
	public Crontab() {
		repeatType = 0;
		hour = 18; 
		minute = 0; 
	}
	
	public Crontab(String cronStr) {
		CronExpression ce = new CronExpression(cronStr);
		// Maps the code back to its array index, and any unknown code falls back to 0. For
		// example, "30 7 * * * workday" gives 07:30 with type 1.
		if (repeatTypeCodes[0].equals(ce.repeatCode)) {
			repeatType = 0;
		} else if (repeatTypeCodes[1].equals(ce.repeatCode)) {
			repeatType = 1;
		} else if (repeatTypeCodes[2].equals(ce.repeatCode)) {
			repeatType = 2;
		} else {
			repeatType = 0;
		}
		hour = ce.hour;
		minute = ce.minute;
	}
	
	public String getTimeText() {
		// Pads single digits, so hour 7 and minute 5 give "07:05".
		String sHour = hour < 10 ? "0" + hour : "" + hour;
		String sMinute = minute < 10 ? "0" + minute : "" + minute;
		return sHour + ":" + sMinute;
	}
	
	public String getRepeatTypeLabel() {
		if (repeatType >= 0 && repeatType <= 2) {
			return repeatTypeLabels[repeatType];
		}
		return "unknow";
	}
	
	public String getRepeatTypeCode() {
		if (repeatType >= 0 && repeatType <= 2) {
			return repeatTypeCodes[repeatType];
		}
		return "unknow";
	}
		
	public int getRepeatType() {
		return repeatType;
	}
	
	public int getHour() {
		return hour;
	}
	
	public int getMinute() {
		return minute;
	}
	
	public void setRepeatType(int i) {
		repeatType = i;
	}
	
	public void setHour(int i) {
		hour = i;
	}
	
	public void setMinute(int i) {
		minute = i;
	}
	
	public String toCronExpression() {
		CronExpression ce = new CronExpression(hour, minute, getRepeatTypeCode());
		return ce.toString();
	}
}
