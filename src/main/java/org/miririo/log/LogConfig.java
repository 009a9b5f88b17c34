/*
 * Static logging switches for the SDK. The print level gates output to LogManager. The write level
 * controls a DatabaseLogger that is created lazily. Levels use the android.util.Log constants,
 * VERBOSE 2 through ERROR 6, and the default 9 is above all of them. init must supply a context
 * before setWriteLevel can create the database logger. Every message goes out under the single tag
 * "LogConfig".
 */
package org.miririo.log;

import android.content.Context;
import android.util.Log;

import com.brametra.sdk.api.ApiResult;

import org.app.base.log.LogManager;
import org.json.JSONObject;

import java.text.MessageFormat;

/**
 * SDK日志配置：打印输出到 LogManager，写入输出到按天的日志数据库。
 * 级别同 android.util.Log，默认 9 即都不输出。
 */
public class LogConfig {

    private static final String TAG = "LogConfig";

    public static Context context;

    private static int printLevel = 9;
    private static int writeLevel = 9;
    private static DatabaseLogger databaseLogger;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static void setPrintLevel(int level) {
        printLevel = level;
    }

    public static synchronized void setWriteLevel(int level) {
        writeLevel = level;
        // The logger is created only for a level of ERROR or lower with a context present. Once
        // created, setting 9 keeps it and only changes its level.
        if (databaseLogger == null && level <= Log.ERROR && context != null) {
            databaseLogger = new DatabaseLogger();
        }
        if (databaseLogger != null) {
            databaseLogger.setLevel(level);
        }
    }

    /**
     * 打开/关闭日志写入
     */
    public static void toggle() {
        // Write level 6 (ERROR) or lower switches to 9, and anything higher switches to VERBOSE.
        setWriteLevel(writeLevel <= Log.ERROR ? 9 : Log.VERBOSE);
    }

    public static void debug(String msg) {
        if (printLevel <= Log.DEBUG) {
            LogManager.debug(TAG, msg);
        }
        // Records go to the database logger whenever it exists; filtering is left to the level set
        // on it.
        if (databaseLogger != null) {
            databaseLogger.debug(new LogRecord(Log.DEBUG, TAG, msg));
        }
    }

    public static void info(String msg) {
        if (printLevel <= Log.INFO) {
            LogManager.info(TAG, msg);
        }
        if (databaseLogger != null) {
            databaseLogger.info(new LogRecord(Log.INFO, TAG, msg));
        }
    }

    public static void error(String msg) {
        if (printLevel <= Log.ERROR) {
            LogManager.error(TAG, msg);
        }
        if (databaseLogger != null) {
            databaseLogger.error(new LogRecord(Log.ERROR, TAG, msg));
        }
    }

    /**
     * pattern 中的 {0}、{1} 依次替换为参数
     */
    public static void log(String pattern, Object... args) {
        // Without args the pattern is used as is, so braces stay literal. With args, MessageFormat
        // rules apply, and single quotes act as escapes.
        debug(args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args));
    }

    public static void logRequest(String method, String url, JSONObject post, ApiResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append("() url=").append(url);
        if (post != null) {
            sb.append(", post=").append(post.toString());
        }
        // result is dereferenced without a null check, so callers must always pass one. A null
        // data prints as "null".
        sb.append(", code=").append(result.code);
        sb.append(", msg=").append(result.message);
        sb.append(", content=").append(result.data);
        debug(sb.toString());
    }
}
