/*
 * Five levels from VERBOSE 0 to ERROR 4, so comparing getValue results ranks severity.
 */
package org.app.base.log;

/**
 * 日志级别，value 由低到高
 */
enum LogLevel {
    VERBOSE(0),
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
