/*
 * Callback handed a TaskInfo snapshot of a task's state and timing.
 */
package com.brametra.task;

/**
 * 启动任务监听
 */
public interface TaskInfoListener {
    public void onInfo(TaskInfo info);
}
