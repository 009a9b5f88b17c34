/*
 * Converts between dates and strings for a fixed set of numeric format codes, and builds Chinese
 * relative-time labels. A static block fills a shared map from each code to one SimpleDateFormat
 * instance. The parse and format methods look up that instance and lock on it while using it,
 * since SimpleDateFormat keeps internal state and is not thread-safe. The relative-time methods
 * measure elapsed seconds or minutes against the current time. Past the one-hour mark they switch
 * to calendar-day differences from daysBetween, which zeroes the time of day on copies of both
 * calendars before comparing.
 */
package org.app.date;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.app.base.log.LogManager;

/**
 * 格式: 数字代码＋Date＋格式说明<br/>
 * 模式字母        含义            文本      示例<br/>
 * G       Era 标志符           Text        AD<br/>
 * y       年                  Year        1996; 96<br/>
 * M       年中的月份           Month       July; Jul; 07<br/>
 * w       年中的周数           Number      27<br/>
 * W       月份中的周数         Number      2<br/>
 * D       年中的天数           Number      189<br/>
 * d       月份中的天数         Number      10<br/>
 * F       月份中的星期         Number      2<br/>
 * E       星期中的天数         Text        Tuesday; Tue<br/>
 * a       Am/pm 标记          Text        PM<br/>
 * H       一天中的小时数（0-23）Number    0<br/>
 * k       一天中的小时数（1-24）Number     24<br/>
 * K       am/pm 中的小时数（0-11）Number   0<br/>
 * h       am/pm 中的小时数（1-12）Number   12<br/>
 * m       小时中的分钟数        Number     30<br/>
 * s       分钟中的秒数         Number     55<br/>
 * S       毫秒数             Number       978<br/>
 */
public class DateUtils {
	/**
	 * 1 - 格式: FULL_DEFAULT, (标准日期格式) <br/>
	 * 2013-05-23 21:34:58
	 */
	public static final int FULL_DEFAULT = 1;
	/**
	 * 2 - 格式: MONTH_DAY_TIME, 05-05 15:10 <br/>
	 */
	public static final int MONTH_DAY_TIME = 2;
	/**
	 * Pattern yyyy-MM, for example 2013-05.
	 */
	public static final int YEAR_MONTH = 3;
	/**
	 * Pattern yyyy-MM-dd (date only, despite the name), for example 2013-05-23.
	 */
	public static final int DATE_TIME = 4;
	/**
	 * Pattern MM-dd; formatDayLabel uses it for days older than yesterday.
	 */
	public static final int MONTH_DAY = 5;
	/**
	 * Pattern HH:mm:ss; formatRelativeWithSeconds uses it after "今天"/"昨天".
	 */
	public static final int TIME_FULL = 6;
	/**
	 * Pattern HH:mm; used after "今天"/"昨天" in the minute-precision relative labels.
	 */
	public static final int TIME = 7;
	/**
	 * 8 - 格式: LONG_DATETIME, (标准日期格式） <br/>
	 * 2013-05-23 21:34:58 890
	 */
	public static final int LONG_DATETIME = 8;
	/**
	 * 9 - 格式: FILENAME_DATETIME, 文件名 <br/>
	 * 2013_05_23_21_34_58
	 */
	public static final int FILENAME_DATETIME = 9;
	/**
	 * 101 - 格式: COMPACT_DT_F, 紧凑的时间格式 <br/>
	 * 20130523213458
	 */
	public static final int COMPACT_DT_F = 101;
	/**
	 * 104 - 格式: COMPACT_DT_MS_F, 紧凑的时间格式 <br/>
	 * 20130523213458890
	 */
	public static final int COMPACT_DT_MS_F = 104;
	/**
	 * Pattern yyyyMMdd, for example 20130523.
	 */
	public static final int COMPACT_DATE = 102;
	/**
	 * Pattern HHmmss, for example 213458.
	 */
	public static final int COMPACT_TIME = 103;
	/**
	 * 301 - 格式: MONTH_TIME, (常用日期格式) <br/>
	 * 05-23 12:30
	 */
	public static final int MONTH_TIME = 301;
	/**
	 * 201 - 格式: YEAR_MONTH_PATH, (常用日期路径格式，年月) <br/>
	 * 2013/05
	 */
	public static final int YEAR_MONTH_PATH = 201;
	/**
	 * 202 - 格式: YEAR_MONTH_DATE_PATH, (常用日期路径格式，年月日) <br/>
	 * 2013/05/23
	 */
	public static final int YEAR_MONTH_DATE_PATH = 202;

	/**
	 * Shared by every thread that calls the static methods. Each format instance is created once
	 * in the static block and reused, so every use goes through a synchronized block on that
	 * instance. An unknown code yields null from get, which callers check for.
	 */
	private static SparseArray<DateFormat> formats = new SparseArray<DateFormat>();
	/**
	 * 在这里定义假期的时间，如果一天的时间开始结果在这里面都固定为：节假日
	 */
	private static Map<String, String> holidays;
	/**
	 * Filled in the static block with yyyy-MM-dd keys and empty-string values, the same way as
	 * holidays.
	 */
	private static Map<String, String> workdays;
	
	static {
		// 标准日期格式
		formats.put(FULL_DEFAULT, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault()));
		formats.put(MONTH_DAY_TIME, new SimpleDateFormat("MM-dd HH:mm",
				Locale.getDefault()));
		formats.put(YEAR_MONTH, new SimpleDateFormat("yyyy-MM",
				Locale.getDefault()));
		formats.put(DATE_TIME, new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault()));
		formats.put(MONTH_DAY, new SimpleDateFormat("MM-dd", Locale.getDefault()));
		formats.put(TIME_FULL, new SimpleDateFormat("HH:mm:ss", Locale.getDefault()));
		formats.put(TIME, new SimpleDateFormat("HH:mm", Locale.getDefault()));
		formats.put(LONG_DATETIME, new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss SSS", Locale.getDefault()));
		formats.put(FILENAME_DATETIME, new SimpleDateFormat(
				"yyyy_MM_dd_HH_mm_ss", Locale.getDefault()));
		// 紧凑的时间格式
		formats.put(COMPACT_DT_F, new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault()));
		formats.put(COMPACT_DT_MS_F,
				new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()));
		formats.put(COMPACT_DATE, new SimpleDateFormat("yyyyMMdd",
				Locale.getDefault()));
		formats.put(COMPACT_TIME, new SimpleDateFormat("HHmmss",
				Locale.getDefault()));
		// 常用日期格式
		formats.put(MONTH_TIME, new SimpleDateFormat("MM-dd HH:mm",
				Locale.getDefault()));
		// File.separator is "/" on Android, so this produces paths such as 2013/05, and
		// YEAR_MONTH_DATE_PATH produces 2013/05/23.
		formats.put(YEAR_MONTH_PATH, new SimpleDateFormat("yyyy"
				+ File.separator + "MM", Locale.getDefault()));
		formats.put(YEAR_MONTH_DATE_PATH, new SimpleDateFormat("yyyy"
				+ File.separator + "MM" + File.separator + "dd", Locale.getDefault()));
		// Each value is an empty string, so the entries carry only their date keys in yyyy-MM-dd
		// form.
		holidays = new HashMap<String, String>();
		holidays.put("2014-01-01", "");
		holidays.put("2014-01-30", "");
		holidays.put("2014-01-31", "");
		holidays.put("2014-02-03", "");
		holidays.put("2014-02-04", "");
		holidays.put("2014-02-05", "");
		holidays.put("2014-04-07", "");
		holidays.put("2014-05-01", "");
		holidays.put("2014-05-02", "");
		holidays.put("2014-06-02", "");
		holidays.put("2014-09-08", "");
		holidays.put("2014-10-01", "");
		holidays.put("2014-10-02", "");
		holidays.put("2014-10-03", "");
		holidays.put("2014-10-06", "");
		holidays.put("2014-10-07", "");
		holidays.put("2015-01-01", "");
		holidays.put("2015-02-19", "");
		holidays.put("2015-02-20", "");
		holidays.put("2015-02-23", "");
		holidays.put("2015-02-24", "");
		holidays.put("2015-02-25", "");
		holidays.put("2015-04-06", "");
		holidays.put("2015-05-01", "");
		holidays.put("2015-06-22", "");
		holidays.put("2015-09-28", "");
		holidays.put("2015-10-01", "");
		holidays.put("2015-10-02", "");
		holidays.put("2015-10-05", "");
		holidays.put("2015-10-06", "");
		holidays.put("2015-10-07", "");
		workdays = new HashMap<String, String>();
		workdays.put("2014-01-26", "");
		workdays.put("2014-02-08", "");
		workdays.put("2014-05-04", "");
		workdays.put("2014-09-28", "");
		workdays.put("2014-10-11", "");
		workdays.put("2014-01-26", "");
		workdays.put("2015-01-04", "");
		workdays.put("2015-02-14", "");
		workdays.put("2015-03-01", "");
		workdays.put("2015-10-10", "");
		workdays.put("2015-10-11", "");
	}

	/**
	 * 按指定格式代码解析，格式不存在或解析失败时返回当前时间
	 */
	public static Date parseDate(String str, int dateFormat) {
		// Starting from the current time makes that the result both when the code has no format
		// and when parsing throws.
		Date date = now();
		SimpleDateFormat f = (SimpleDateFormat) formats.get(dateFormat);

		if (f != null) {
			try {
				// The lock stops two threads from parsing through the same shared instance at
				// once.
				synchronized (f) {
					date = f.parse(str);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return date;
	}

	public static Date parseDateAuto(String str) {
		int dateFormat;
		Date datetime = null;
		if (TextUtils.isEmpty(str)) {
			datetime = new Date();
		} else {
			// The length decides the format, and it is measured before any trim. A 19-character
			// string goes to FULL_DEFAULT, 14 to COMPACT_DT_F, 16 or 17 to COMPACT_DT_MS_F, and 22
			// or 23 to LONG_DATETIME.
			switch (str.length()) {
			case 19:
				// 如果格式类似：2013-05-26 10:27:41
				dateFormat = FULL_DEFAULT;
				break;
			case 14:
				// 如果格式类似：20130526102741
				dateFormat = COMPACT_DT_F;
				break;
			case 16:
				// 如果格式类似：2013052610274185  毫秒只有2位
				dateFormat = COMPACT_DT_MS_F;
				// A two-digit millisecond part is padded to three digits. For example,
				// "2013052610274185" (16 characters) becomes "20130526102741850" (17), which
				// matches yyyyMMddHHmmssSSS.
				str = str.trim() + "0";
				break;
			case 17:
				// 如果格式类似：20130526102741857
				dateFormat = COMPACT_DT_MS_F;
				break;
			case 22:
				// 如果格式类似： 2013-05-26 18:39:05 85
				dateFormat = LONG_DATETIME;
				// "2013-05-26 18:39:05 85" (22 characters) becomes "2013-05-26 18:39:05 850" (23),
				// which matches the yyyy-MM-dd HH:mm:ss SSS pattern.
				str = str.trim() + "0";
				break;
			case 23:
				// 如果格式类似：2013-05-26 18:39:05 857
				// 最标准，什么都不用做
				dateFormat = LONG_DATETIME;
				break;
			default:
				dateFormat = -1;
				break;
			}
			if (dateFormat != -1) {
				datetime = parseWithFormat(str, dateFormat);
			} else {
				LogManager.error("DateUtils", "string2Date() 无法匹配日期格式:"
						+ str);
			}
			// Covers both an unmatched length and a failed parse, so this method never returns
			// null.
			if (datetime == null) {
				datetime = new Date();
				LogManager.debug("DateUtils", "string2Date() 转换失败，返回当前时间");
			}
		}
		return datetime;
	}

	/**
	 * Like parseDate, but returns null instead of the current time, so parseDateAuto can tell
	 * failure apart and log it.
	 */
	private static Date parseWithFormat(String str, int dateFormat) {
		SimpleDateFormat f = (SimpleDateFormat) formats.get(dateFormat);
		Date datetime = null;
		if (f == null) {
			return datetime;
		}
		try {
			synchronized (f) {
				datetime = f.parse(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datetime;
	}

	/**
	 * 相对时间：一分钟内为“刚刚”，一小时内为“N分钟前”，否则为完整日期时间
	 * 
	 * @param date
	 * @return
	 */
	public static String formatRelativeTime(Date date) {
		String dateString = null;

		Date currentTime = new Date();
		// A future date gives a negative difference and is labelled "刚刚".
		long cursor = currentTime.getTime() - date.getTime();

		if (cursor < 0) {
			dateString = "刚刚";
		} else {
			cursor = cursor / 1000;
			if (cursor < 60) {
				dateString = "刚刚";
			} else {
				// Integer division truncates. For example, 150000 ms becomes 150 s, then 2
				// minutes, giving "2分钟前".
				cursor = cursor / 60;
				if (cursor < 60) {
					dateString = cursor + "分钟前";
				} else {
					// A new, unshared instance is created for each call, so no lock is needed
					// here.
					SimpleDateFormat sf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm", Locale.getDefault());
					return sf.format(date);
				}
			}
		}

		return dateString;
	}
	
	/**
	 * Minute-precision label. A future date gives "0分钟前", under an hour gives "N分钟前", the same
	 * calendar day gives "今天 HH:mm", the previous day gives "昨天" followed directly by HH:mm, and
	 * anything older gives yyyy-MM-dd HH:mm.
	 */
	public static String formatRelativeDay(Date date) {
		String dateString = null;

		Date currentTime = now();
		// Both times are truncated to whole seconds before comparing, so sub-second differences
		// are ignored.
		long curSecond = currentTime.getTime() / 1000;
		long msgSecond = date.getTime() / 1000;

		if (msgSecond > curSecond) {
			dateString = "0分钟前";
		} else {
			long cursor = curSecond - msgSecond;
			cursor = cursor / 60;
			if (cursor < 60) {
				dateString = cursor + "分钟前";
			} else {
				Calendar curCal = Calendar.getInstance();
				curCal.setTime(currentTime);
				Calendar msgCal = Calendar.getInstance();
				msgCal.setTime(date);

				// This is a calendar-day count, not a count of 24-hour periods. A message at 23:50
				// read at 00:10 counts as 1 (yesterday) even though only 20 minutes passed, but
				// that case is caught by the under-an-hour branch first.
				int betweenDays = daysBetween(msgCal, curCal);
				if (betweenDays == 0) {
					dateString = "今天 "
							+ formatDate(date, TIME);
				} else if (betweenDays == 1) {
					dateString = "昨天"
							+ formatDate(date, TIME);
				} else {
					SimpleDateFormat sf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm", Locale.getDefault());
					return sf.format(date.getTime());
				}
			}
		}

		return dateString;
	}
	
	/**
	 * 精确到秒的相对时间
	 * @param date
	 * @return
	 */
	public static String formatRelativeWithSeconds(Date date) {
		String dateString = null;

		Date currentTime = now();
		long curSecond = currentTime.getTime() / 1000;
		long msgSecond = date.getTime() / 1000;

		if (msgSecond > curSecond) {
			dateString = "0分钟前";
		} else {
			long cursor = curSecond - msgSecond;
			long minutes = cursor / 60;
			// For example, 125 seconds splits into 2 minutes and 5 seconds, giving "2分钟5秒前". Under
			// one minute, only the seconds are shown.
			long seconds = cursor % 60;
			if (minutes <= 0) {
				dateString = seconds + "秒前";
			} else if (minutes < 60) {
				dateString = minutes + "分钟" + seconds + "秒前";
			} else {
				Calendar curCal = Calendar.getInstance();
				curCal.setTime(currentTime);
				Calendar msgCal = Calendar.getInstance();
				msgCal.setTime(date);

				int betweenDays = daysBetween(msgCal, curCal);
				if (betweenDays == 0) {
					dateString = "今天 "
							+ formatDate(date, TIME_FULL);
				} else if (betweenDays == 1) {
					dateString = "昨天"
							+ formatDate(date, TIME_FULL);
				} else {
					SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
							Locale.getDefault());
					dateString = sf.format(date.getTime());
				}
			}
		}

		return dateString;
	}
	
	/**
	 * 相对时间，分钟向上取整；一小时内为“N分钟前”，今天/昨天带时分，
	 * 其余情况（包括未来时间）格式为【MM-dd HH:mm】
	 * @param date
	 * @return
	 */
	public static String formatRelativeShort(Date date) {
		String dateString = null;

		Date currentTime = now();
		long curSecond = currentTime.getTime() / 1000;
		long msgSecond = date.getTime() / 1000;

		// Future dates skip the relative wording and show MM-dd HH:mm.
		if (msgSecond > curSecond) {
			return formatDate(date, MONTH_DAY_TIME);
		} else {
			long cursor = curSecond - msgSecond;
			// Rounds up to whole minutes. 61 s becomes (61+59)/60 = 2 and shows "2分钟前". 0 s stays
			// 0 and shows "0分钟前".
			cursor = (cursor + 59) / 60;
			if (cursor < 60) {
				dateString = cursor + "分钟前";
			} else {
				Calendar curCal = Calendar.getInstance();
				curCal.setTime(currentTime);
				Calendar msgCal = Calendar.getInstance();
				msgCal.setTime(date);

				int betweenDays = daysBetween(msgCal, curCal);
				if (betweenDays == 0) {
					dateString = "今天 "
							+ formatDate(date, TIME);
				} else if (betweenDays == 1) {
					dateString = "昨天"
							+ formatDate(date, TIME);
				} else {
					dateString = formatDate(date, MONTH_DAY_TIME);
					return dateString;
				}
			}
		}

		return dateString;
	}

	/**
	 * 只显示日期
	 * @param date
	 * @return
	 */
	public static String formatDayLabel(Date date) {
		// Depends only on the calendar day, not on elapsed time. Future dates give a negative day
		// count and fall through to MM-dd.
		String dateString = null;
		
		Date currentTime = now();
		Calendar curCal = Calendar.getInstance();
		curCal.setTime(currentTime);
		Calendar msgCal = Calendar.getInstance();
		msgCal.setTime(date);

		int betweenDays = daysBetween(msgCal, curCal);
		if (betweenDays == 0) {
			dateString = "今天 ";
		} else if (betweenDays == 1) {
			dateString = "昨天";
		} else {
			dateString = formatDate(date, MONTH_DAY);
		}
		return dateString;
	}

	/**
	 * 转换为指定日期格式, date为null或格式代码不存在时返回空字符串
	 * @param date
	 * @param dateFormat
	 * @return
	 */
	public static String formatDate(Date date, int dateFormat) {

		String dateString = "";

		if (date == null) {
			return dateString;
		}

		// The cast holds because the static block stores only SimpleDateFormat instances.
		SimpleDateFormat f = (SimpleDateFormat) formats.get(dateFormat);
		if (f == null) {
			return dateString;
		}

		synchronized (f) {
			dateString = f.format(date);
		}
		return dateString;
	}
	
	/**
	 * 转换当前时间到指定日期格式
	 * 
	 * @param dateFormat
	 * @return
	 */
	public static String formatCurrent(int dateFormat) {
		Date dt = now();
		// The result is "" for a format code that the map does not contain.
		return formatDate(dt, dateFormat);
	}

	/**
	 * @return current datetime as yyyy-MM-dd HH:mm:ss
	 */
	public static String formatCurrentDateTime() {
		return formatCurrent(FULL_DEFAULT);
	}

	/**
	 * @return current datetime as yyyy-MM-dd HH:mm:ss SSS
	 */
	public static String formatCurrentCompact() {
		return formatCurrent(LONG_DATETIME);
	}

	private static Date now() {
		return new Date();
	}

	/**
	 * Both calendars are cloned so the callers' calendars keep their time of day. After midnight
	 * is set on the copies, the millisecond difference is divided by 86,400,000 and truncated to
	 * an int. The result is negative when small is later than big.
	 */
	private static int daysBetween(Calendar small, Calendar big) {

		small = (Calendar) small.clone();
		clearTime(small);

		big = (Calendar) big.clone();
		clearTime(big);

		long betweenTime = big.getTimeInMillis() - small.getTimeInMillis();

		return Long.valueOf(betweenTime / (24 * 60 * 60 * 1000)).intValue();
	}

	/**
	 * Sets HOUR_OF_DAY rather than HOUR, so the result is midnight whatever the AM/PM field holds.
	 */
	private static void clearTime(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * 将日期转换为毫秒数
	 * @return
	 */
	public static long toMillis(String date) {
		// Only an empty or null string gives 0. Any other string that fails to parse gives the
		// current time's millis, because parseDateAuto falls back to now.
		if (TextUtils.isEmpty(date)) {
			return 0;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(parseDateAuto(date));
		return cal.getTimeInMillis();
	}

	/**
	 * 当前时间的毫秒数，去掉毫秒部分，解析失败返回0
	 */
	public static long currentTimeTruncatedMillis() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long result = 0;
		try {
			// Formatting to whole seconds and parsing back drops the milliseconds. For example,
			// 12:00:00.789 becomes 12:00:00.000. This uses the default locale's formatting.
			result = f.parse(f.format(new Date())).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 
	 * @param unit
	 *            参数参考: {@link java.util.Calendar} <br/>
	 *            例如获取当前月份: <br/>
	 *            getCalendarField(Calendar.MONTH);
	 * @return
	 */
	public static int getCalendarField(int unit) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// Calendar.MONTH counts from 0, so 1 is added. January returns 1. Every other field is
		// returned unchanged.
		if(unit == Calendar.MONTH){
			return calendar.get(unit)+1;
		}
		return calendar.get(unit);
	}

	/**
	 * 是否是在时间范围内
	 * @param start
	 * @param end
	 * @return
	 */
	public static boolean isNowBetween(String start, String end) {
		if (start == null || start.equals("") || end == null
				|| end.equals("")) {
			return false;
		}
		// 如果时间格式为 2013-09-01 这样的格式，加上0点
		if (start.length() == 10) {
			start = start.trim() + " 00:00:00";
		}
		// 如果时间格式为 2013-09-01 这样的格式，加上当天最后一秒
		if (end.length() == 10) {
			end = end.trim() + " 23:59:59";
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		boolean result = false;

		Date startDate;
		try {
			startDate = sdf.parse(start);
			long startTime = startDate.getTime();

			Date endDate = sdf.parse(end);
			long endTime = endDate.getTime();

			Date now = new Date();
			long nowTime = now.getTime();

			// Both comparisons are strict, so a current time equal to either bound returns false.
			// Any parse failure also leaves the result false.
			if (startTime < nowTime && nowTime < endTime) {
				result = true;
			}

		} catch (ParseException e) {
			e.printStackTrace();
			LogManager.errorWithException("DateUtils", e);
		}

		return result;
	}
	
	/**
	 * 返回多个时间中最大的那个
	 * @param times
	 * @return
	 */
	public static String latestOf(String[] times) {
		if (times == null || times.length == 0) {
			return "";
		}
		// Each entry is converted by toMillis. An empty string counts as 0. An unparseable string
		// counts as the current time.
		long latest = 0;
		int max = 0;
		for (int i = 0; i < times.length; i++) {
			long cu = toMillis(times[i]);
			// The latest == 0 test makes the first entry the starting candidate. The strict <
			// keeps the earliest index when values are equal.
			if (latest == 0 || latest < cu) {
				latest = cu;
				max = i;
			}
		}
		if (max >= times.length) {
			return "";
		}
		return times[max];
	}
	
	/**
	 * 获取 (day_count - 1) 天前的时间字符串，格式 yyyyMMddHHmmssSSS
	 * */
	public static String formatDaysAgo(int day_count){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// Moves back (day_count - 1) days. A day_count of 1 gives now, and 3 gives exactly 48
		// hours earlier. The 1000L literal makes the last multiplication a long.
		calendar.setTimeInMillis(calendar.getTimeInMillis()-(day_count-1)*24*60*60*1000L);
		return formatDate(calendar.getTime(),COMPACT_DT_MS_F);
	}
	
	/**
	 * 按指定格式解析，失败时返回当前时间
	 */
	public static Date parseWithPattern(String str, String pattern) {
		try {
			// A fresh instance is made for each call, so no lock is needed. An invalid pattern
			// throws IllegalArgumentException, which the catch also turns into the current time.
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
			return sdf.parse(str);
		} catch (Exception e) {
			return new Date();
		}
	}
}
