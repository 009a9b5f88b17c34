/*
 * Shows the home security screen: an arm switch with its title, plus three device grids filled
 * from the server and kept current by alarm callbacks. onCreate sets up the adapters, copies
 * alarms that SecurityMgr already holds into pendingDevs, registers alarmListener and starts three
 * background jobs: a status query, a device query, and a clear-all-alarms job that names both
 * queries as its dependencies. Until the device query's result is merged on the main thread,
 * incoming alarms collect in pendingDevs; after that they edit securityDevs directly. Worker
 * threads share both lists through lock and hand every view change to mainHandler, where
 * updateSecurityDevs and refreshSwitchState redraw the grids, switch and title.
 */
package com.brametra.mobile.ui.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.service.AppNotification;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.BaseActivity;
import com.brametra.mobile.ui.newmain.TipCenter;
import com.brametra.mobile.ui.newmain.customview.SwitchButton;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.task.Job;
import com.brametra.task.ResultCode;
import com.brametra.task.TaskManager;
import com.brametra.task.TaskRunner;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so a single onClick serves both the arm switch and the title-bar
 * menu.
 */
public class SecurityListActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleText;
    private SwitchButton securitySwitch;
    private SecurityDevListAdapter inductionAdapter;
    private SecurityDevListAdapter doorLockAdapter;
    private SecurityDevListAdapter gasFogAdapter;

    /**
     * Set to the activity itself in onCreate; runnables posted from worker threads use it to show
     * toasts.
     */
    protected Context hostContext;

    private View progressView;
    /**
     * Set in onDestroy. It stops refreshTask from rescheduling itself, and in queryDevInfos it
     * stops a retryable result from returning RET_FAILED.
     */
    private boolean destroyed;
    /**
     * Device list shown once server data is in. Reads and writes go under lock because the
     * clear-all job touches it on a worker thread. updateSecurityDevs and the device query replace
     * the reference rather than copy it.
     */
    private List<SecurityDevInfo> securityDevs = new ArrayList<SecurityDevInfo>();
    /**
     * Decides whether alarms go to securityDevs or to pendingDevs. It is set only on the main
     * thread inside the posted merge and is never reset.
     */
    private volatile boolean devsLoadedFromServer = false;
    /**
     * 在获取服务器数据之前，界面上需要显示的报警设备
     */
    private List<SecurityDevInfo> pendingDevs = new ArrayList<SecurityDevInfo>();
    /**
     * Runs the three start-up jobs; kept in a field so onDestroy can cancel it if it has not
     * finished.
     */
    private TaskManager taskRunner;
    /**
     * Guards securityDevs, pendingDevs and devsLoadedFromServer across the main thread and worker
     * threads.
     */
    private Object lock = new Object();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept separate from taskRunner and used only by queryDevInfos, which re-queries when
     * onDevCleared names an unknown device.
     */
    private TaskRunner queryRunner = new TaskRunner();   // 设备信息查询任务运行器

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the base class gets no saved state to
        // restore and everything is reloaded.
        super.onCreate(null);

        TitleBar.addTitleBarWithLayout(this, "家庭安全", R.layout.security_list);
        hostContext = this;
        progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
        ViewUtil.disableTouch(progressView);
        titleText = (TextView) findViewById(R.id.securty_set_title);
        securitySwitch = (SwitchButton) findViewById(R.id.sbtn_security_on_off);
        securitySwitch.setOnClickListener(this);
        // 标题栏菜单：超键联动设置
        findViewById(com.brametra.sdk.R.id.rl_menu).setVisibility(View.VISIBLE);
        findViewById(com.brametra.sdk.R.id.rl_menu).setOnClickListener(this);

        inductionAdapter = new SecurityDevListAdapter(this);
        GridView gridView = (GridView) findViewById(R.id.gv_induction_dev_list);
        gridView.setAdapter(inductionAdapter);
        // An empty induction list also means nothing can be armed. The title and switch are
        // therefore forced to the unavailable state before the hint row replaces the empty list.
        inductionAdapter.setOnDataEmptyListener(new SecurityDevListAdapter.OnDataEmptyListener() {
            @Override
            public void onEmptyChanged(boolean isEmpty) {
                if(isEmpty){
                    titleText.setText("安保不可用");
                    securitySwitch.setSwitchOn(false);
                    inductionAdapter.setDevices(createEmptyHint("您还没有添加安保设备哦"));
                }
            }
        });

        doorLockAdapter = new SecurityDevListAdapter(this);
        GridView doorGridView = (GridView) findViewById(R.id.gv_door_lock_dev_list);
        doorGridView.setAdapter(doorLockAdapter);
        doorLockAdapter.setOnDataEmptyListener(new SecurityDevListAdapter.OnDataEmptyListener() {
            @Override
            public void onEmptyChanged(boolean isEmpty) {
                if(isEmpty){
                    doorLockAdapter.setDevices(createEmptyHint("您还没有添加智能门锁设备哦"));
                }
            }
        });

        gasFogAdapter = new SecurityDevListAdapter(this);
        GridView gasFogGridView = (GridView) findViewById(R.id.gv_gas_fog_detect_dev_list);
        gasFogGridView.setAdapter(gasFogAdapter);
        gasFogAdapter.setOnDataEmptyListener(new SecurityDevListAdapter.OnDataEmptyListener() {
            @Override
            public void onEmptyChanged(boolean isEmpty) {
                if(isEmpty){
                    gasFogAdapter.setDevices(createEmptyHint("您还没有添加燃气/烟雾设备哦"));
                }
            }
        });

        // The notification with id 125 and tip 3 are dismissed while this screen is open;
        // onDestroy enables tip 3 again.
        AppNotification.cancelNotification(hostContext, 125);
        TipCenter.getInstance().disableTip(3);
        TipCenter.getInstance().cleanTip(3);

        // Copies the alarms SecurityMgr already holds into pendingDevs so the merge can apply them
        // once the server list arrives. The listener is registered after this copy, so later
        // alarms arrive through alarmListener.
        for(int i = 0; i < SecurityMgr.alarmDevices.size(); i++){
            int type = SecurityMgr.alarmDevices.keyAt(i);
            SecurityDevInfo devInfo = SecurityMgr.alarmDevices.get(type);
            pendingDevs.add(devInfo);
        }
        SecurityMgr.addListener(alarmListener);
        runInitTasks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;    // 设置销毁标志，停止定时刷新与查询重试。
        // Dropping every queued message also discards refreshTask and any results workers posted
        // before this point, so none of them touch views afterwards.
        mainHandler.removeCallbacksAndMessages(null);
        SecurityMgr.removeListener(alarmListener);
        // Only an unfinished TaskManager is cancelled here; queryRunner and ThreadUtil tasks are
        // not.
        if (taskRunner != null &&! taskRunner.isFinished()) {
            taskRunner.cancel();
        }
        TipCenter.getInstance().enableTip(3);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.sbtn_security_on_off:
                // The switch's current state picks the action: on means a tap disarms, off means
                // it arms. After a successful request, refreshSwitchState sets the switch from
                // SecurityMgr.
                if(securitySwitch.getSwitchOn()){
                    disableSecurity();
                } else {
                    enableSecurity();
                }
                break;
            case com.brametra.sdk.R.id.rl_menu:
                startActivity(new Intent(this, SecuritySetActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Builds and starts the start-up jobs. Each job returns RET_FAILED for a retryable result and
     * RET_SUCCESS otherwise, even after a hard failure, which only posts a toast and writes a log.
     */
    private void runInitTasks(){
        showProgress();
        taskRunner = new TaskManager(this);
        // When the whole job set finishes, the progress overlay is hidden and the refreshTask loop
        // starts with its 60000 ms period.
        taskRunner.setOnFinishedListener(new TaskManager.OnFinishedListener() {
            @Override
            public void onFinished() {
                hideProgress();
                mainHandler.postDelayed(refreshTask, 60000);
            }
        });

        taskRunner.addJob("query_security_service", new Job() {
            @Override
            public ResultCode execute() {
                final ApiResult result = SecurityBiz.querySecurityStatus();
                if (result.isRetryable()) {
                    return ResultCode.RET_FAILED;
                }
                if(! result.isSuccess() ){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(hostContext, "安保服务查询失败(" + result.code + ")", Toast.LENGTH_SHORT).show();
                        }
                    });
                    LogManager.error("SecurityListActivity", "查询安保服务失败,code=" + result.code + ", msg=" + result.message);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The status result itself is not read here; refreshSwitchState reads
                            // SecurityMgr.isSecurityOn instead.
                            refreshSwitchState();
                        }
                    });
                }
                return ResultCode.RET_SUCCESS;
            }
        }, null, true);

        taskRunner.addJob("query_security_devs", new Job() {
            @Override
            public ResultCode execute() {
                final ApiResult result = SecurityBiz.queryDevInfos();
                if(result.isRetryable()){
                    return ResultCode.RET_FAILED;
                }
                if(! result.isSuccess()){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(hostContext, "查询安保设备信息失败(" +
                                result.code + ")", Toast.LENGTH_SHORT).show();
                        }
                    });
                    LogManager.error("SecurityListActivity", "查询安保设备信息失败,code=" + result.code + ", msg=" + result.message);
                } else {
                    // 清除告警任务紧接着在工作线程运行，不等主线程合并：先交给它服务器列表
                    synchronized (lock) { securityDevs = (List<SecurityDevInfo>) result.data; }
                    // The worker-thread assignment and this posted merge share one list object.
                    // copyFrom edits made in the merge are therefore visible through securityDevs,
                    // and updateSecurityDevs receives that same reference.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized(lock) {
                                // Set before the merge, with everything under lock, so any alarm
                                // handled later is applied to securityDevs rather than
                                // pendingDevs.
                                devsLoadedFromServer = true;
                                List<SecurityDevInfo> securityDevInfos = (List<SecurityDevInfo>) result.data;
                                LogManager.debug("SecurityListActivity", "LOADED FROM SERVER, securityDevInfos=" + securityDevInfos.toString());
                                // 合并全局报警数据
                                for(SecurityDevInfo s1: pendingDevs){
                                    for(SecurityDevInfo s2: securityDevInfos){
                                        // Records match on dev_id, and each pending alarm is
                                        // checked against every server record. A pending alarm
                                        // with no matching server record is not added; it is
                                        // dropped when pendingDevs is cleared below.
                                        if(s1.dev_id == s2.dev_id){
                                            // A pending alarm overwrites the server record only
                                            // when its last_time is later in compareTo order, or
                                            // the server record has none (never triggered).
                                            // Otherwise the server copy wins.
                                            if(s2.last_time == null || s1.last_time.compareTo(s2.last_time) > 0){
                                                s2.copyFrom(s1);
                                            }
                                        }
                                    }
                                }
                                pendingDevs.clear();
                                // Calling updateSecurityDevs while already holding lock is fine,
                                // because Java monitors are reentrant.
                                updateSecurityDevs(securityDevInfos);
                            }
                        }
                    });
                }
                return ResultCode.RET_SUCCESS;
            }
        }, null, true);

        // Its dependency array names both query jobs. It works from securityDevs as assigned by
        // the device query on the worker thread.
        taskRunner.addJob("clear_all_dev_alarms", new Job() {
            @Override
            public ResultCode execute() {
                boolean needClearAll = false;
                synchronized (lock) {
                    if (SecurityMgr.isSecurityOn() || securityDevs == null || securityDevs.isEmpty()) {
                        // 1. 没有设备信息的情况下不尝试清除所有设备告警。
                        // 2. 如果是安保打开状态，不尝试清除所有设备告警。
                    } else {
                        // Each triggered flag (dev_trigger 1) is reset locally under lock, and the
                        // server call is made only if at least one was set. Example: with security
                        // off, triggers 1,0,1 become 0,0,0 and needClearAll is true.
                        for (SecurityDevInfo dev : securityDevs) {
                            if (dev.dev_trigger == 1) {
                                dev.dev_trigger = 0;
                                needClearAll = true;
                            }
                        }
                    }
                }
                LogManager.debug("SecurityListActivity", "needClearAll = " + needClearAll);
                if(needClearAll){
                    ApiResult r;
                    // Repeats at once, with no delay or count limit, while the result is
                    // retryable. The local flags stay reset even if the final result is a failure;
                    // only a success posts a redraw.
                    do {
                        r = SecurityBiz.clearAlarm(null);
                    } while(r.isRetryable());
                    if(r.isSuccess()){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // securityDevs is read when the runnable runs on the main thread,
                                // so it draws whichever list is current at that moment.
                                updateSecurityDevs(securityDevs);
                            }
                        });
                    }
                }
                return ResultCode.RET_SUCCESS;
            }
        }, new String[]{ "query_security_service", "query_security_devs" }, true);

        taskRunner.start();
    }

    /**
     * Must run on the main thread because it feeds the adapters; every caller either posts to
     * mainHandler or already runs there. A null argument becomes an empty list, which then
     * replaces securityDevs and empties all three grids.
     */
    private void updateSecurityDevs(List<SecurityDevInfo> securityDevInfos){
        List<SecurityDevInfo> inductionDevs = new ArrayList<SecurityDevInfo>();
        List<SecurityDevInfo> doorLockDevs = new ArrayList<SecurityDevInfo>();
        List<SecurityDevInfo> gasFogDevs = new ArrayList<SecurityDevInfo>();
        if(securityDevInfos == null) securityDevInfos = new ArrayList<SecurityDevInfo>();

        synchronized (lock) {
            // Callers often pass securityDevs itself; the identity check leaves that list in
            // place.
            if(securityDevs != securityDevInfos) {
                securityDevs = securityDevInfos;
            }
            LogManager.debug("SecurityListActivity", "updateSecurityDevs() mSecurityDevs=" + securityDevs.toString());
            // 进行报警设备分类
            for(SecurityDevInfo d: securityDevs){
                // Type 46 goes to the door-lock grid, types 35 and 36 go to the gas/fog grid, and
                // all others go to the induction grid. Example: types 46, 35 and 12 give one item
                // in each grid.
                if(d.dev_type == 46){
                    doorLockDevs.add(d);
                } else if (d.dev_type == 35 || d.dev_type == 36) {
                    gasFogDevs.add(d);
                } else {
                    // 将门锁、烟感探测设备之外的所有安保设备都归类到表1中
                    inductionDevs.add(d);
                }
            }
        }
        // The three lists are built under lock but handed to the adapters outside it; they hold
        // the same objects as securityDevs.
        inductionAdapter.setDevices(inductionDevs);
        // refreshSwitchState reads isEnabled, so this must run before it for the title to match
        // the device count. The check uses inductionDevs, not the adapter, because an empty
        // adapter is refilled with a one-item hint.
        securitySwitch.setEnabled(inductionDevs.size() > 0);
        doorLockAdapter.setDevices(doorLockDevs);
        gasFogAdapter.setDevices(gasFogDevs);
        // 状态查询与设备查询并行，谁先到主线程不定：设备到后按设备数重显开关与标题
        refreshSwitchState();
    }

    /**
     * Arming needs a logged-in user and an online hub. If either check fails, a toast is shown and
     * no request is sent; the offline case also asks WiseDeviceManager to refresh the main
     * activity.
     */
    private void enableSecurity(){
        if(! UserManager.isOnline()){
            Toast.makeText(this, "您还没有登录，请先登录 ！",Toast.LENGTH_SHORT).show();
        }else if (! WiseDeviceManager.isCenterOnline()) {
            WiseDeviceManager.refreshMainActivity();
            Toast.makeText(this, "主机已经离线！",Toast.LENGTH_SHORT).show();
        } else {
            // 发起打开安保的请求
            showProgress();
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on a ThreadUtil worker. Each of the three outcomes posts one runnable
                    // that hides the overlay, and only success refreshes the switch. Retryable
                    // results are reported, not retried.
                    final ApiResult result = SecurityBiz.armSecurity();
                    if(result.isRetryable()){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                Toast.makeText(hostContext, "网络异常，请稍后再试(" +
                                        result.code + ")", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if(! result.isSuccess()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                Toast.makeText(hostContext, "操作失败(" + result.code + ")", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshSwitchState();
                                hideProgress();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Runs the same checks as enableSecurity. A successful disarm is followed by a
     * clear-all-alarms call before the switch is refreshed.
     */
    private void disableSecurity(){
        if(! UserManager.isOnline()){
            Toast.makeText(this, "您还没有登录，请先登录 ！",Toast.LENGTH_SHORT).show();
        } else if (! WiseDeviceManager.isCenterOnline()) {
            WiseDeviceManager.refreshMainActivity();
            Toast.makeText(this, "主机已经离线！",Toast.LENGTH_SHORT).show();
        } else {
            // 发起关闭安保的请求
            showProgress();
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    final ApiResult result = SecurityBiz.disarmSecurity();
                    if(result.isRetryable()){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                Toast.makeText(hostContext, "网络异常，请稍后再试(" +
                                        result.code + ")", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if(! result.isSuccess()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                Toast.makeText(hostContext, "操作失败(" + result.code + ")", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // 清除所有设备报警
                        ApiResult r;
                        // Repeats at once, without limit, while the result is retryable. code and
                        // msg are copied into finals so the posted runnable can toast and log
                        // them.
                        do {
                            r = SecurityBiz.clearAlarm(null);
                        } while(r.isRetryable());
                        if(! r.isSuccess()){
                            final int code = r.code;
                            final String msg = r.message;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    Toast.makeText(hostContext, "清除设备告警失败("+code+")", Toast.LENGTH_SHORT).show();
                                    LogManager.error("SecurityListActivity", "清除所有设备告警失败,code="+code+", msg"+msg);
                                }
                            });
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshSwitchState();
                                    hideProgress();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Every callback only posts to mainHandler, so list edits and adapter calls happen on the main
     * thread whatever thread SecurityMgr calls from. Registered in onCreate and removed in
     * onDestroy.
     */
    private SecurityMgr.SecurityListener alarmListener = new SecurityMgr.SecurityListener() {
        @Override
        public void onDevAlarm(final SecurityDevInfo securityDevInfo) {
            LogManager.debug("SecurityListActivity", "onDevAlarm securityDevInfo=" + securityDevInfo.toJson().toString());
            // 遍历现有所有报警设备，查看是否需要更新
            // 如果有新的，添加到list中
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int handled = 0;
                    synchronized (lock) {
                        // After the merge, the alarm updates each record with the same dev_id, or
                        // is appended when none matches, and then the grids are redrawn.
                        if(devsLoadedFromServer) {
                            for (SecurityDevInfo e : securityDevs) {
                                if (e.dev_id == securityDevInfo.dev_id) {
                                    e.copyFrom(securityDevInfo);
                                    handled = 1;
                                }
                            }
                            if (handled == 0) {
                                securityDevs.add(securityDevInfo);
                            }
                            updateSecurityDevs(securityDevs);
                        } else {
                            // 0. 尚未从服务端获取到数据，属于pending状态
                            // 1. 是否在pending状态报警设备中？更新信息即可。
                            // 2. 如果不在，添加到该列表中。
                            for(SecurityDevInfo e: pendingDevs){
                                if(e.dev_id == securityDevInfo.dev_id){
                                    // Before the merge, an alarm replaces a pending record only if
                                    // its last_time is later in compareTo order. An equal or
                                    // earlier alarm still counts as handled, so it is not added
                                    // twice.
                                    if(securityDevInfo.last_time.compareTo(e.last_time) > 0){
                                        e.copyFrom(securityDevInfo);
                                    }
                                    handled = 1;
                                }
                            }
                            if(handled == 0){
                                pendingDevs.add(securityDevInfo);
                            }
                        }
                    }

                    // Any alarm marks security as on in SecurityMgr. The title and switch catch up
                    // on the next refreshSwitchState, which updateSecurityDevs triggers only in
                    // the loaded branch.
                    if(! SecurityMgr.isSecurityOn()){
                        SecurityMgr.setSecurityOn(true);
                    }
                    AppNotification.cancelNotificationDelayed(hostContext, 125);
                }
            });
        }

        @Override
        public void onClearAll() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // After loading, every record's trigger is reset and the grids are
                        // redrawn; before loading, the pending alarms are simply dropped.
                        if (devsLoadedFromServer) {
                            for (SecurityDevInfo e : securityDevs) {
                                e.dev_trigger = 0;
                            }
                            updateSecurityDevs(securityDevs);
                        } else {
                            pendingDevs.clear();
                        }
                    }
                }
            });
        }

        @Override
        public void onDevCleared(final String device) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (!devsLoadedFromServer) {
                            for (SecurityDevInfo s : pendingDevs) {
                                // The id arrives as a string, so dev_id is compared through
                                // String.valueOf; device "17" matches dev_id 17.
                                if (String.valueOf(s.dev_id).equals(device)) {
                                    // The removal inside the for-each is followed straight by a
                                    // return, so the iterator is never advanced after the list
                                    // changes.
                                    pendingDevs.remove(s);
                                    return;
                                }
                            }
                            return;
                        }
                        boolean handled = false;
                        for (SecurityDevInfo e : securityDevs) {
                            if (String.valueOf(e.dev_id).equals(device)) {
                                handled = true;
                                e.dev_trigger = 0;
                            }
                        }
                        // An id that is not in the loaded list starts a fresh server query through
                        // queryDevInfos instead of a local edit.
                        if (handled) {
                            updateSecurityDevs(securityDevs);
                        } else {
                            // 需要查询信息
                            queryDevInfos();
                        }
                    }
                }
            });
        }

        @Override
        public void onSecurityState(boolean security) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The boolean passed in is not used; refreshSwitchState reads SecurityMgr's
                    // state.
                    refreshSwitchState();
                }
            });
        }
    };

    /**
     * Posts even when called on the main thread. Worker threads can call it, and a show followed
     * later by a hide runs in call order.
     */
    private void showProgress(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
            }
        });
    }

    private void hideProgress(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
            }
        });
    }

    /**
     * The title and switch follow SecurityMgr only while the switch is enabled. When disabled with
     * security off, the screen shows unavailable. When security is on but the switch is disabled,
     * no branch matches and both keep their current state.
     */
    private void refreshSwitchState(){
        if(SecurityMgr.isSecurityOn() && securitySwitch.isEnabled()){
            titleText.setText("安保已打开");
            securitySwitch.setSwitchOn(true);
        } else if(! SecurityMgr.isSecurityOn() && securitySwitch.isEnabled()){
            titleText.setText("安保已关闭");
            securitySwitch.setSwitchOn(false);
        } else if (! SecurityMgr.isSecurityOn() && ! securitySwitch.isEnabled()){
            titleText.setText("安保不可用");
            securitySwitch.setSwitchOn(false);
        }
        inductionAdapter.notifyDataSetChanged();
        gasFogAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws two grids every 60000 ms. Removing its own callbacks before reposting keeps at most
     * one copy queued, and destroyed ends the loop.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            inductionAdapter.notifyDataSetChanged();
            gasFogAdapter.notifyDataSetChanged();
            mainHandler.removeCallbacks(refreshTask);
            if (! destroyed) {
                mainHandler.postDelayed(refreshTask, 60000);
            }
        }
    };

    // 查询最新的设备信息
    private void queryDevInfos(){
        // Each run shows the overlay. While the activity lives, a retryable result returns
        // RET_FAILED. Once destroyed, the result falls through instead: no toast is shown for it
        // and the overlay is hidden.
        queryRunner.start("query_security_dev_infos", new Job() {
            @Override
            public ResultCode execute() {
                showProgress();
                final ApiResult retVal = SecurityBiz.queryDevInfos();
                if (retVal.isRetryable() && ! destroyed) {
                    return ResultCode.RET_FAILED;
                } else {
                    // Only a non-retryable failure is reported. A success replaces the lists on
                    // the main thread through updateSecurityDevs.
                    if (! retVal.isRetryable() && ! retVal.isSuccess()) {
                        LogManager.error("SecurityListActivity", "查询安保设备信息失败，code=" + retVal.code + ", msg=" + retVal.message);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(hostContext, "更新安保设备信息失败(" + retVal.code + ")", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    if (retVal.isSuccess()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateSecurityDevs((List<SecurityDevInfo>) retVal.data);
                            }
                        });
                    }
                    hideProgress();
                    return ResultCode.RET_SUCCESS;
                }
            }
        }, null);
    }

    /**
     * Only the all-devices refresh type is handled; other types are ignored.
     */
    @Override
    protected void onDataRefresh(String type, Object extra) {
        if(type.equals("data_refresh_device_all")){
            LogManager.debug("SecurityListActivity", "base_data_refresh() 收到设备变更通知，刷新界面");
            inductionAdapter.notifyDataSetChanged();    // 刷新界面
            gasFogAdapter.notifyDataSetChanged();   // 刷新界面
        }
    }

    /**
     * Returns a one-item list whose entry has dev_id -1 and the hint as its name. The empty-list
     * listeners in onCreate show it in place of an empty grid.
     */
    private List<SecurityDevInfo> createEmptyHint(String hintStr){
        List<SecurityDevInfo> list = new ArrayList<SecurityDevInfo>();
        SecurityDevInfo emptyHint = new SecurityDevInfo();
        emptyHint.dev_id = -1;
        emptyHint.dev_name = hintStr;
        list.add(emptyHint);
        return list;
    }
}
