/*
 * Buffers formatted log lines in a process-wide queue and ships them to a listener in batches from
 * a background thread, while raw logs reach the listener at once. printLog formats each line, adds
 * an estimated size of two bytes per char to pendingBytes and queues it. ReportThread drains the
 * queue, subtracts the same estimate and passes each non-empty batch to reportListener. Once about
 * 512 KB is waiting, new lines are dropped and reported to Logcat instead.
 */
package org.app.base.log;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.app.date.DateUtils;

/**
 * 云端日志输出器
 *
 */
final class CloudLogger extends BaseLogger {

    private static volatile CloudLogger instance;

    private static ReportThread reportThread;

    /** 待上报的日志 */
    private static LinkedBlockingQueue<String> pendingLogs =
            new LinkedBlockingQueue<String>();

    private AtomicInteger pendingBytes = new AtomicInteger(0);

    private static OnReportListener reportListener;

    public static CloudLogger getInstance() {
        if (instance == null) {
            synchronized (CloudLogger.class) {
                if (instance == null) {
                    instance = new CloudLogger();
                }
            }
        }
        return instance;
    }

    private CloudLogger() {
        setEnabled(false);
        setRawEnabled(true);
        ensureReportThread();
    }

    @Override
    protected void printLog(String tag, String msg, LogLevel level) {
        // Checked on every call so logging resumes if the drain thread has died since
        // construction.
        ensureReportThread();
        // The threshold is 524,288 estimated bytes, i.e. 262,144 chars queued but not yet polled.
        if (pendingBytes.get() > 512 * 1024) {
            Log.e("LogUtils",
                    "LogUtils日志输出到云端由于网络不畅或者过于频繁，丢弃日志("
                            + level + " tag=" + tag + ",msg=" + msg
                            + ")");
        } else {
            String line = formatLine(tag, msg, level);
            // Counted before offering, so the drain thread's subtraction for this line always
            // comes after its addition; a 1,000-char line adds 2,000.
            pendingBytes.addAndGet(line.length() * 2);
            pendingLogs.offer(line);
        }
    }

    @Override
    protected void printRaw(String log) {
        // Bypasses the queue and byte limit; with no listener set the raw log is discarded.
        if (reportListener != null) {
            reportListener.sendImmediately(log);
        }
    }

    private static String formatLine(String tag, String msg, LogLevel level) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(DateUtils.formatCurrentCompact())
                .append(' ').append(tag).append(' ')
                .append(level.toString())
                .append(']').append(' ').append(msg).append('\n');
        return sb.toString();
    }

    private class ReportThread extends Thread {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                try {
                    // Interruption abandons only the current partial batch; the loop keeps
                    // running, so the thread never exits on its own.
                    String batch = collectBatch();
                    if (!TextUtils.isEmpty(batch)) {
                        // Without a listener the drained batch is discarded, which still frees
                        // room under the byte limit.
                        if (reportListener != null) {
                            reportListener.sendBatch(batch);
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        private String collectBatch() throws InterruptedException {
            StringBuilder buffer = new StringBuilder();
            long startTimestamp = System.currentTimeMillis();
            while (true) {
                // A 100 ms wait with nothing arriving ends the batch, so a quiet queue flushes
                // whatever has been gathered.
                String line = pendingLogs.poll(100, TimeUnit.MILLISECONDS);
                if (line != null) {
                    CloudLogger.this.pendingBytes.addAndGet(-line.length() * 2);
                    buffer.append(line);
                    // 检查缓存大小是否超过了512KB(一个汉字是2个字节)
                    if (buffer.length() * 2 >= 512 * 1024) {
                        break;
                    }
                    // 不超过512KB，检查缓存累计时间是否超过了1s
                    if (System.currentTimeMillis() - startTimestamp >= 1000) {
                        break;
                    }
                } else {
                    break;
                }
            }
            return buffer.toString();
        }
    }

    private void ensureReportThread() {
        synchronized (CloudLogger.class) {
            // Synchronizing on the class keeps two callers from starting two drain threads.
            if (reportThread == null || !reportThread.isAlive()) {
                reportThread = new ReportThread();
                reportThread.start();
            }
        }
    }

    static void setOnReportToNetListener(OnReportListener listener) {
        reportListener = listener;
    }

    /**
     * 上报日志
     */
    interface OnReportListener {

        /**
         * 立即发送完整的日志
         *
         * @param log
         */
        void sendImmediately(String log);

        /**
         * 发送一个批量
         *
         * @param batch
         */
        void sendBatch(String batch);
    }

}
