/*
 * Downloads an APK from a URL passed in the start intent and opens the system installer when it
 * finishes. handleIntent builds a custom progress notification with a stop button, registers the
 * stop receiver, moves the service to the foreground, picks the target file and starts a
 * FileDownloader. The listener then updates that same notification on each progress callback and
 * ends the service through install, an error notification or stopSelf. appName, appIcon,
 * notification and downloader are fields because the listener and receiver read them after
 * handleIntent returns.
 */
package com.brametra.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.api.AppConfig;

import org.app.core.net.http.FileDownloader;

import java.io.File;
import java.util.Calendar;

/**
 * 下载服务
 * */
public class DownService extends Service {
	private Context appContext;// 应用的上下文
	private DownStopReceiver stopReceiver;// 停止下载广播接收器
	private FileDownloader downloader;// 文件下载器
	private String url;
	private String appName;
	private int appIcon;
	private Notification notification;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 获取appContext
		appContext = getApplicationContext();
	}

	@Override
	public void onDestroy() {
		// Unregistering throws when no receiver was registered, for example when the first intent
		// was rejected before registration, so the failure is ignored.
		try {
			appContext.unregisterReceiver(stopReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With the default super result a restarted service can receive a null intent, which
		// handleIntent treats as a stop.
		handleIntent(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 处理Intent
	 * */
	public void handleIntent(Intent intent) {
		if (intent == null) {
			stopSelf();// 停止服务
			return;
		}
		// 获得下载地址
		if (downloader != null) {
			return;// 已有下载进行中，忽略本次请求
		}
		url = intent.getStringExtra("DOWN_APP_URL");
		if (TextUtils.isEmpty(url)) {
			stopSelf();// 停止服务
			return;
		}
		// 获得下载标题
		appName = intent.getStringExtra("DOWN_APP_NAME");
		// 获得下载图标
		appIcon = intent.getIntExtra("DOWN_APP_ICON", 0);
		// 设定通知
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.custom_notification);// 定制通知标题视图
		// A positive icon id from the intent is used for both the ticker and the view; 0, the
		// default when the extra is missing, falls back to the launcher icon.
		if (appIcon > 0) {
			notification = new Notification(appIcon, "下载" + appName + "应用",
					System.currentTimeMillis());
			contentView.setImageViewResource(org.miririo.util.R.id.icon, appIcon);
		} else {
			notification = new Notification(R.drawable.ic_launcher, "下载"
					+ appName + "应用", System.currentTimeMillis());
			contentView.setImageViewResource(org.miririo.util.R.id.icon, R.drawable.ic_launcher);
		}
		contentView.setTextViewText(org.miririo.util.R.id.title, appName + "下载");
		contentView.setTextViewText(org.miririo.util.R.id.text, "正在下载应用,请稍候...");
		Calendar c = Calendar.getInstance();
		int h = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);
		// Pads to two digits by hand, e.g. 9:05 becomes 09:05.
		String hh = h < 10 ? "0" + h : "" + h;
		String mm = m < 10 ? "0" + m : "" + m;

		contentView.setTextViewText(R.id.time_text, hh + ":" + mm);
		// 点击停止下载，接受广播
		if (stopReceiver == null) {
			// Registered once per service instance; the broadcast permission means only senders
			// holding it can deliver the stop action that the notification button fires.
			stopReceiver = new DownStopReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.brametra.mobile.down_app.stop");
			appContext.registerReceiver(stopReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
		}
		// 向视图组件中添加点击事件
		contentView.setOnClickPendingIntent(R.id.icon_stop, PendingIntent
				.getBroadcast(this, 0, new Intent("com.brametra.mobile.down_app.stop"), 0));
		// 应用通知
		notification.contentView = contentView;
		// 设置服务为前台优先级
		startForeground(128, notification);

		// A null path, when external storage is not mounted, ends in an error notification instead
		// of a download.
		String path = getDownloadPath();
		if(TextUtils.isEmpty(path)){
			// 无文件路径，显示错误通知
			showErrorNotification("没有SD卡");
		}else{
			// 启动下载进程
			downloader = new FileDownloader(url, path);
			downloader.setListener(new DownProgressListener());
			downloader.start();
		}
	}
	/**
	 * 获得下载路径
	 * */
	public String getDownloadPath(){
		// Returns <storage>/Android/data/<package>/cache/app/down_app.apk; an existing file of
		// that name is deleted first so each download starts from an empty file.
		String sdCardPath = getExternalStoragePath();
		if (TextUtils.isEmpty(sdCardPath)) {
			return null;
		}
		// 拼凑path： /Android/data/<包名>/cache/app
		File file = new File(sdCardPath + "/Android/data/"
				+ AppConfig.package_name + "/cache/app");
		if (!file.exists())
			file.mkdirs();// 创建目录
		String fileName = "down_app.apk";
		// 设定存放文件名
		File apkFile = new File(file, fileName);
		if (apkFile.exists()) {
			// 文件已经存在，删除
			apkFile.delete();
		}
		return apkFile.getAbsolutePath();
	}

	private String getExternalStoragePath(){
		String externalStorageState = Environment.getExternalStorageState();
		// 判断sd是否存在
		if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
			File externalStorageDirectory = Environment
					.getExternalStorageDirectory();
			return externalStorageDirectory.getAbsolutePath();
		}
		return null;
	}

	/** 下载进度监听器 */
	private class DownProgressListener implements FileDownloader.DownloadListener {
		@Override
		public void onProgress(int currentSize, int totalSize) {
			// Multiplying by 100L keeps the product in long range: 30,000,000 of 60,000,000 bytes
			// gives 3,000,000,000 / 60,000,000 = 50, while int math would overflow.
			int percent = (int) ((currentSize * 100L) / totalSize);
			notification.contentView.setTextViewText(org.miririo.util.R.id.text, "正在下载" + appName
					+ "应用,请稍候...  " + percent + "%");
			notification.contentView.setProgressBar(R.id.pb, 100, percent,
					false);
			// Calling startForeground again with the same id 128 reposts the notification so the
			// changed view is shown.
			startForeground(128, notification);
		}

		@Override
		public void onCancelled() {
			stopSelf();
		}

		@Override
		public void onError(String error){
			// 下载错误，显示错误通知
			showErrorNotification(error);
		}

		@Override
		public void onComplete(String path) {
			// 安装应用
			File source = new File(path);
			installApk(source);
		}
	}

	/**
	 * 下载停止接收器
	 * */
	private class DownStopReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			downloader.cancel();
		}
	}

	/**
	 * 安装Apk
	 * */
	private void installApk(File source) {
		Intent i = new Intent();
		// NEW_TASK is needed because the activity is started from a service context, not an
		// activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(source),
				"application/vnd.android.package-archive");
		startActivity(i);
		stopSelf();
	}

	/**
	 * 下载出错，显示错误通知
	 * 
	 * @param error
	 *            错误消息
	 * */
	private void showErrorNotification(String error) {
		// true removes the progress notification, so only the error notification with id 122 stays
		// visible.
		stopForeground(true);// 停止前台服务
		@SuppressWarnings("deprecation")
		Notification.Builder mBuilder = new Notification.Builder(getApplicationContext())
				.setSmallIcon(appIcon > 0 ? appIcon : R.drawable.ic_launcher)
				.setContentTitle("下载" + appName + "应用").setContentText(error);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		notificationManager.notify(122, mBuilder.build());
		stopSelf();
	}

}
