/*
 * Runs named jobs on a scheduled pool of four threads, each job starting only after the tasks it
 * depends on are done. addJob wraps each job in a TaskNode that receives this manager and can call
 * back through the package-private find and submit. start schedules every node whose dependencies
 * are already done. On success a node is marked done, notifies its dependents, and completion is
 * rechecked. A job that fails or throws raises its priority and is rescheduled after
 * RETRY_DELAY_MS, with no retry limit. When every required node is done, the listener fires once.
 * cancel stops the pool and suppresses further runs and the callback.
 */
package com.brametra.task;

import android.content.Context;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 有依赖关系的任务调度：
 * 任务在其前置任务都完成后执行；返回 RET_FAILED 的任务稍后重试；
 * 所有必需(required)任务完成后回调 OnFinishedListener。
 */
public class TaskManager {

    /** 失败任务的重试间隔 */
    static final long RETRY_DELAY_MS = 1000;

    public interface OnFinishedListener {
        void onFinished();
    }

    private final Context context;
    private final Map<String, TaskNode> nodes = new LinkedHashMap<>();
    /** 已提交执行（含重试中）的任务 */
    private final Set<TaskNode> submitted =
            Collections.newSetFromMap(new ConcurrentHashMap<TaskNode, Boolean>());
    /**
     * Four core threads. Because allowCoreThreadTimeOut is set in the constructor, they exit after
     * ten seconds idle.
     */
    private final ScheduledThreadPoolExecutor executor =
            new ScheduledThreadPoolExecutor(4, new TaskThreadFactory());
    private OnFinishedListener finishedListener;
    /**
     * These flags are volatile because submit, runNode and isFinished read them without taking the
     * manager's lock.
     */
    private volatile boolean started;
    private volatile boolean finished;
    private volatile boolean cancelled;

    public TaskManager(Context context) {
        this.context = context;
        // 空闲线程自动退出
        executor.setKeepAliveTime(10, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }

    public void setOnFinishedListener(OnFinishedListener listener) {
        this.finishedListener = listener;
    }

    /**
     * 注册任务；前置任务须已注册
     */
    public synchronized void addJob(String name, Job job, String[] pres, boolean required) {
        // The duplicate check runs before any node is created, so nodes never holds two entries
        // for one name.
        if (nodes.containsKey(name)) {
            throw new IllegalArgumentException("Duplicate task [" + name + "]");
        }
        // runNode calls this listener when the node succeeds, so each completed task logs its
        // snapshot at debug level.
        TaskNode node = new TaskNode(this, name, job, pres, required, new TaskInfoListener() {
            @Override
            public void onInfo(TaskInfo info) {
                LogManager.debug("TaskManager", info.toString());
            }
        }, null);
        nodes.put(name, node);
    }

    /**
     * 启动所有没有未完成前置任务的任务
     */
    public void start() {
        List<TaskNode> ready = new ArrayList<>();
        synchronized (this) {
            // A second start call returns immediately, so the initial batch is scheduled only
            // once.
            if (started) {
                return;
            }
            started = true;
            // Iterates in registration order because nodes is a LinkedHashMap. Scheduling happens
            // after the lock is released.
            for (TaskNode node : nodes.values()) {
                if (node.allDependenciesDone()) {
                    ready.add(node);
                }
            }
        }
        // With nothing ready, for example an empty manager, the completion check runs here. If no
        // node is required, the listener therefore fires at once.
        if (ready.isEmpty()) {
            checkFinished();
        }
        for (TaskNode node : ready) {
            submit(node);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * 取消：不再执行新任务与重试，不回调结束
     */
    public void cancel() {
        // The flag is set before shutdownNow, so a job that is already running sees it when it
        // returns and skips marking itself done.
        cancelled = true;
        executor.shutdownNow();
    }

    synchronized TaskNode find(String name) {
        return nodes.get(name);
    }

    void submit(final TaskNode node) {
        if (!submitted.add(node)) {
            return;
        }
        submit(node, 0);
    }

    private void submit(final TaskNode node, long delayMs) {
        if (cancelled) {
            return;
        }
        // Reads the done flag under the node's lock, the same lock runNode holds while setting it.
        synchronized (node) {
            // 依赖通知可能重复到达，已完成的任务不再执行
            if (node.isDone()) {
                return;
            }
        }
        // Scheduling after shutdownNow throws RejectedExecutionException, and the catch swallows
        // it.
        try {
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    runNode(node);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // 已取消
        }
    }

    private void runNode(TaskNode node) {
        if (cancelled || node.isDone()) {
            return;
        }
        // The start time is recorded only on the first attempt, so retries keep the original start
        // time.
        if (node.getStartTime() == 0) {
            node.setStartTime(System.currentTimeMillis());
        }
        TaskResult result;
        try {
            // A thrown exception is turned into RET_FAILED, so it is retried like an ordinary
            // failure.
            result = node.getCallable().call();
        } catch (Exception e) {
            result = new TaskResult(ResultCode.RET_FAILED, node);
        }
        if (cancelled) {
            return;
        }
        if (result.getResult() == ResultCode.RET_SUCCESS) {
            // The check and the set happen together under the node's lock. If two runs of one node
            // finish at once, only one of them notifies dependents and checks completion.
            synchronized (node) {
                if (node.isDone()) {
                    return;
                }
                node.setDone(true);
            }
            if (node.getListener() != null) {
                node.getListener().onInfo(node.toInfo());
            }
            node.notifyDependents();
            checkFinished();
        } else {
            // 失败重试
            node.incrementPriority();
            submit(node, RETRY_DELAY_MS);
        }
    }

    private void checkFinished() {
        // Nodes that are not required never block completion. The listener runs outside the lock,
        // once, on whichever thread finished the last required node.
        synchronized (this) {
            if (finished) {
                return;
            }
            for (TaskNode node : nodes.values()) {
                if (node.isRequired() && !node.isDone()) {
                    return;
                }
            }
            finished = true;
        }
        if (finishedListener != null) {
            finishedListener.onFinished();
        }
    }

    /**
     * 任务线程：后台优先级，按序号命名
     */
    public static class TaskThreadFactory implements ThreadFactory {
        /**
         * The counter is static, so thread numbers keep rising across every TaskManager in the
         * process.
         */
        private static final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "task-" + count.getAndIncrement());
            // Daemon threads do not keep the JVM alive.
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }
}
