/*
 * Static front end that fans each log call out to the logcat, file, error and cloud loggers, and
 * installs a crash handler. init must run first: it stores the application context, fetches the
 * logger singletons and sets enabled, which every level method checks. debug, info and warn reach
 * the logcat, file and network loggers, and error also reaches ErrorLogger. Crashes and reported
 * exceptions become a report with system info that goes through each logger's raw path, after
 * which the crash path waits before the previous handler runs.
 */
package org.app.base.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.api.ApiResult;

import org.app.date.DateUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

/**
 * An enhanced logger that redirects all logs for debugging or reporting errors.
 */
public final class LogManager {

    /**
     * Callback pair that callers register through setOnReportToNetListener.
     */
    public interface ReportListener {
        void onReportInfo(String message);
        void onReportError(String message);
    }

    private static Context appContext;
    private static LogcatLogger logcatLogger;
    private static FileLogger fileLogger;
    private static ErrorLogger errorLogger;
    private static CloudLogger networkLogger;

    /**
     * False until init, so level calls made earlier do nothing and never touch the still-null
     * logger fields.
     */
    private static boolean enabled;
    /**
     * Restored both when a crash is handled and by restoreDefaultHandler.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        logcatLogger = LogcatLogger.getInstance();
        fileLogger = FileLogger.getInstance(appContext);
        errorLogger = ErrorLogger.getInstance(appContext);
        networkLogger = CloudLogger.getInstance();

        // Saved only once; otherwise a second init would store the handler installed by the first,
        // and the crash path would call back into itself.
        if (defaultHandler == null) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Put back first, so an uncaught exception on another thread while this report is
                // written goes straight to the previous handler.
                Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
                logCrash(throwable);
                // Called after logging, so the report and the wait in writeCrashReport finish
                // before the previous handler acts.
                defaultHandler.uncaughtException(thread, throwable);
            }
        });

        enabled = true;
    }

    private static void logCrash(Throwable throwable) {
        String tag = "=====App Crash=====";
        writeCrashReport(tag, throwable);
    }

    /**
     * The report is built inside a Runnable given to ThreadUtil.execute, so when and where it
     * runs, including its delay, depends on that helper.
     */
    public static void logException(final Exception exception) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                String tag = "=====App Exception=====";
                writeCrashReport(tag, exception);
            }
        });
    }

    /**
     * Collects the message and the traces of the throwable and its causes into one string. If
     * building fails, message stays null and nothing is output or awaited.
     */
    private static void writeCrashReport(String tag, Throwable throwable) {
        PrintWriter pw = null;
        String message = null;

        try {
            StringWriter sw = new StringWriter();
            pw = new PrintWriter(sw);
            pw.append(throwable.getMessage());
            throwable.printStackTrace(pw);
            Log.getStackTraceString(throwable);
            Throwable cause = throwable.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
            message = buildReport(tag, sw.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }

        if (!TextUtils.isEmpty(message)) {
            try {
                // One try covers all three, so an Exception in one logger skips those after it and
                // is swallowed instead of leaving the crash handler.
                logcatLogger.logRaw(message);
                fileLogger.logRaw(message);
                networkLogger.logRaw(message);
            } catch (Exception ignored) {
            }
            // On the crash path this holds the dying thread for crashDelayMillis, 2000 ms by
            // default, before the previous handler runs.
            try {
                // 输出完成后稍作等待
                TimeUnit.MILLISECONDS.sleep(crashDelayMillis);
            } catch (InterruptedException e) {
                // 忽略睡眠被中断的问题
                e.printStackTrace();
            }
        }
    }

    // 默认延时2秒
    private static long crashDelayMillis = 2000;

    /**
     * Produces "#<title>", "#<date-time>", the system info block, an AndroidRuntime marker, the
     * trace text and "#end", one per line; an empty title drops its line.
     */
    private static String buildReport(String title, String message) {
        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(title)) {
            sb.append("#");
            sb.append(title);
            sb.append("\n");
        }
        sb.append("#");
        sb.append(DateUtils.formatCurrentDateTime());
        sb.append("\n");
        sb.append(LogFiles.buildSystemInfo(appContext));
        sb.append('\n');
        sb.append("#-------AndroidRuntime-------").append('\n');
        sb.append(message).append('\n');
        sb.append("#end");
        return sb.toString();
    }

    /**
     * Puts back the handler saved by init; if init never ran, this sets null.
     */
    public static void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * 特定标签的日志才输出。
     */
    private static boolean specialTagOnly;
    /**
     * Public and not final, so callers can change which tag passes when specialTagOnly is set.
     */
    public static String SPECIAL_TAG  = "special_tag";

    /**
     * When specialTagOnly is false every tag passes without touching tag; when it is true only
     * SPECIAL_TAG passes, and tag must then be non-null.
     */
    private static boolean isLoggable(String tag) {
        return !specialTagOnly || tag.equals(SPECIAL_TAG);
    }

    public static void debug(String tag, String msg) {
        if (enabled && isLoggable(tag)) {
            logcatLogger.debug(tag, msg);
            fileLogger.debug(tag, msg);
            networkLogger.debug(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled && isLoggable(tag)) {
            logcatLogger.info(tag, msg);
            fileLogger.info(tag, msg);
            networkLogger.info(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled && isLoggable(tag)) {
            logcatLogger.warn(tag, msg);
            fileLogger.warn(tag, msg);
            networkLogger.warn(tag, msg);
        }
    }

    /**
     * Only error also writes to ErrorLogger, whose batches land in the err directory files.
     */
    public static void error(String tag, String msg) {
        if (enabled && isLoggable(tag)) {
            logcatLogger.error(tag, msg);
            fileLogger.error(tag, msg);
            errorLogger.error(tag, msg);
            networkLogger.error(tag, msg);
        }
    }

    public static void errorWithCause(String tag, String msg, Throwable throwable) {
        error(tag, appendCauseMessage(msg, throwable));
    }

    public static void errorWithException(String tag, Exception e) {
        error(tag, stackTraceToString(e));
    }

    /**
     * Gives the full printed trace, unlike errorWithCause, which adds only the cause's message.
     */
    private static String stackTraceToString(Exception e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter, true));
        return stringWriter.toString();
    }

    /**
     * Adds the throwable's localized message after a newline, e.g. "load failed" with cause
     * "timeout" gives "load failed", newline, "timeout". A null throwable or an empty message
     * leaves msg as it is.
     */
    private static String appendCauseMessage(String msg, Throwable throwable) {
        if (throwable != null) {
            String cause = throwable.getLocalizedMessage();
            if (!TextUtils.isEmpty(cause)) {
                msg += "\n" + cause;
            }
        }
        return msg;
    }

    /**
     * ErrorLogger has no LogTarget, so it cannot be toggled here. Calling this before init throws
     * NullPointerException on the null logger field.
     */
    public static void setEnabled(LogTarget logTarget, boolean enabled) {
        switch (logTarget) {
            case LOGCAT:
                logcatLogger.setEnabled(enabled);
                break;

            case FILE:
                fileLogger.setEnabled(enabled);
                break;

            case NETWORK:
                networkLogger.setEnabled(enabled);
                break;
        }
    }

    /**
     * Reports the chosen logger's own flag, not LogManager's enabled field.
     */
    public static boolean isEnabled(LogTarget logTarget) {
        boolean result = false;
        switch (logTarget) {
            case LOGCAT:
                result = logcatLogger.isEnabled();
                break;

            case FILE:
                result = fileLogger.isEnabled();
                break;

            case NETWORK:
                result = networkLogger.isEnabled();
                break;
        }
        return result;
    }

    public static File getLogDir(Context context) {
        return LogFiles.getLogDir(context);
    }

    /**
     * sendBatch is forwarded to onReportInfo and sendImmediately to onReportError of the given
     * listener.
     */
    public static void setOnReportToNetListener(final ReportListener listener) {
        CloudLogger.setOnReportToNetListener(new CloudLogger.OnReportListener() {
            @Override
            public void sendBatch(String message) {
                listener.onReportInfo(message);
            }

            @Override
            public void sendImmediately(String message) {
                listener.onReportError(message);
            }
        });
    }

    /**
     * Logs at debug level, e.g. "login() url=U, post={...}, code=0, msg=ok, content=..."; the post
     * part is left out when postJson is null, and apiResult must be non-null.
     */
    public static void logHttpResponse(String tag, String methodName, String url,
                                       JSONObject postJson, ApiResult apiResult) {
        StringBuilder sb = new StringBuilder();
        sb.append(methodName).append("() url=").append(url);
        if (postJson != null) {
            sb.append(", post=").append(postJson.toString());
        }
        sb.append(", code=").append(apiResult.code);
        sb.append(", msg=").append(apiResult.message);
        sb.append(", content=").append(apiResult.data);

        debug(tag, sb.toString());
    }
}
