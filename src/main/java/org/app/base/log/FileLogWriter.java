/*
 * Buffers formatted log lines in a queue and appends them in batches to a file from one background
 * thread, while raw text goes straight to a crash file on the caller's thread. printLog formats
 * and enqueues each line, counting two bytes per char in bufferedBytes. The WriterThread drains
 * the queue into batches, subtracting the same amount, and appendToErrorFile writes each batch to
 * the file that subclasses supply through getErrorFile. ensureWriterRunning runs in the
 * constructor and on every printLog, so a dead writer thread is replaced.
 */
package org.app.base.log;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import org.app.date.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

abstract class FileLogWriter extends BaseLogger {

    // 缓存区大小为512K
    private static final int MAX_CACHE_SIZE = 512 * 1024;
    /**
     * Time cap in ms for gathering one batch, checked each time a line arrives.
     */
    private static final int ONE_NODE_PROCESS_TIME = 1000;
    private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    /**
     * Estimated bytes of lines queued but not yet taken by the writer, shared between caller
     * threads and the writer thread.
     */
    private AtomicInteger bufferedBytes = new AtomicInteger(0);
    private WriterThread worker;
    private Context context;

    protected FileLogWriter(Context context) {
        this.context = context;
        setEnabled(true);
        setRawEnabled(true);
        ensureWriterRunning();
    }

    @Override
    protected void printLog(String tag, String msg, LogLevel level) {
        ensureWriterRunning();
        // Once the estimate passes 512K the line is dropped and only reported to logcat, which
        // keeps the unbounded queue from growing while the writer lags.
        if (bufferedBytes.get() > MAX_CACHE_SIZE) {
            Log.e("ILog", "日志输出到本地过于频繁，丢弃日志("
                    + level
                    + " tag=" + tag
                    + ",msg=" + msg
                    + ")");
            return;
        }
        String text = formatLine(tag, msg, level);
        // Added before offer, so the writer's subtraction on poll cannot run first and push the
        // count below zero; a 100-char line adds 200.
        bufferedBytes.addAndGet(text.length() * 2);
        queue.offer(text);
    }

    @Override
    protected void printRaw(String text) {
        // Written synchronously on the caller's thread instead of being queued, so the text is on
        // disk when the call returns.
        appendToCrashFile(text);
    }

    private void appendToCrashFile(String text) {
        FileOutputStream fos = null;
        try {
            // Opened in append mode; getCrashFile may also delete old crash files each time it is
            // called.
            fos = new FileOutputStream(getCrashFile(context), true);
            fos.write(text.getBytes("utf-8"));
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void appendToErrorFile(String text) {
        FileOutputStream fos = null;
        try {
            String sysInfo = "";
            File errorFile = getErrorFile(context);
            // The system info header is added only when this write creates the file, so each error
            // file starts with it once.
            if (!errorFile.exists()) {
                sysInfo = LogFiles.buildSystemInfo(context);
            }

            fos = new FileOutputStream(errorFile, true);
            fos.write(prependHeader(text, sysInfo).getBytes("utf-8"));
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected abstract File getErrorFile(Context context);

    protected File getCrashFile(Context context) {
        return LogFiles.getCrashFile(context);
    }

    /**
     * Synchronized so two threads that find the writer dead cannot both start a replacement.
     */
    private synchronized void ensureWriterRunning() {
        if (worker == null || !worker.isAlive()) {
            worker = new WriterThread();
            worker.start();
        }
    }

    /**
     * Produces "[<time> <tag> <level>] <msg>" plus a newline; the time text comes from
     * DateUtils.formatCurrentCompact.
     */
    private static String formatLine(String tag, String msg, LogLevel level) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(DateUtils.formatCurrentCompact()).append(' ').append(tag).append(' ');
        sb.append(level.toString()).append(']').append(' ');
        sb.append(msg).append('\n');
        return sb.toString();
    }

    private String prependHeader(String text, String header) {
        return header + text;
    }

    // 后台线程，批量写入错误日志文件
    private class WriterThread extends Thread {

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // Loops for the life of the thread; an interrupt only ends the current pollBatch call,
            // and polling then resumes.
            while (true) {
                try {
                    String batch = pollBatch();
                    if (!TextUtils.isEmpty(batch)) {
                        appendToErrorFile(batch);
                    }
                } catch (InterruptedException e) {
                    // 被中断后继续轮询
                }
            }
        }

        /**
         * 获取一批日志
         */
        private String pollBatch() throws InterruptedException {
            // A batch ends when the queue stays empty for 100 ms, when its chars times two reach
            // 512K, or when a line arrives 1000 ms or more after the batch began. E.g. lines
            // arriving every 50 ms keep one batch open until the first line taken at or after 1000
            // ms.
            long start = System.currentTimeMillis();
            StringBuilder batch = new StringBuilder();
            String text;
            while (true) {
                text = queue.poll(100, TimeUnit.MILLISECONDS);
                if (text != null) {
                    bufferedBytes.addAndGet(-text.length() * 2);
                    batch.append(text);
                    if (batch.length() * 2 >= MAX_CACHE_SIZE
                            || System.currentTimeMillis() - start >= ONE_NODE_PROCESS_TIME) {
                        break;
                    }
                } else {
                    break;
                }
            }
            // An empty string comes back when the first poll times out, and run() skips writing
            // it.
            text = batch.toString();
            return text;
        }
    }
}
