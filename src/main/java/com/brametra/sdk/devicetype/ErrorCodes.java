/*
 * Maps numeric error codes to user-facing Chinese prompts. getErrorMessage first looks the code up
 * in a fixed table. If the code is not there, codes 1 to 99 get a device-offline prompt and every
 * other code gets a generic "operation failed" prompt, each with the code in parentheses.
 * errorMessage uses the caller's own text only when the code is missing from the table. The
 * remaining public methods forward unchanged to errorMessage, getErrorMessage or isDeviceOffline,
 * so behaviour lives in those three.
 */
package com.brametra.sdk.devicetype;

import android.util.SparseArray;

import com.brametra.sdk.api.ApiResult;

/**
 * 错误码与提示信息
 * 1~99 为本地（局域网/设备）错误，表示设备失联；其余为服务器或客户端错误
 */
public class ErrorCodes {

    /**
     * Filled once in the static initializer and only read afterwards. SparseArray.get returns null
     * for an absent key, and that null is how both lookup methods detect unknown codes.
     */
    private static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        MESSAGES.put(116, "用户或中控信息为空");
        MESSAGES.put(130, "服务器返回数据异常");
        MESSAGES.put(600, "数据解析异常");
        // 600 and 601 deliberately share the same text, so callers cannot tell them apart from the
        // message alone.
        MESSAGES.put(601, "数据解析异常");
        MESSAGES.put(611, "无法连接服务器，请检查网络");
        MESSAGES.put(612, "网络连接超时，请稍后再试");
        MESSAGES.put(614, "网络异常，请稍后再试");
        MESSAGES.put(651, "没有数据");
        MESSAGES.put(652, "请求异常");
        MESSAGES.put(653, "参数错误");
        MESSAGES.put(700, "文件下载失败");
        MESSAGES.put(1010, "用户信息为空");
        MESSAGES.put(5201, "设备已被删除");
        MESSAGES.put(5203, "遥控器已被删除");
    }

    /**
     * 错误码对应的提示信息
     */
    public static String getErrorMessage(int code) {
        String msg = MESSAGES.get(code);
        if (msg != null) {
            return msg;
        }
        // Checked only after the table lookup, so a table entry would win over the offline prompt.
        // The table holds no code in the 1 to 99 range.
        if (isDeviceOffline(code)) {
            return "设备失联，请检查设备(" + code + ")";
        }
        return "操作失败(" + code + ")";
    }

    /**
     * 已知错误码给出其提示信息，未知错误码给出调用方的提示（为空时给出通用提示）
     */
    public static String errorMessage(int code, String fallback) {
        // Example: errorMessage(5201, "x") returns the table text, errorMessage(42, "x") returns
        // "x", and errorMessage(42, "") falls through to the offline prompt ending in "(42)".
        if (MESSAGES.get(code) == null && fallback != null && fallback.length() > 0) {
            return fallback;
        }
        return getErrorMessage(code);
    }

    /**
     * 设备失联（本地错误码 1~99，同 ApiResult.isLocalError）
     */
    public static boolean isDeviceOffline(int code) {
        // Both bounds are exclusive: 0 and 100 are not offline, so getErrorMessage(0) gives the
        // generic failure text.
        return code > 0 && code < 100;
    }

    public static String describe(ApiResult result) {
        if (result == null) {
            return "null";
        }
        // Joins the raw code and message with the mapped prompt. A null message prints as "null".
        return "code=" + result.code + ", message=" + result.message + ", " + getErrorMessage(result.code);
    }

    /**
     * Changing getErrorMessage, errorMessage or isDeviceOffline changes every alias below at once,
     * because each alias only forwards.
     */
    public static String getCodeMessage(int code) {
        return getErrorMessage(code);
    }

    public static String toMessage(int code, String fallback) {
        return errorMessage(code, fallback);
    }

    public static String describeCode(int code, String fallback) {
        return errorMessage(code, fallback);
    }

    public static String getErrorMsg(int code, String fallback) {
        return errorMessage(code, fallback);
    }

    public static String getMessage(int code, String fallback) {
        return errorMessage(code, fallback);
    }

    public static String build(int code, String fallback) {
        return errorMessage(code, fallback);
    }

    public static String formatError(int code, String fallback) {
        return errorMessage(code, fallback);
    }

    public static boolean isOffline(int code) {
        return isDeviceOffline(code);
    }

    public static boolean isOfflineCode(int code) {
        return isDeviceOffline(code);
    }

    public static boolean isOfflineError(int code) {
        return isDeviceOffline(code);
    }

    public static boolean isDeviceUnreachable(int code) {
        return isDeviceOffline(code);
    }

    public static boolean isUnavailableCode(int code) {
        return isDeviceOffline(code);
    }

    public static boolean isLocalErrorCode(int code) {
        return isDeviceOffline(code);
    }
}
