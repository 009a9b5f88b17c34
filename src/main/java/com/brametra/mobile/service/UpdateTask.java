/*
 * Checks periodically whether a newer app version exists. start cancels any earlier schedule, then
 * schedules a VersionCheckTask every 72,000,000 ms, with the first run one interval after start.
 * Each run starts a HandlerThread and hands a Handler on its looper to
 * ServerVersionBiz.checkAppVersion. It then blocks the Timer thread until the handler quits the
 * looper on message 0 (result passed to VersionChecker) or message 3 (check failed). stop cancels
 * the task, which also quits a looper still waiting, and drops the Timer.
 */
package com.brametra.mobile.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.Message;

import com.brametra.mobile.biz2.ServerVersionBiz;
import com.brametra.mobile.model.UpgradeInfo;
import com.brametra.mobile.ui.newmain.version.VersionChecker;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时检查应用版本更新
 */
public class UpdateTask {
    private Timer timer;
    /**
     * 72,000,000 / 60,000 = 1200 minutes, i.e. 20 hours, used both as the first delay and as the
     * period.
     */
    private final int intervalMs = 72000000; //1200分钟
    private Context context;
    private VersionCheckTask versionTask;

    public UpdateTask(Context context) {
        this.context = context;
    }

    public void start() {
        // Stopping first leaves only one timer running when start is called repeatedly.
        stop();

        versionTask = new VersionCheckTask(context);
        timer = new Timer();
        timer.schedule(versionTask, intervalMs, intervalMs);
        LogManager.debug("UpdateTask", "start() ---> 启动定时版本检查任务，任务时间间隔为=" + intervalMs / 60000 + "分钟.");
    }

    public void stop() {
        if (timer != null) {
            if (versionTask != null) {
                // The task is cancelled first because its cancel() also quits the HandlerThread,
                // which releases a run blocked in join().
                versionTask.cancel();
                versionTask = null;
            }
            timer.cancel();
            // purge removes the cancelled task from the timer's queue before the reference is
            // dropped.
            timer.purge();
            timer = null;
        }
        LogManager.debug("UpdateTask", "start() ---> 停止定时版本检查任务.");
    }

    private class VersionCheckTask extends TimerTask {
        private Context context;
        /**
         * Volatile because the Timer thread writes it while cancel() may read it from another
         * thread.
         */
        private volatile HandlerThread looperThread;

        public VersionCheckTask(Context context) {
            this.context = context;
        }

        @Override
        public boolean cancel() {
            HandlerThread t = looperThread;
            if (t != null) {
                t.quit();
            }
            return super.cancel();
        }

        @Override
        public void run() {
            ThreadUtil.setBackgroundThreadPriority();
            // The Handler runs on a HandlerThread's Looper to receive the version result.
            // This Timer thread waits until that looper quits, and later runs of this
            // Timer wait behind it.
            HandlerThread thread = new HandlerThread("UpdateTask", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            looperThread = thread;
            final Looper mLooper = thread.getLooper();
            Handler mHandler = new Handler(mLooper) {

                @Override
                public void handleMessage(Message msg) {
                    // Other what values are ignored, so the looper keeps running and join() keeps
                    // waiting until the task is cancelled.
                    switch (msg.what) {
                        case 0:
                            final UpgradeInfo info = (UpgradeInfo) msg.obj;
                            // The result is passed with mode 1; the looper is quit only after
                            // handling, so join() returns after VersionChecker has run.
                            VersionChecker.handleVersionResult(context, info, 1);
                            LogManager.debug("UpdateTask", "handleMessage() ---> 检查版本返回结果=" + info.upd_flag);
                            mLooper.quit();
                            break;
                        case 3:
                            LogManager.error("UpdateTask", "handleMessage() 版本更新检查异常，使用旧的查询方式。");
                            mLooper.quit();
                            break;
                    }
                }

            };
            ServerVersionBiz.checkAppVersion(mHandler);
            try {
                // Returns once the looper quits; if the Timer thread is interrupted instead, the
                // looper is quit so the HandlerThread still ends.
                thread.join();
            } catch (InterruptedException e) {
                thread.quit();
            }
            LogManager.debug("UpdateTask", "run() ---> 执行定时版本检查…… ");
        }

    }

}
