/*
 * Parses strings into numbers, returning 0 instead of throwing when the text is null, empty or
 * unparsable, and logging parse failures.
 */
package com.brametra.sdk.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	public static boolean isNumeric(String str) {
		if (str != null && !str.equals("")) {
			// Accepts unsigned digits with an optional fraction: "12" and "3.5" match, while "-3",
			// "1." and ".5" do not.
			Pattern pattern = Pattern.compile("^\\d+(\\.\\d+)?$");
			Matcher isNum = pattern.matcher(str);
			return isNum.matches();
		}

		return false;
	}
	
	public static float toFloat(String str) {
		float value = 0;
		if (str != null && !str.equals("")) {
			try {
				value = Float.parseFloat(str);
			} catch (Exception e) {
				e.printStackTrace();
				org.app.base.log.LogManager.errorWithException("com.brametra.mobile.util.StringUtil",e);
			}
		}

		return value;
	}	

	public static int toInt(String str) {
		int value = 0;

		// isNumeric also passes decimals and overlong digit strings, so "1.5" or "99999999999"
		// reaches parseInt, which throws; the exception is logged and 0 is returned.
		if (str != null && !str.equals("") && isNumeric(str)) {
			try {
				value = Integer.parseInt(str);
			} catch (Exception e) {
				e.printStackTrace();
				org.app.base.log.LogManager.errorWithException("com.brametra.mobile.util.StringUtil",e);
			}
		}

		return value;
	}
	
}
