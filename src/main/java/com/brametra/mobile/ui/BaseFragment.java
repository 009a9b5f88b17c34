/*
 * Turns app-wide broadcasts, including song and device notices, into overridable no-op callbacks
 * for fragments. onCreate registers the inner receiver on the host activity for ten actions under
 * the app's broadcast permission, and onDestroy unregisters it there, so the fragment must be
 * attached at both points for getActivity to return the activity. The receiver matches each action
 * exactly and calls one hook.
 */
package com.brametra.mobile.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.app.base.log.LogManager;
import com.brametra.mobile.service.ServiceActions;

public class BaseFragment extends Fragment  {
	/**
	 * The same instance is registered in onCreate and removed in onDestroy.
	 */
	private BaseBroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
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
		 filter.addAction("com.brametra.notice.song");
		 filter.addAction("com.brametra.notice.dev");
		 filter.addAction("com.brametra.friend.msg");
		 // Registration goes through the host activity's context, so the receiver lives there
		 // rather than on the fragment.
		 this.getActivity().registerReceiver(receiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.getActivity().unregisterReceiver(receiver);
	}
	
	protected void onStatusChange(String jsonData) {}
	
	protected void onDataChange(String jsonData) {}
	
	/**
	 * Only the data_type string reaches this hook; any obj extra on the broadcast is not read.
	 */
	protected void onDataRefresh(String type) {}
	
	protected void onUserStatusChange(boolean isOnline) {}
	
	protected void onBoxStatusChange(boolean isOnline) {}
	
	protected void onSongNotice(String msg) {}
	
	protected void onDevNotice(String msg) {}
	
	protected void onFriendMsg(String type) {}
	
	public class BaseBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogManager.debug("BaseFragment", "action = " + action);
			
			// Ten branches match the ten filter actions one to one, so every delivered broadcast
			// reaches exactly one hook.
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
				onDataRefresh(type);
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
			else if(action.equals("com.brametra.notice.song")) {
				// Song and device notices both carry their text under the msg extra; a missing
				// extra gives the hook null.
				String msg = intent.getStringExtra("msg");
				onSongNotice(msg);
			}
			else if(action.equals("com.brametra.notice.dev")) {
				String msg = intent.getStringExtra("msg");
				onDevNotice(msg);
			}
			else if(action.equals("com.brametra.friend.msg")) {
				String type = intent.getExtras().getString("type");
				onFriendMsg(type);
			}
		}
	}
}
