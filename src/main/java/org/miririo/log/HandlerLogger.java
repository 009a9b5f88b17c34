/*
 * Collects records of every level in a list and defers their submission through a delayed Handler
 * message.
 */
package org.miririo.log;

import android.os.Handler;

import java.util.LinkedList;

import org.miririo.util.R;

/**
 * 基于Handler异步消息机制的文件日志输出器
 *
 */
final class HandlerLogger extends BaseLogger {

    private static final int MSG_SUBMIT_FILE_LOG = R.integer.handler_message_submit_file_log;

    private Handler handler;
    private LinkedList<LogRecord> pendingLogs;

    @Override
    protected void logInfo(LogRecord record) {
        enqueue(record);
    }


    @Override
    protected void logDebug(LogRecord record) {
        enqueue(record);
    }

    @Override
    protected void logWarn(LogRecord record) {
        enqueue(record);
    }

    @Override
    protected void logError(LogRecord record) {
        enqueue(record);
    }

    private void enqueue(LogRecord record) {
        pendingLogs.add(record);
        // Removing the pending message before posting a new one debounces submission, so it fires
        // 2 seconds after the most recent record.
        handler.removeMessages(MSG_SUBMIT_FILE_LOG);
        handler.sendEmptyMessageDelayed(MSG_SUBMIT_FILE_LOG, 2000L);
    }

}
