/*
 * Writes every record, whatever its level, into a SQLite database whose file name is built from
 * the current time. On creation it also schedules a background sweep that deletes older log
 * databases and their journal files.
 */
package org.miririo.log;

import java.io.File;
import java.text.ParseException;

import org.miririo.util.DateUtil;

/**
 *
 * 保存日志到SQLite数据库
 */
final class DatabaseLogger extends BaseLogger {

    LogDatabase database;

    DatabaseLogger() {
        final String name = "log-"
                + DateUtil.formatTimestamp(LogConfig.context, System.currentTimeMillis())
                + ".db";
        database = new LogDatabase(LogConfig.context, name);
        // Runs after the database object is created; the sweep is submitted to TaskExecutor, so
        // construction does not wait for any deletion.
        cleanOldLogs(name);
    }

    @Override
    protected void logInfo(LogRecord record) {
        database.insert(record);
    }

    @Override
    protected void logDebug(LogRecord record) {
        database.insert(record);
    }

    @Override
    protected void logWarn(LogRecord record) {
        database.insert(record);
    }

    @Override
    protected void logError(LogRecord record) {
        database.insert(record);
    }

    /**
     * 清理6天前的日志文件
     */
    private void cleanOldLogs(final String db) {
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                File parent = LogConfig.context.getDatabasePath(db).getParentFile();
                File[] children = parent.listFiles();
                for (File file : children) {
                    String name = file.getName();
                    if (name.matches("^(log-)[0-9]{4}(-[0-9]{2}){2}[.](db|db-journal)$")) {
                        long time = System.currentTimeMillis();
                        try {
                            // Characters 4 to 13 are the ten-character date after "log-"; if
                            // parsing fails, time stays at now and the file is kept.
                            time = DateUtil.parseTimestamp(name.substring(4, 14));
                        } catch (ParseException e) {
                        }
                        // Six days is 518,400,000 ms; only files strictly older than that are
                        // deleted.
                        if (System.currentTimeMillis() - time >  6 * 24 * 60 * 60 * 1000L) {
                            file.delete();
                        }
                    }
                }
            }
        });
    }

}
