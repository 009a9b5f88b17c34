/*
 * Shared gate for the loggers. Level calls pass only when the logger is enabled and its threshold
 * level's value does not exceed the message level's value, and then go to the subclass's printLog.
 * logRaw skips both checks and obeys rawEnabled alone.
 */
package org.app.base.log;

abstract class BaseLogger {

    private boolean enabled = true;
    private boolean rawEnabled = true;
    /**
     * Threshold for the level methods; it starts at VERBOSE and this class has no setter for it.
     */
    private LogLevel level = LogLevel.VERBOSE;

    protected BaseLogger() {
    }

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    final boolean isEnabled() {
        return enabled;
    }

    final void setRawEnabled(boolean rawEnabled) {
        this.rawEnabled = rawEnabled;
    }

    final void debug(String tag, String msg) {
        if (enabled && level.getValue() <= LogLevel.DEBUG.getValue()) {
            printLog(tag, msg, LogLevel.DEBUG);
        }
    }

    final void info(String tag, String msg) {
        if (enabled && level.getValue() <= LogLevel.INFO.getValue()) {
            printLog(tag, msg, LogLevel.INFO);
        }
    }

    final void warn(String tag, String msg) {
        if (enabled && level.getValue() <= LogLevel.WARN.getValue()) {
            printLog(tag, msg, LogLevel.WARN);
        }
    }

    final void error(String tag, String msg) {
        if (enabled && level.getValue() <= LogLevel.ERROR.getValue()) {
            printLog(tag, msg, LogLevel.ERROR);
        }
    }

    final void logRaw(String text) {
        if (rawEnabled) {
            printRaw(text);
        }
    }

    protected abstract void printLog(String tag, String msg, LogLevel level);
    protected abstract void printRaw(String text);

}
