/*
 * Pairs a job's result code with the task node that ran it.
 */
package com.brametra.task;

public class TaskResult{
	private ResultCode result;

	public TaskResult(ResultCode result, TaskNode task) {
		this.result = result;
		this.task = task;
	}

	public ResultCode getResult() {
		return result;
	}

	public TaskNode getTask() {
		return task;
	}

	private TaskNode task;
}
