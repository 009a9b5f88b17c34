/*
 * Two outcomes a job reports; TaskRunner retries on failure.
 */
package com.brametra.task;

/**
 * 执行任务结果码
 */
public enum ResultCode{
    RET_SUCCESS,
    RET_FAILED
}
