/*
 * Message list screen. onCreate finds the MsgListFragment by tag and initialises it, registers a
 * receiver for refresh and user-online broadcasts, clears notifications and turns off tip 2.
 * onDestroy unregisters the receiver and re-enables the tip. The fragment and a visibility flag
 * are held in static fields so that the static refreshMessages can reach the open screen from
 * elsewhere.
 */
package com.brametra.mobile.ui.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.service.AppNotification;
import com.brametra.mobile.ui.newmain.TipCenter;
import com.brametra.sdk.helper.TitleBar;
import org.app.base.log.LogManager;
import com.brametra.mobile.service.ServiceActions;

public class MsgListActivity extends FragmentActivity implements View.OnClickListener {

    private MsgRefreshReceiver refreshReceiver;
    /**
     * True from onCreate to onDestroy rather than across onResume and onPause, so refreshMessages
     * also acts while the screen is covered.
     */
    private static boolean isVisible;
    private static MsgListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TitleBar.addTitleBarWithLayout(this, "消息", R.layout.activity_msg_list);

        // The fragment must already exist under this tag once the layout is added; otherwise the
        // lookup gives null and the init call throws.
        listFragment = (MsgListFragment) getSupportFragmentManager().findFragmentByTag("fragment_content");
        listFragment.init(this, AppRuntime.getInstance());

        refreshReceiver = new MsgRefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brametra.notice.user_online");
        filter.addAction("brametra.refresh.msg");
        // Only broadcasts from senders holding ServiceActions.BROADCAST_PERMISSION are delivered.
        registerReceiver(refreshReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);

        isVisible = true;

        AppNotification.cancelAll(this);
        TipCenter.getInstance().disableTip(2);
        TipCenter.getInstance().cleanTip(2);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isVisible = false;
        unregisterReceiver(refreshReceiver);
        listFragment = null;
        TipCenter.getInstance().enableTip(2);
    }

    public static void refreshMessages() {
        if (isVisible) {
            listFragment.refreshAdapter();
        }
    }

    private class MsgRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Guards against broadcasts that arrive while the static fragment is unset, such as
            // after onDestroy.
            if (listFragment == null) {
                LogManager.warn("MsgListActivity", "onReceive() 没有初始化完成就收到刷新消息的广播action=" + action);
                return;
            }

            if (action.equals("brametra.refresh.msg")) {
                AppNotification.cancelAllDelayed(getApplicationContext());
                listFragment.refreshByBroadcast();
            } else if (action.equals("com.brametra.notice.user_online")) {
                // AppRuntime.initialized works as a one-shot flag: the first user-online broadcast
                // after it is set triggers a full reload and clears it, and later ones only
                // refresh the adapter.
                if (AppRuntime.initialized) {
                    listFragment.reloadAfterLogin();
                    AppRuntime.initialized = false;
                } else {
                    listFragment.refreshAdapter();
                }
            }
        }
    }
}
