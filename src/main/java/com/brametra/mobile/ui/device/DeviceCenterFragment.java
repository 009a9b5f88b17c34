/*
 * Shows the device list in a pull-to-refresh recycler view and keeps it current from three
 * sources: app broadcasts, a pull-down refresh and a 30-second timer. The inflated layout lives in
 * a soft cache and the adapter is a field, so both outlast view recreation; onCreateView binds
 * them and onDestroyView releases them. A pull-down runs a shared TaskManager batch of device,
 * relation and binding jobs, then syncs remote-control status and refreshes the adapter on the
 * main thread. The timer deletes overtime share messages or refreshes the list. Callbacks that can
 * arrive after onDestroyView check the attached flag before they touch any view.
 */
package com.brametra.mobile.ui.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.biz.HealthDeviceBindBiz;
import com.brametra.mobile.biz.RelationTimeBiz;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.service.ServiceActions;
import com.brametra.mobile.ui.msg.MsgBiz;
import com.brametra.mobile.ui.newmain.MainActivity;
import com.brametra.database.DBManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.ShareMsg;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.ui.AsyncRecyclerView;
import com.brametra.sdk.ui.PullToRefreshLayout;
import com.brametra.sdk.util.SoftLazy;
import com.brametra.task.Job;
import com.brametra.task.ResultCode;
import com.brametra.task.TaskManager;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceCenterFragment extends Fragment {

    /**
     * Bound to the main looper; the TaskManager finish callback and the Timer thread post their
     * adapter and layout updates through it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built once per fragment object in onCreateView; the anonymous SoftLazy subclass supplies
     * create, which inflates the layout, and restore, which detaches the view from its previous
     * parent.
     */
    private SoftLazy<View> viewCache;

    private DeviceCenterAdapter deviceAdapter = new DeviceCenterAdapter();
    /**
     * Static, so a showLoadingView or hideLoadingView call made while no view exists is remembered
     * and applied by the next onCreateView.
     */
    private static boolean loadingVisible = false;
    private View emptyView;
    private DeviceCenterReceiver actionReceiver = new DeviceCenterReceiver();
    /**
     * Volatile because runnables posted from other threads read it; it is true only between
     * bindViews and releaseViews.
     */
    private volatile boolean attached;
    private PullToRefreshLayout refreshLayout;
    private AsyncRecyclerView recyclerView;
    /**
     * A new Timer is made on every onCreateView and cancelled in onDestroyView.
     */
    private Timer timer;


    /**
     * Each construction overwrites the static instance, so the static show/hide methods act on the
     * most recently constructed fragment.
     */
    public DeviceCenterFragment() {
        instance = this;
    }

    private static DeviceCenterFragment instance;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (viewCache == null) {
            // Inflating with the application context keeps the cached view from holding a
            // reference to the activity.
            final Context appContext = inflater.getContext().getApplicationContext();
            viewCache = new SoftLazy() {
                @Override
                public void restore(Object target) {
                    // detachFromParent does nothing when the view has no parent, and otherwise
                    // removes it so the view can be added to a new container.
                    View view = (View) target;
                    detachFromParent(view);
                }

                @Override
                public Object create() {
                    return inflateView();
                }

                public View inflateView() {
                    return View.inflate(appContext, R.layout.fragment_device_center, null);
                }

                public void detachFromParent(View view) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) {
                        parent.removeView(view);
                    }
                }
            };
        }
        // Returns the cached view, or calls create, and with it inflateView, when none is held.
        View view = viewCache.get();

        // The progress view is the one stored as emptyView; its visibility follows the static
        // flag, so a loading state set while detached shows up here.
        View emptView = view.findViewById(R.id.progress);
        if (loadingVisible) {
            emptView.setVisibility(View.VISIBLE);
        } else {
            emptView.setVisibility(View.GONE);
        }

        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        // Only pull-down is used; onLoadMore in refreshListener is empty.
        pullToRefreshLayout.setPullDownEnabled(true);
        pullToRefreshLayout.setPullUpEnabled(false);
        pullToRefreshLayout.setOnRefreshListener(refreshListener);


        // The adapter survives view recreation, so only its context is reset here.
        deviceAdapter.setContext(getActivity());
        AsyncRecyclerView arv = (AsyncRecyclerView) view.findViewById(R.id.arv_content);
        arv.setAdapter(deviceAdapter);


        // Sets attached to true; this must come before the timer starts, whose posted refreshes
        // check isAttached.
        bindViews(emptView, arv, pullToRefreshLayout);

        registerActions(getActivity());

        // Until ServiceActions reports the data as loaded, the list stays empty; the
        // finish_loading broadcasts later refresh it.
        if (ServiceActions.isDataLoaded()) {
            deviceAdapter.refresh();
        } else {
            deviceAdapter.clearItems();
        }

        // 每30秒清理过期消息并刷新列表
        timer = new Timer();
        // Delay 0 and period 30 * 1000 = 30000 ms, so the first run starts at once on the Timer's
        // own thread.
        timer.schedule(new OvertimeMsgTask(mainHandler), 0, 30 * 1000);

        return view;
    }

    private void bindViews(View emptyView, AsyncRecyclerView rv, PullToRefreshLayout pullToRefreshLayout) {
        this.emptyView = emptyView;
        this.recyclerView = rv;
        this.refreshLayout = pullToRefreshLayout;
        attached = true;

        // Tapping the progress view goes through the static hideLoadingView, which also clears
        // loadingVisible for later views.
        this.emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoadingView();
            }
        });
    }

    private void releaseViews() {
        // Cleared first so that runnables already posted to the main handler skip their view
        // access.
        attached = false;
        emptyView = null;
        // Detaches the adapter, which outlives this recycler view, from it.
        recyclerView.setAdapter(null);
        recyclerView = null;
        refreshLayout = null;
    }

    private boolean isAttached() {
        return attached;
    }


    @Override
    public void onDestroyView() {
        // Mirrors onCreateView: the timer is cancelled, views are released, then the receiver
        // registered there is unregistered.
        timer.cancel();
        timer = null;
        releaseViews();
        unregisterActions(getActivity());
        super.onDestroyView();
    }

    private void registerActions(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brametra.data.refresh");
        filter.addAction("com.brametra.notice.user_online");
        filter.addAction("com.brametra.notice.user_offline");
        filter.addAction("com.brametra.notice.box_online");
        filter.addAction("com.brametra.notice.box_offline");
        filter.addAction("com.brametra.notice.song");
        filter.addAction("com.brametra.notice.dev");
        filter.addAction("com.brametra.notice.start_loading_data_on_login");
        filter.addAction("com.brametra.notice.finish_loading_data_on_login");
        filter.addAction("com.brametra.notice.finish_loading_data_before_device_status");
        filter.addAction("msg_dispatch_action");
        // Only senders holding ServiceActions.BROADCAST_PERMISSION reach the receiver; with a null
        // scheduler, onReceive runs on the main thread.
        context.registerReceiver(actionReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
    }

    private void unregisterActions(Context context) {
        // Pairs with registerActions in onCreateView; both use getActivity().
        context.unregisterReceiver(actionReceiver);
    }

    public static void showLoadingView() {
        // Updates the current view if one is bound, then stores the flag for views created later.
        if (instance != null) instance.applyLoadingVisible();
        loadingVisible = true;
    }

    private void applyLoadingVisible() {
        // When detached, only the static flag records the change.
        if (isAttached()) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public static void hideLoadingView() {
        // Mirror of showLoadingView: hides the current view and clears the flag.
        if (instance != null) instance.applyLoadingHidden();
        loadingVisible = false;
    }

    private void applyLoadingHidden() {
        if (isAttached()) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so it is shared by every fragment instance; a new batch starts only when none exists
     * or the last one has finished, so a pull during a running batch does nothing.
     */
    private static TaskManager taskManager;

    /**
     * Decision order: the user is offline means failure; the center is offline, after the override
     * below, means failure; otherwise the job batch starts. Example: online user, valid home,
     * center offline and no offline state shown leads to refreshMainActivity, a toast and FAILED.
     */
    private void refreshDevices(final Context context) {
        if (taskManager == null || taskManager.isFinished()) {
            // Failure branches end the pull indicator with FAILED only when a view is still bound.
            if (!UserManager.isOnline()) {
                Toast.makeText(context, "用户已经离线", Toast.LENGTH_SHORT).show();
                if (isAttached()) {
                    refreshLayout.setRefreshFinished(PullToRefreshLayout.RefreshResult.FAILED);
                }
            } else {
                // When the main activity already shows the offline state for a user with a valid
                // home, the center device is marked online so the check below lets the job batch
                // run.
                if (!WiseDeviceManager.isCenterOnline() && UserManager.hasValidHome()
                        && MainActivity.getInstance().isOfflineStateVisible()) {
                    WiseDeviceManager.getCenterDev().b_online = true;
                }
                if (!WiseDeviceManager.isCenterOnline()) {
                    if (!UserManager.hasValidHome()) {
                        Toast.makeText(context, "无绑定主机", Toast.LENGTH_SHORT).show();
                    } else {
                        WiseDeviceManager.refreshMainActivity();
                        Toast.makeText(context, "主机已经离线", Toast.LENGTH_SHORT).show();
                    }
                    if (isAttached()) {
                        refreshLayout.setRefreshFinished(PullToRefreshLayout.RefreshResult.FAILED);
                    }
                } else {
                    // Receives the application context passed by refreshListener.
                    taskManager = new TaskManager(context);
                    taskManager.setOnFinishedListener(new TaskManager.OnFinishedListener() {
                        @Override
                        public void onFinished() {
                            // 最后执行本地数据刷新
                            DeviceManager.syncRemoteControlStatus();

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The view may have been destroyed while the jobs ran.
                                    if (isAttached()) {
                                        refreshLayout.setRefreshFinished(PullToRefreshLayout.RefreshResult.SUCCESS);
                                        deviceAdapter.refresh();
                                    }
                                }
                            });
                        }
                    });
                    // 非智能设备更新
                    taskManager.addJob("refresh_dumb_dev", new Job() {
                        @Override
                        public ResultCode execute() {
                            LogManager.error("DeviceCenterFragment", "开始获取非智能设备");
                            ApiResult result = DumpDevMgr.refreshAllDevices();
                            if (result.isRetryable()) {
                                return ResultCode.RET_FAILED;
                            } else if (!result.isSuccess()) {
                                LogManager.error("DeviceCenterFragment",
                                        "获取非智能设备列表出错：" + result.message + ", code=" + result.code);
                            }
                            return ResultCode.RET_SUCCESS;
                        }
                    }, null, true);
                    // 智能设备更新
                    taskManager.addJob("refresh_wise_dev", new Job() {
                        @Override
                        public ResultCode execute() {
                            LogManager.error("DeviceCenterFragment", "开始获取智能设备");
                            ApiResult result = WiseDeviceManager.updateWiseDevice();
                            LogManager.error("DeviceCenterFragment", "智能设备获取完成，应该开启查询音箱状态服务");
                            if (result.isRetryable()) {
                                return ResultCode.RET_FAILED;
                            } else if (!result.isSuccess()) {
                                LogManager.error("DeviceCenterFragment",
                                        "获取智能设备列表出错：" + result.message + ", code=" + result.code);
                            }
                            return ResultCode.RET_SUCCESS;
                        }
                    }, null, true);

                    // 音箱状态查询
                    taskManager.addJob("query_music_box_status", new Job() {
                        // Returns success without any work; it is the only job with a non-null
                        // third argument, which names refresh_wise_dev.
                        @Override
                        public ResultCode execute() {
                            return ResultCode.RET_SUCCESS;
                        }
                    }, new String[]{"refresh_wise_dev"}, true);

                    taskManager.addJob("get_relation_dev", new Job() {
                        @Override
                        public ResultCode execute() {
                            ApiResult result = RelationDevMgr.loadRelations();
                            if (result.isRetryable()) {
                                return ResultCode.RET_FAILED;
                            } else if (!result.isSuccess()) {
                                LogManager.error("DeviceCenterFragment",
                                        "获取设备关联关系出错：" + result.message + ", code=" + result.code);
                            }
                            return ResultCode.RET_SUCCESS;
                        }
                    }, null, true);


                    taskManager.addJob("get_relation_time", new Job() {
                        @Override
                        public ResultCode execute() {
                            ApiResult result = RelationTimeBiz.getRelationTimes(UserManager.getUserInfo());
                            if (result.isRetryable()) {
                                return ResultCode.RET_FAILED;
                            } else if (!result.isSuccess()) {
                                LogManager.error("DeviceCenterFragment",
                                        "获取时钟关联关系出错：" + result.message + ", code=" + result.code);
                            } else {
                                // A successful result replaces AppRuntime's deviceList with
                                // result.data through an unchecked cast to a raw List.
                                AppRuntime.getInstance().deviceList = (List) result.data;
                            }
                            return ResultCode.RET_SUCCESS;

                        }
                    }, null, true);


                    // Cleared synchronously on the calling thread while jobs are being added, not
                    // inside any job.
                    AppRuntime.getInstance().sceneList.clear();
                    taskManager.addJob("query_health_device_bind_user", new Job() {
                        @Override
                        public ResultCode execute() {
                            ApiResult result = HealthDeviceBindBiz.loadBindUsers();
                            if (result.isRetryable()) {
                                return ResultCode.RET_FAILED;
                            } else if (!result.isSuccess()) {
                                LogManager.error("DeviceCenterFragment",
                                        "查询健康设备绑定用户的数据出错：" + result.message + ", code=" + result.code);
                            }
                            return ResultCode.RET_SUCCESS;

                        }
                    }, null, true);

                    // Called only after every job is added.
                    taskManager.start();
                }
            }
        }
    }


    private PullToRefreshLayout.RefreshListener refreshListener = new PullToRefreshLayout.RefreshListener() {
        @Override
        public void onRefresh() {
            if (isAttached()) {
                // Passes the application context, so the TaskManager and its toasts do not hold
                // the activity.
                refreshDevices(refreshLayout.getContext().getApplicationContext());
            }
        }

        @Override
        public void onLoadMore() {
        }
    };


    /**
     * Refresh-type broadcasts rebuild the list through refresh, while presence and status notices
     * only call updateDeviceStatus.
     */
    private class DeviceCenterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            LogManager.debug("DeviceCenterFragment", "receive action = " + action);

            if ("com.brametra.data.refresh".equals(action)) {
                final String dataType = intent.getStringExtra("data_type");
                // Only the data_type values for all devices and for wise-device status trigger a
                // refresh; other data types are ignored.
                if (dataType.equals("data_refresh_device_all") ||
                        dataType.equals("data_refresh_wise_dev_status")) {
                    deviceAdapter.refresh();
                }
            } else if ("com.brametra.notice.finish_loading_data_on_login".equals(action)
                    || "com.brametra.notice.finish_loading_data_before_device_status".equals(action)) {
                deviceAdapter.refresh();
            } else if ("msg_dispatch_action".equals(action)) {
                String dt = intent.getStringExtra("data_type");
                // New dumb or wise devices dispatched as messages trigger a full refresh; other
                // dispatch types are ignored.
                if ("msg_dispatch_new_dumb_dev".equals(dt)
                        || "msg_dispatch_new_wise_dev".equals(dt)) {
                    deviceAdapter.refresh();
                }
            } else if ("com.brametra.notice.user_online".equals(action)
                    || "com.brametra.notice.user_offline".equals(action)
                    || "com.brametra.notice.box_online".equals(action)
                    || "com.brametra.notice.box_offline".equals(action)
                    || "com.brametra.notice.song".equals(action)
                    || "com.brametra.notice.dev".equals(action)) {
                deviceAdapter.updateDeviceStatus();
            } else if ("com.brametra.notice.start_loading_data_on_login".equals(action)) {
                // Empties the list when login loading starts; one of the finish_loading broadcasts
                // refreshes it afterwards.
                deviceAdapter.clearItems();
            }
        }
    }

    /**
     * Runs on the Timer thread; database reads and deletes stay there and only adapter refreshes
     * are posted to the handler.
     */
    private class OvertimeMsgTask extends TimerTask {

        private Handler handler;

        public OvertimeMsgTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Lowers the priority of the Timer thread on each run.
            ThreadUtil.setBackgroundThreadPriority();
            List<ShareMsg> list = new ArrayList<>();
            List<ShareMsg> allMsg = loadMessages();

            // Nothing is stored for the user, so the run only refreshes the list.
            if (allMsg == null || allMsg.size() == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAttached()) {
                            deviceAdapter.refresh();
                        }
                    }
                });

                return;
            }

            // Example: 5 stored messages, of which 2 are overtime by MsgBiz.isOvertime, give a
            // list of size 2, which is deleted with no refresh posted in that run.
            for (int i = 0; i < allMsg.size(); i++) {
                ShareMsg msg = allMsg.get(i);
                if (MsgBiz.isOvertime(msg)) {
                    list.add(msg);
                }
            }
            // No message is overtime, so the run only refreshes, as in the empty case.
            if (list.size() == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAttached()) {
                            deviceAdapter.refresh();
                        }
                    }
                });

                return;
            }

            // A run that deletes posts no refresh; the next run 30 s later finds nothing overtime
            // if the deletions worked, and refreshes then.
            deleteOvertimeMsgs(list);
        }

        private void deleteOvertimeMsgs(List<ShareMsg> list) {
            // Walks the list backwards; each delete is independent, and its result is only logged.
            for (int i = list.size() - 1; i >= 0; i--) {
                ShareMsg msg = list.get(i);
                boolean ret = DBManager.delShareMsg(msg);
                LogManager.debug("DeviceCenterFragment", "delOvertimeMsg() 删除过期消息["
                        + msg._id + ", " + msg.type + ", " + msg.msg_id
                        + "], 删除结果=" + ret);
            }
        }

        /**
         * Loads messages of the two listed types for the current user's mobile; with no user info
         * it returns the empty list, which run treats as nothing to delete.
         */
        private List<ShareMsg> loadMessages() {
            List<ShareMsg> result = new ArrayList<>();
            List<String> types = new ArrayList<>();
            types.add("10");
            types.add("wise.req");

            if (UserManager.getUserInfo() != null) {
                result = DBManager.getShareMsgByTypes(
                        UserManager.getUserInfo().mobile, types);
            }
            return result;
        }

    }

}
