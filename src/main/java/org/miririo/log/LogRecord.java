/*
 * Immutable log entry. The constructor stamps wall-clock milliseconds, so time marks when the
 * record was built, not when it is stored.
 */
package org.miririo.log;

/**
 * 一条日志记录
 */
final class LogRecord {

    final int level;
    final String tag;
    final String message;
    final long time;

    LogRecord(int level, String tag, String message) {
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.time = System.currentTimeMillis();
    }
}
