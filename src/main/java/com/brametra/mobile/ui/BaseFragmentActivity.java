/*
 * Gives FragmentActivity subclasses a broadcast-to-callback bridge for seven actions: status, data
 * change and refresh, and user and box presence. onCreate registers the inner receiver under the
 * app's broadcast permission and onDestroy unregisters it, bounding when hooks can fire. Friend
 * messages, home-member refreshes and song or device notices are not in the filter, so those
 * broadcasts never reach these hooks.
 */
package com.brametra.mobile.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.app.base.log.LogManager;
import com.brametra.mobile.service.ServiceActions;

public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Held so onDestroy can unregister the same receiver that onCreate registered.
	 */
	private BaseBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
        this.registerReceiver(receiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(receiver);
    }
    
    /**
     * Receives the scene_id extra, not json_str as the other base classes do for this action.
     */
    protected void onStatusChange(String sceneId) {}
    
    protected void onDataChange(String jsonData) {}
    
    protected void onDataRefresh(String type) {}
    
    protected void onUserStatusChange(boolean isOnline) {}
    
    protected void onBoxStatusChange(boolean isOnline) {}
    
    public class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogManager.debug("BaseFragmentActivity", "action = " + action);

            // Status broadcasts are read here as a scene id; a sender that fills only json_str
            // makes getStringExtra return null.
            if(action.equals("com.brametra.status.change")) {
                String sceneId = intent.getStringExtra("scene_id");
                onStatusChange(sceneId);
            }
            else if(action.equals("com.brametra.data.change")) {
                String jsonData = intent.getStringExtra("json_str");
                onDataChange(jsonData);
            }
            else if(action.equals("com.brametra.data.refresh")) {
                // Only the type string is forwarded; any obj extra is ignored.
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
        } 
    }
}
