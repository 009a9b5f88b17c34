/*
 * Parses a trimmed string as a decimal int and returns the caller's default for null, non-numeric
 * or out-of-range input; for example " 42 " gives 42 and "4x" gives the default. The other two
 * methods forward to parseInt.
 */
package com.brametra.mobile.ui.newmain.version;

/**
 * 字符串转整数，为空或格式不对时返回默认值
 */
public class IntParser {

    public static int parseInt(String str, int defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parse(String str, int defaultValue) {
        return parseInt(str, defaultValue);
    }

    public static int parseIntOrDefault(String str, int defaultValue) {
        return parseInt(str, defaultValue);
    }
}
