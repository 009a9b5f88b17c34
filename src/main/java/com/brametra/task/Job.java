/*
 * Unit of work a task runs, reporting success or failure.
 */
package com.brametra.task;

/**
 * 启动任务接口
 */
public interface Job {
    public ResultCode execute();
}
