/*
 * On each received broadcast, checks whether the cached center device of a logged-in, online user
 * is marked offline and, if it has an id, asks the server for its status on a background thread. A
 * status of 0 marks the cached device online and broadcasts com.brametra.notice.box_online.
 */
package com.brametra.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.sdk.device.CenterDevStatusBiz;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;

/**
 * TIME_TICK 广播
 * 检测主机在线状态
 * */
public class TimeTickBcReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		checkDeviceStatus();
	}

	private void checkDeviceStatus(){
		LogManager.debug("TimeTickBcReceiver", "startDeviceStatusTask() BEGIN");
		AccountInfo userInfo = UserManager.getUserInfo();
		// No user or not online means no query; the check simply waits for the next broadcast.
		if( userInfo==null || !UserManager.isOnline() )
			return;

		DeviceInfo centerDev = WiseDeviceManager.getCenterDev();
		LogManager.debug("TimeTickBcReceiver", "startDeviceStatusTask() centerDev="+centerDev);
		if( centerDev != null ) {
			boolean online = centerDev.b_online;
			LogManager.debug("TimeTickBcReceiver", "startDeviceStatusTask() online="+online+", dev_name="+centerDev.dev_name+", dev_id="+centerDev.dev_id);
			// 离线状态，并且需要查询，才去查询主机的在线状态
			if (!online && !TextUtils.isEmpty(centerDev.dev_id))
				queryCenterDevOnline(AppRuntime.getInstance(), userInfo, centerDev.dev_id);
		}
	}

	public static void queryCenterDevOnline(final AppRuntime runtime, final AccountInfo accountInfo, final String dev_id){
		new Thread(){
			public void run(){
				ThreadUtil.setBackgroundThreadPriority();
				ApiResult result = CenterDevStatusBiz.getCenterDevStatus(accountInfo, dev_id);
				if( !result.isSuccess() ){
					LogManager.error("TimeTickBcReceiver", "queryCenterDevStatus() 查询主机在线状态结果ret="+result.code);
				} else {
					// result.data is unboxed as an Integer; any status other than 0 leaves the
					// cached flag unchanged and sends nothing.
					int status = (Integer)result.data;
					if(status==0) {
						// The center device is read again here because it may have changed or been
						// cleared while the query ran.
						if( WiseDeviceManager.getCenterDev() != null )
							WiseDeviceManager.getCenterDev().b_online = true;
						Intent intent = new Intent("com.brametra.notice.box_online");
						runtime.context.sendBroadcast(intent);
					}
				}
			}
		}.start();

	}
}
