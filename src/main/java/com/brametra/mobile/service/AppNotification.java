/*
 * Builds, posts and removes the app's status-bar notifications through the system
 * NotificationManager. An instance is filled through its public fields and posted with show. The
 * static helpers post the share notification under a fixed id, build a launcher PendingIntent, and
 * cancel ids either at once or after five seconds on a one-shot Timer. cancelAllNotifications also
 * zeroes the two AppRuntime times that CleanNotifyTask polls, which stops its timed removals.
 */
package com.brametra.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 工具类： 统一处理与App有关的通知，添加公共的通知栏配置信息
 */
public class AppNotification {

    /**
     * Id passed to both cancel and notify in show, so posting again with the same id replaces the
     * earlier notification.
     */
    public int notifyId;
    public String title;
    public String content;
    public int smallIconId;
    public String ticker;
    public Uri soundUri;
    public boolean vibrate;
    /**
     * Only tested against zero: any non-zero value turns on the default lights, and the value
     * itself is never given to the notification.
     */
    public int color;
    public PendingIntent contentIntent;
    public Context context;

    public AppNotification(Context context) {
        this.context = context;
    }
    

    public void show() {

        // The fields are read only here, so changes made after show do not reach the posted
        // notification.
        final Notification notification = new Notification.Builder(context)
                .setSmallIcon(smallIconId)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent).build();
        //新消息提示音
        if (soundUri != null) notification.sound = soundUri;
	    
	    //设置震动提示
	    if (vibrate) notification.defaults |= Notification.DEFAULT_VIBRATE;
	    //设置新消息灯
	    if (color != 0) notification.defaults |= Notification.DEFAULT_LIGHTS;
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Service.NOTIFICATION_SERVICE);
        // Cancelling first removes any notification still shown under this id before the new one
        // is posted in its place.
        notificationMgr.cancel(notifyId);
        notificationMgr.notify(notifyId, notification);
        
        LogManager.debug("AppNotification", "notifyMsg() 显示通知栏消息=" + toString());
    }
    
    /**
     * The request code keeps PendingIntents for different tabs apart; with one shared code,
     * FLAG_UPDATE_CURRENT would give every existing one the last tab value.
     */
    public static PendingIntent buildLaunchIntent(Context context, String tab, int uniqueRequestCode) {
    	/**
    	 * 点击通知栏后的intent 回调的activity class名称
    	 */
        ComponentName cn = new ComponentName(AppConfig.package_name, AppConfig.MAIN_ACTIVITY_CLASS_NAME);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
        // finishes the activities above the main activity if it is already running.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
        intent.putExtra("tab", tab);
        return PendingIntent.getActivity(context, uniqueRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Title, text and ticker are built from userName and productName, with the app's own raw
     * sound, vibration and lights.
     */
    public static void sendSysMsgNotification(Context context, String userName, String productName) {
        LogManager.debug("AppNotification", "sendSysMsgNotification() begin , name = " + userName + ", title = " + productName);
        
 		final NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Service.NOTIFICATION_SERVICE);
 		
		final String resPackageName = context.getPackageName();
		final ComponentName cn = new ComponentName(AppConfig.package_name, AppConfig.MAIN_ACTIVITY_CLASS_NAME);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab", "0");
        
        // Request code 0 and no flags, so if a matching PendingIntent already exists it is
        // returned unchanged.
        PendingIntent pt = PendingIntent.getActivity(context, 0, intent, 0);
        
        Notification notification = new Notification.Builder(context).setContentTitle("新消息").setContentText(userName + " 给您分享了 " + productName)
                .setContentIntent(pt).build();
        notification.icon = R.drawable.notify_icon;
        notification.tickerText = userName + "给您分享了  " +  productName + " !";
        // The sound is addressed as a raw resource of this package, built from
        // context.getPackageName() and the resource id.
        notification.sound = Uri.parse("android.resource://"+ resPackageName + "/" + R.raw.sysmsg_notification);
        notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // Fixed id, so a newer share replaces the older one instead of stacking;
        // cancelAllNotifications clears this same id.
        final int id = 120;
        notificationMgr.notify(id, notification);
    }

    public static void cancelNotification(Context context, int notiId) {
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Service.NOTIFICATION_SERVICE);
        notificationMgr.cancel(notiId);
    }

    public static void cancelNotificationDelayed(final Context context, final int notiId) {
        // A new Timer per call; the task cancels it on its single run so the timer thread ends
        // after the five-second delay.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                ThreadUtil.setBackgroundThreadPriority();
                AppNotification.cancelNotification(context, notiId);
            }
        }, 5000);
    }
    
    public static void cancelAll(Context context) {
        //各种通知栏都要删除
        cancelAllNotifications(context);
        //提示框通知栏也要删除
        cancelPromptNotification(context);
    }
    
    public static void cancelAllDelayed(Context context) {
        // The task keeps only the application context, so no activity is held alive during the
        // five-second wait.
        final Context appContext = context.getApplicationContext();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                ThreadUtil.setBackgroundThreadPriority();
                AppNotification.cancelAllNotifications(appContext);
                //提示框通知栏也要删除
                cancelPromptNotification(appContext);
            }
        }, 5000);
    } 

    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Service.NOTIFICATION_SERVICE);
        notificationMgr.cancel(120);
        notificationMgr.cancel(123);
        notificationMgr.cancel(127);
        // Zeroing both times stops CleanNotifyTask from acting on them, since it only checks
        // values above zero.
        AppRuntime.startTime = 0;
        AppRuntime.lastSyncTime = 0;
    }

    public static void cancelPromptNotification(Context context) {
        cancelNotification(context, 126);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("id=");
        sb.append(notifyId);
        sb.append(", titile=");
        sb.append(title);
        sb.append(", content=");
        sb.append(content);
        sb.append(", small_icon_id=");
        sb.append(smallIconId);
        sb.append(", ticker=");
        sb.append(ticker);
        sb.append(", sound_uri=");
        sb.append(soundUri);
        sb.append(", is_vibrate=");
        sb.append(vibrate);
        sb.append(", color=");
        sb.append(color);
        sb.append("]");
        return sb.toString();
    }
}
