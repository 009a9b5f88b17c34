/*
 * Receives any exception a task's job throws, so callers can react.
 */
package com.brametra.task;

/**
 * 任务异常监听
 */
public interface ExceptionListener {
    public void onException(Exception e);
}
