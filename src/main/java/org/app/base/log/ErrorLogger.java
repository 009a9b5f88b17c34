/*
 * Process-wide file writer for error-level lines, created once by double-checked locking on a
 * volatile field. It keeps the Context from the first getInstance call, ignores later ones, and
 * sends its batches to the err-directory file chosen by LogFiles.
 */
package org.app.base.log;

import android.content.Context;

import java.io.File;

public class ErrorLogger extends FileLogWriter {

    private static volatile ErrorLogger instance;

    private ErrorLogger(Context context) {
        super(context);
    }

    public static ErrorLogger getInstance(Context context) {
        if (instance == null) {
            synchronized (ErrorLogger.class) {
                if (instance == null) {
                    instance = new ErrorLogger(context);
                }
            }
        }

        return instance;
    }

    @Override
    protected File getErrorFile(Context context) {
        return LogFiles.getErrorFile(context);
    }
}
