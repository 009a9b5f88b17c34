/*
 * Immutable snapshot of one task's name, completion flag, priority, start time and duration.
 * toString renders all five fields on one line for logging.
 */
package com.brametra.task;

/**
 * 任务执行信息快照
 */
public class TaskInfo {
    public final String name;
    public final boolean done;
    public final int priority;
    public final long startTime;
    /** 任务完成耗时，未完成为 -1 */
    public final long duration;

    public TaskInfo(String name, boolean done, int priority, long startTime, long duration) {
        this.name = name;
        this.done = done;
        this.priority = priority;
        this.startTime = startTime;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "TaskInfo[" + name + ", done=" + done + ", priority=" + priority
                + ", start=" + startTime + ", duration=" + duration + "]";
    }
}
