/*
 * Runs named jobs asynchronously on a cached thread pool, with no dependency ordering between
 * them. A name stays reserved from start until its run ends, so at most one run per name is
 * active. Each run retries the job until it succeeds, then calls the optional callback.
 */
package com.brametra.task;

import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 实现不具备任务依赖关系的线程调度
 */
public class TaskRunner {
    private ExecutorService executor = Executors.newCachedThreadPool(new TaskManager.TaskThreadFactory());
    private NameSet<String> runningNames = new NameSet<String>();

    /**
     * Executes specific Job asynchronously.
     *
     * @param name Name of the runner.
     * @param job job that will be executed.
     * @param callback will be calling on job completion.
     */
    public void start(final String name, final Job job, CompletionCallback callback) {
        // If the name is already running, addName returns false, so the call is dropped silently
        // and its callback never runs.
        if (runningNames.addName(name)) {
            executor.execute(new TaskRunnable(name, job, callback));
        }
    }

    private class TaskRunnable implements Runnable {
        private String name;
        private Job job;
        private CompletionCallback callback;

        public TaskRunnable(String name, Job job, CompletionCallback callback) {
            this.name = name;
            this.job = job;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // Re-executes the job immediately after each RET_FAILED, with no delay or attempt
                // limit.
                while (job.execute() != ResultCode.RET_SUCCESS){
                    //重试
                }

                if (callback != null) {
                    callback.onComplete();
                }
            } finally {
                // Runs even if execute or the callback throws, so the name can be started again.
                runningNames.removeName(name);
            }
        }
    }

    /**
     * Synchronized TreeSet wrapper shared by the calling thread and pool threads.
     */
    private class NameSet<T> {
        private TreeSet<T> names;

        private NameSet() {
            names = new TreeSet<T>();
        }

        private synchronized boolean addName(T name) {
            return names.add(name);
        }

        private synchronized boolean removeName(T name) {
            return names.remove(name);
        }
    }

    /**
     * Runner completion callback.
     */
    public interface CompletionCallback {
        public void onComplete();
    }
}
