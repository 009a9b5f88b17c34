/*
 * Static wrapper over two SharedPreferences stores that init opens from the given Context; every
 * accessor shown reads and writes the settings store, while the second store is only exposed as a
 * public field. init must run before any accessor, because both fields stay null until then.
 * Boolean accessors log each read and write. Several string keys append a caller-supplied
 * qualifier, so each qualifier keeps its own entry.
 */
package com.brametra.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.app.base.log.LogManager;
import org.app.util.storage.prefs.PreferenceUtil;

public class AppSettings {
    private static SharedPreferences settingPreferences;
    public static SharedPreferences filePreferences;

    /**
     * Calling init again replaces both store references, and later accessors use the new ones.
     */
    public static void init(Context context) {
        settingPreferences = PreferenceUtil.getPreferences(context, "settingSPF");
        filePreferences = PreferenceUtil.getPreferences(context, "PreferencesFile");
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        // The default is returned when the key was never written, and that value is logged the
        // same as a stored one.
        boolean ret = PreferenceUtil.getBoolean(settingPreferences, key, defaultValue);
        LogManager.debug("AppPreferences", "getBoolean() " + key + " = " + ret);
        return ret;
    }

    public static void setBoolean(String key, boolean value) {
        LogManager.debug("AppPreferences", "setBoolean() " + key + " = " + value);
        PreferenceUtil.putBoolean(settingPreferences, key, value);
    }

    public static boolean getAgreeServiceRun() {
        // Reads the same store as getBoolean, so getBoolean("agree_service_run", false) returns
        // the same value.
        boolean ret = PreferenceUtil.getBoolean(settingPreferences, "agree_service_run", false);
        LogManager.debug("AppPreferences", "get agree_service_run = " + ret);
        return ret;
    }

    public static void setAgreeServiceRun(boolean b) {
        LogManager.debug("AppPreferences", "set agree_service_run = " + b);
        PreferenceUtil.putBoolean(settingPreferences, "agree_service_run", b);
    }

    public static void setEntryDateDay(int entQueryDate2Day) {
        PreferenceUtil.putInt(settingPreferences, "entry_date_day", entQueryDate2Day);
    }

    public static void setVersionName(String version_name) {
        PreferenceUtil.putString(settingPreferences, "version_name", version_name);
    }
    public static String getVersionName() {
        // Reads the store directly rather than through PreferenceUtil, but uses the same key that
        // setVersionName writes.
        return settingPreferences.getString("version_name","");
    }
    public static void setStartupPicJson(String s, String json_str) {
        SharedPreferences.Editor sp=settingPreferences.edit();
        // The qualifier is appended to the key, so s = "a" stores under "startup_pic_json_a" and
        // getStartupPicJson("a") reads it back.
        sp.putString("startup_pic_json_" + s, json_str);
        // commit writes synchronously on the calling thread; its boolean result is ignored, so a
        // failed write goes unnoticed here.
        sp.commit();
    }
    public static String getStartupPicJson(String s) {
        return settingPreferences.getString("startup_pic_json_" + s, "");
    }
    public static void setStartupPicVer(String s,String startup_pic_version) {
        SharedPreferences.Editor sp=settingPreferences.edit();
        // Same per-qualifier key scheme and synchronous commit as setStartupPicJson, under the
        // "startup_pic_ver_" prefix.
        sp.putString("startup_pic_ver_" + s, startup_pic_version);
        sp.commit();
    }
    public static String getStartupPicVer(String s) {
        return settingPreferences.getString("startup_pic_ver_" + s,"");
    }

    /**
     * 最近一次获取消息的时间
     */
    public static void setMsgLastTimestamp(String s, String lastTimestamp) {
        // The key is "msgLastTimestamp_" plus the qualifier, so each qualifier tracks its own
        // timestamp.
        PreferenceUtil.putString(settingPreferences, "msgLastTimestamp_" + s, lastTimestamp);
    }

    public static String getMsgLastTimestamp(String s) {
        return PreferenceUtil.getString(settingPreferences, "msgLastTimestamp_" + s, "");
    }

    public static void setRecordVersion(String record_version) {
        PreferenceUtil.putString(settingPreferences, "record_version", record_version);
    }
    public static String getRecordVersion() {
        return PreferenceUtil.getString(settingPreferences, "record_version", "");
    }


}
