/*
 * Wraps SharedPreferences reads and writes and logs each key and value through LogManager at debug
 * level. Writes go through EditorCompat, which prefers the asynchronous Editor.apply when the
 * runtime provides it and otherwise uses the synchronous commit. getPreferences opens the named
 * file in multi-process mode on API 11 and later.
 */
package org.app.util.storage.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.app.base.log.LogManager;

/**
 * SharePreference
 *
 */
public final class PreferenceUtil {

    @SuppressLint("InlinedApi")
	public static SharedPreferences getPreferences(Context context, String name) {
        // Multi-process mode asks the framework to reload the file when another process has
        // changed it; below API 11 the flag is not available, so private mode is used.
        return context.getSharedPreferences(name, Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    private static class EditorCompat {

        /**
         * Looked up once, when EditorCompat is first used; null when the running platform lacks
         * apply.
         */
        private static final Method APPLY_METHOD = loadApplyMethod();

        private static Method loadApplyMethod() {
            Method result;
            try {
                result = SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
                result = null;
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Returns right after a successful apply; if the method is missing or the reflective call
         * throws one of the caught exceptions, the same editor's changes are saved with commit
         * instead.
         */
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (APPLY_METHOD != null) {
                    APPLY_METHOD.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            editor.commit();
        }
    }

    /**
     * 新建或修改某项
     *
     * @param preferences 共享参数对象
     * @param key
     * @param value
     */
    public static void putString(SharedPreferences preferences, String key,
                                 String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        EditorCompat.applyOrCommit(editor);
        // Logged once the write has been handed off, so with apply the value can appear in the log
        // before it reaches disk.
        LogManager.debug("UserPreference", "putString(" + key + ":" + value + ")");
    }

    /**
     * 取值
     *
     * @param preferences 共享参数对象
     * @param key
     * @param defValue
     * @return
     */
    public static String getString(SharedPreferences preferences, String key,
                                   String defValue) {
        String result = preferences.getString(key, defValue);
        // Logs the value actually returned, which is defValue when the key is absent.
        LogManager.debug("UserPreference", "getString(" + key + ":" + result + ")");
        return result;
    }

    /**
     * 新建或修改某项
     *
     * @param preferences 共享参数对象
     * @param key
     * @param value
     */
    public static void putBoolean(SharedPreferences preferences, String key,
            boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        EditorCompat.applyOrCommit(editor);
        LogManager.debug("UserPreference", "putBoolean(" + key + ":" + value + ")");
    }

    /**
     * 取值
     *
     * @param preferences 共享参数对象
     * @param key
     * @param defValue
     * @return
     */
    public static boolean getBoolean(SharedPreferences preferences, String key,
            boolean defValue) {
        boolean result = preferences.getBoolean(key, defValue);
        LogManager.debug("UserPreference", "getBoolean(" + key + ":" + result + ")");
        return result;
    }

    /**
     * 新建或修改某项
     *
     * @param preferences 共享参数对象
     * @param key
     * @param value
     */
    public static void putInt(SharedPreferences preferences, String key,
            int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        EditorCompat.applyOrCommit(editor);
        LogManager.debug("UserPreference", "putInt(" + key + ":" + value + ")");
    }

}
