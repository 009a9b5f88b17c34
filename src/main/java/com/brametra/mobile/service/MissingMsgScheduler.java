/*
 * Polls for missed messages by running MissingMsgTask on a java.util.Timer. startTask cancels any
 * running timer, creates a new one, and schedules the first run after initialDelaySec seconds with
 * repeats every intervalSeconds. stopTask only cancels.
 */
package com.brametra.mobile.service;

import android.content.Context;

import org.app.base.log.LogManager;

import java.util.Timer;

/**
 * 定时查询遗漏消息：
 * 1、startTask()
 * 和
 * 2、stopTask()
 */
public class MissingMsgScheduler {
	
	private final String taskTag = "LoadMissingMsgTask";
	private Context context;
	
	/** 任务的时间间隔（单位秒) */
	private int intervalSeconds = 300;
	
	/** 任务首次执行的延迟时间（单位秒) */
	private final int initialDelaySec = 300;
	
	// ----------------------------------------------
	
	/** 定时处理的任务(各实例共用一个, 每次登录成功重新开始) */
	private static Timer timer;
	
	// ----------------------------------------------
	
	public MissingMsgScheduler(Context context) {
		this.context = context;
	}
	
	// ----------------------------------------------
	
	public void startTask() {
		// The timer is static, so a start from any instance first cancels the timer an earlier
		// start left running.
		stopTask();
		timer = new Timer();
		
		long interval = this.intervalSeconds * 1000;
		MissingMsgTask task = new MissingMsgTask(this.context, taskTag);
		timer.schedule(task, initialDelaySec * 1000L, interval);
	}
	
	public void stopTask() {
		if(timer != null) {
			timer.cancel();
			LogManager.debug("MsgTask", "cancel() 取消定时查询遗漏消息任务！");
		}
	}
	
}
