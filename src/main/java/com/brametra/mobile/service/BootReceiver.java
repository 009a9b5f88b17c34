/*
 * Makes sure TVBoxService is running whenever a broadcast arrives. If the user has agreed to let
 * the service run and ActivityManager does not list it among running services, it is started. A
 * boot-completed broadcast also resets the stored entry date day to -1 first.
 */
package com.brametra.mobile.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.AppSettings;

import org.app.base.log.LogManager;

import java.util.List;

/**
 * 接收广播，确保 TVBoxService 轮询服务在运行
 * */
public class BootReceiver extends BroadcastReceiver{
    private AppRuntime runtime = AppRuntime.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogManager.info("service.BootReceiver", "action = " + action);
        // Only the boot broadcast resets the day; every other action goes straight to the running
        // check.
        if( action.equals("android.intent.action.BOOT_COMPLETED") ) {// e)重置一些开关机状态
            AppSettings.setEntryDateDay(-1);
        }
        ensureServiceRunning(context);
    }

    public static void ensureServiceRunning(Context context) {
        // Without prior consent nothing is started, even on boot.
        if( !AppSettings.getAgreeServiceRun() ) // 已经同意才重启服务
            return;
        boolean ret = isServiceRunning(context);
        LogManager.debug("service.BootReceiver", "onReceive() 检查服务 TVBoxService 是否重复:" + ret);
        if( !ret )
            context.startService(new Intent(context, TVBoxService.class));
    }

    /** 查询服务是否启动 */
    private static boolean isServiceRunning(Context context){
        boolean isWorked = false;
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the class-name match below cannot
        // miss one because of a list limit.
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString().equals(TVBoxService.class.getName())) {
                isWorked = true;
                break;
            }
        }
        return isWorked;
    }
}
