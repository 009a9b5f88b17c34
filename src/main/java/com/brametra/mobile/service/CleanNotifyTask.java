/*
 * Runs a background Timer that, every ten seconds, clears notification 123 once three minutes have
 * passed since AppRuntime.startTime and notification 127 once an hour has passed since
 * AppRuntime.lastSyncTime. Each time is reset to 0 after its clear, and a zero time is skipped, so
 * each clear happens once for every time that is set.
 */
package com.brametra.mobile.service;

import android.content.Context;

import com.brametra.mobile.AppRuntime;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.date.DateUtils;
import org.app.base.log.LogManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时清理通知栏消息的任务
 */
public class CleanNotifyTask {
	
	private Context context;
	/** 各实例共用一个定时器, 每次登录成功重新开始 */
	private static Timer timer;
    private final String tag = "CleanNotifyTask";
    
	public CleanNotifyTask(Context context) {
		this.context = context;
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so the old one is stopped and a new one made;
	 * the first run comes after 10 s, then every 10 s.
	 */
	public void start() {
        stop();
        timer = new Timer();
        timer.schedule(new CleanOvertimeNotifyTask("CleanOvertimeNotify"), 10000, 10000);
    }

    public void stop() {
        if (timer != null) {
            LogManager.debug(tag, "cancel() 取消定时清理通知栏消息任务");
            timer.cancel();
        }
    }
    
    private class CleanOvertimeNotifyTask extends TimerTask {

        public String taskName = "";

        public CleanOvertimeNotifyTask(String taskName) {
            this.taskName = taskName;
        }

        @Override
        public void run() {
        	ThreadUtil.setBackgroundThreadPriority();

            long startTime = 0;
            long lastSyncTime = 0;

            //开始时间超过3分钟后清除对应的通知
            int count = 0;
            long now = 0;
            if (AppRuntime.startTime > 0) {
                now = DateUtils.currentTimeTruncatedMillis();
                startTime = AppRuntime.startTime;
                // Example: startTime 1,000,000 and now 1,190,000 give 190,000 ms, which is over
                // 180,000, so id 123 is cancelled.
                if (now - startTime > 180000) {
                	AppNotification.cancelNotification(context, 123);
                    AppRuntime.startTime = 0;
                    count++;
                }
            }

            //上次同步时间超过1小时后清除对应的通知
            if (AppRuntime.lastSyncTime > 0) {
            	// The clock is read at most once per run and shared by both checks.
            	now = (now == 0 ? DateUtils.currentTimeTruncatedMillis() : now);
            	lastSyncTime = AppRuntime.lastSyncTime;
                if (now - lastSyncTime > 3600000) {
                	AppNotification.cancelNotification(context, 127);
                	AppRuntime.lastSyncTime = 0;
                    count++;
                }
            }

            //只有清除的通知大于0，才打印日志
            if (count > 0) {
            	LogManager.debug(tag, "CleanOvertimeNotifyTask.run ---> 启动删除过期的通知栏消息……" + taskName + ", 清除数量="+count);
            }
        }
    }
}
