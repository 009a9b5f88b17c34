/*
 * Selects the logger that LogManager.setEnabled and isEnabled act on.
 */
package org.app.base.log;

public enum LogTarget {
    LOGCAT,
    FILE,
    NETWORK
}
