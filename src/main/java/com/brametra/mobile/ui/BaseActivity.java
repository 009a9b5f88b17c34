/*
 * Gives screen subclasses one receiver that turns app-wide status, data, presence, friend-message
 * and home-member broadcasts into overridable callbacks. onCreate registers the inner receiver for
 * nine actions, and onDestroy unregisters it, so callbacks only arrive between those two points.
 * Each hook does nothing until a subclass overrides it.
 */
package com.brametra.mobile.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.brametra.mobile.AppRuntime;

import org.app.base.log.LogManager;
import com.brametra.mobile.service.ServiceActions;

public abstract class BaseActivity extends Activity {
	/**
	 * Kept so that onDestroy unregisters the same instance that onCreate registered.
	 */
	private BaseBroadcastReceiver receiver;
	protected Context context = null;
	protected AppRuntime runtime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogManager.debug("BaseActivity", "onCreate() ");
		super.onCreate(savedInstanceState);
		
		receiver = new BaseBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brametra.status.change");
		filter.addAction("com.brametra.data.change");
		filter.addAction("com.brametra.data.refresh");
		filter.addAction("com.brametra.notice.user_online");
		filter.addAction("com.brametra.notice.user_offline");
		filter.addAction("com.brametra.notice.box_online");
		filter.addAction("com.brametra.notice.box_offline");
		filter.addAction("com.brametra.friend.msg");
		filter.addAction("refresh_home_member");	
		// Passing the permission limits delivery to senders that hold it; the null handler runs
		// onReceive on the main thread, so hooks may touch views directly.
		this.registerReceiver(receiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
		
		// Set after registration, yet onReceive, queued on the same main thread, cannot run before
		// these assignments finish.
		context = this;
		runtime = AppRuntime.getInstance();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the single registration in onCreate; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		this.unregisterReceiver(receiver);
	}
	
	protected void onStatusChange(String jsonData) {}
	
	protected void onDataChange(String jsonData) {}
	
	/**
	 * object is whatever the sender stored under obj, so an override checks its class, guided by
	 * type, before casting.
	 */
	protected void onDataRefresh(String type, Object object) {}
	
	protected void onUserStatusChange(boolean isOnline) {}
	
	protected void onBoxStatusChange(boolean isOnline) {}
	
	protected void onFriendMsg(String type) {}
	
	protected void onHomeMemberRefresh() {}
	
	
	public class BaseBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogManager.debug("BaseActivity", "action = " + action);
			
			// Exact string matching; the chain covers all nine filtered actions and runs one hook
			// per broadcast.
			if(action.equals("com.brametra.status.change")) {
				String jsonData = intent.getStringExtra("json_str");
				onStatusChange(jsonData);
			}
			else if(action.equals("com.brametra.data.change")) {
				String jsonData = intent.getStringExtra("json_str");
				onDataChange(jsonData);
			}
			else if(action.equals("com.brametra.data.refresh")) {
				String type = intent.getStringExtra("data_type");
				Object object = intent.getExtras().get("obj");
				onDataRefresh(type, object);
			}
			else if(action.equals("com.brametra.notice.user_online")) {
				onUserStatusChange(true);
			}
			else if(action.equals("com.brametra.notice.user_offline")) {
				onUserStatusChange(false);
			}
			else if(action.equals("com.brametra.notice.box_online")) {
				onBoxStatusChange(true);
			}
			else if(action.equals("com.brametra.notice.box_offline")) {
				onBoxStatusChange(false);
			}
			else if(action.equals("com.brametra.friend.msg")) {
				String type = intent.getExtras().getString("type");
				onFriendMsg(type);
			}
			else if(action.equals("refresh_home_member")) {
				onHomeMemberRefresh();
			}
		}
	}
}
