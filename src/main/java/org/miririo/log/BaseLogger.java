/*
 * Checks each log call against a minimum level given in android.util.Log priorities before passing
 * the record to the subclass's matching abstract method.
 */
package org.miririo.log;

import android.util.Log;

/**
 * 日志打印基类，给出日志的各个等级，通过不同等级的调用，调用不同的抽象方法
 *
 */
abstract class BaseLogger {

    /**
     * 9 is above Log.ERROR (6), so every record is filtered until setLevel lowers it; e.g.
     * setLevel(Log.WARN) lets warn and error through.
     */
    protected int level = 9;

    protected abstract void logInfo(LogRecord record);

    protected abstract void logDebug(LogRecord record);

    protected abstract void logWarn(LogRecord record);

    protected abstract void logError(LogRecord record);

    void debug(LogRecord record) {
        if (level <= Log.DEBUG) {
            logDebug(record);
        }
    }

    void info(LogRecord record) {
        if (level <= Log.INFO) {
            logInfo(record);
        }
    }

    void warn(LogRecord record) {
        if (level <= Log.WARN) {
            logWarn(record);
        }
    }

    void error(LogRecord record) {
        if (level <= Log.ERROR) {
            logError(record);
        }
    }

    boolean isLoggable(int level) {
        return level >= this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

}
