/*
 * getInstance builds the single FileLogger with double-checked locking on a volatile field. Only
 * the context passed in the first call reaches the writer, and later contexts are ignored.
 */
package org.app.base.log;

import android.content.Context;

import java.io.File;

/**
 * Single process-wide writer whose queued lines go to the file chosen by LogFiles.getLogFile.
 */
public class FileLogger extends FileLogWriter {

    private static volatile FileLogger instance;

    private FileLogger(Context context) {
        super(context);
    }

    public static FileLogger getInstance(Context context) {
        if (instance == null) {
            synchronized (FileLogger.class) {
                if (instance == null) {
                    instance = new FileLogger(context);
                }
            }
        }

        return instance;
    }

    @Override
    protected File getErrorFile(Context context) {
        return LogFiles.getLogFile(context);
    }
}
