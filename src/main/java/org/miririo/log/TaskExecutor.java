/*
 * Lazily created, process-wide single-thread executor, so submitted tasks run one at a time in
 * submission order. getInstance uses double-checked locking on the volatile field.
 */
package org.miririo.log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 日志模块的后台任务线程
 */
final class TaskExecutor {

    private static volatile TaskExecutor instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    void submit(Runnable task) {
        // The returned Future is discarded, so an exception from a task stays inside it and goes
        // unreported.
        executor.submit(task);
    }
}
