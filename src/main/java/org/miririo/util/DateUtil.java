/*
 * Converts between epoch milliseconds and yyyy-MM-dd in the default time zone. A new
 * SimpleDateFormat is created per call because that class is not thread-safe.
 */
package org.miririo.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志日期：yyyy-MM-dd
 */
public class DateUtil {

    private static final String PATTERN = "yyyy-MM-dd";

    public static String formatTimestamp(Context context, long time) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date(time));
    }

    public static long parseTimestamp(String date) throws ParseException {
        // Returns midnight at the start of that day in the default zone. Input that does not match
        // the pattern throws ParseException.
        return new SimpleDateFormat(PATTERN, Locale.US).parse(date).getTime();
    }
}
