/*
 * Sends filtered lines to Android logcat at the matching priority, and raw text at error priority
 * under the LogUtils tag. One instance is shared through double-checked locking.
 */
package org.app.base.log;

import android.util.Log;

final class LogcatLogger extends BaseLogger {

    private static volatile LogcatLogger instance;

    private LogcatLogger() {
        setEnabled(true);
        setRawEnabled(true);
    }

    public static LogcatLogger getInstance() {
        if (instance == null) {
            synchronized (LogcatLogger.class) {
                if (instance == null) {
                    instance = new LogcatLogger();
                }
            }
        }
        return instance;
    }

    @Override
    protected void printLog(String tag, String msg, LogLevel level) {
        // A level with no case here is dropped without output.
        switch (level) {
            case VERBOSE:
                Log.v(tag, msg);
                break;

            case DEBUG:
                Log.d(tag, msg);
                break;

            case INFO:
                Log.i(tag, msg);
                break;

            case WARN:
                Log.w(tag, msg);
                break;

            case ERROR:
                Log.e(tag, msg);
                break;
        }
    }

    @Override
    protected void printRaw(String text) {
        // Raw text always goes out at error priority with this fixed tag, whatever tag the report
        // itself carries.
        Log.e("LogUtils", text);
    }
}
