/*
 * Runs per-task countdowns on the main thread and sends each tick to the callbacks registered
 * under that task id by tag. start creates one CountdownTimer per task id, guarded by
 * registeredTags. The timer posts messages to a main-looper Handler once a second and looks up the
 * task's CallbackList on every tick, so callbacks registered or removed mid-countdown take effect
 * at the next tick. Besides a remaining-millis value, onTick receives -1001 when a countdown
 * starts and -1002 when it ends.
 */
package com.brametra.mobile.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class CountdownMgr {

    public static interface CountdownCallback{
        void onTick(long remained);
    }

    /**
     * Task ids, stored as strings, with a countdown in progress; CountdownTimer.stop removes an id
     * so that task can be started again.
     */
    private static List<String> registeredTags = new ArrayList<String>();
    private static SparseArray<CallbackList> callbacksByTask = new SparseArray<CallbackList>();

    /**
     * Registering before start is what lets a callback receive the -1001 start tick.
     */
    public static void register(int taskId, String tag, CountdownCallback callback) {
        CallbackList callbackList = callbacksByTask.get(taskId);
        if (callbackList == null) {
            callbackList = new CallbackList();
            callbacksByTask.put(taskId, callbackList);
        }
        callbackList.addCallback(tag, callback);
        LogManager.debug("CountdownMgr", "CountdownMgr.register：taskId=" + taskId + "   callbackTag=" + tag + "callbackSize=" + callbackList.callbacks.size());
    }

    public static void unregister(int taskId, String tag) {
        CallbackList callbackList = callbacksByTask.get(taskId);
        if (callbackList != null) {
            callbackList.removeCallback(tag);
            LogManager.debug("CountdownMgr","CountdownMgr.unRegister="+taskId+"callbackTag="+tag);
        }
    }

    /**
     * The second argument is used as a duration in milliseconds counted from now, not read as a
     * clock time; a call for a task id already listed is ignored.
     */
    public static void start(int taskId, long endTimeMillis) {
        if (!registeredTags.contains(String.valueOf(taskId))) {
            registeredTags.add(String.valueOf(taskId));
            new CountdownTimer(taskId, endTimeMillis, 1000).start();//1s
            LogManager.debug("CountdownMgr","CountdownMgr.start="+taskId);
        }
    }

    private static class CallbackList {

        private List<CountdownCallback> callbacks = new ArrayList<CountdownCallback>();
        private List<String> tags = new ArrayList<String>();

        /**
         * Tags and callbacks are kept in parallel lists with matching indexes; a tag already
         * present has its old callback removed, so it moves to the end with the new one.
         */
        public synchronized void addCallback(String tag, CountdownCallback callback) {
            int idx = tags.indexOf(tag);
            if(idx != -1) {
                callbacks.remove(idx);
                tags.remove(tag);
            }
            tags.add(tag);
            callbacks.add(callback);
        }

        public synchronized void removeCallback(String tag) {
            int idx = tags.indexOf(tag);
            if(idx != -1) {
                callbacks.remove(idx);
                tags.remove(tag);
            }
        }

        public synchronized void dispatchTick(long remained) {
            for (CountdownCallback callback : callbacks) {
                callback.onTick(remained);
            }
        }
    }

    private static class CountdownTimer {
        private final long durationMillis;
        private final long periodMillis;
        private long endTime;
        private boolean running = false;
        private TickHandler handler;
        private int taskId;

        public CountdownTimer(int taskId , long durationMillis, long periodMillis) {
            this.taskId = taskId;
            this.durationMillis = durationMillis;
            this.periodMillis = periodMillis;
            initHandler();
        }

        private void initHandler(){
            handler = new TickHandler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // elapsedRealtime counts from boot and is not changed by wall-clock
                    // adjustments, so the remaining time is unaffected by them.
                    final long remained = endTime - SystemClock.elapsedRealtime();

                    if (remained <= 0) {
                        // -1002：倒计时结束
                        dispatchTick(-1002L);
                        stop();
                    } else {
                        final long start = SystemClock.elapsedRealtime();
                        dispatchTick(remained);
                        // take extra time to adjust
                        long delay = start + periodMillis - SystemClock.elapsedRealtime();
                        while (delay < 0) {
                            delay += periodMillis;
                        }
                        sendMessageDelayed(obtainMessage(1), delay);
                    }
                }
            };
        }

        public void start() {
            if (!running) {
                running = true;

                // A non-positive duration sends only the -1002 end tick and posts no handler
                // message.
                if (durationMillis <= 0) {
                    dispatchTick(-1002L);
                } else {//获取到endTime 后立即调用一次状态分发，并且扔消息到handler,  定时器运行中...
                    endTime = SystemClock.elapsedRealtime() + durationMillis;
                    // -1001：倒计时开始
                    dispatchTick(-1001L);
                    handler.sendEmptyMessage(1);
                }
            }
        }

        private void stop(){
            running = false;
            handler.removeMessages(1);
            registeredTags.remove(String.valueOf(this.taskId));
        }

        private void dispatchTick(long remained) {
            CallbackList callbackList = callbacksByTask.get(taskId);
            if (callbackList != null) {
                callbackList.dispatchTick(remained);
            }
        }

    }

    private static class TickHandler extends Handler {

        public TickHandler(Looper mainLooper) {
            super(mainLooper);
        }
    }
}
