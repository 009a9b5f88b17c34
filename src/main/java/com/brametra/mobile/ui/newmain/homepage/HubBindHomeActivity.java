/*
 * Runs hub registration once a device and Wi-Fi network have been chosen: DuerLink network setup,
 * then OAuth authorization, then polling for the chip ID, waiting for the hub to come online,
 * binding it, and finally resending a login broadcast to refresh home data. Each stage starts the
 * next from its success callback, often on a worker thread. The circular progress view, capped at
 * 90000, is the shared stop flag: every polling loop continues only while
 * progressView.isRunning(), so cancel, progress end, an error status or onDestroy all end them.
 * StepAdapter highlights the steps reached so far.
 */
package com.brametra.mobile.ui.newmain.homepage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.duer.smartmate.duerlink.bean.DuerApDevice;
import com.baidu.duer.smartmate.duerlink.bean.DuerlinkError;
import com.baidu.duer.smartmate.duerlink.config.DuerlinkConfigManager;
import com.baidu.duer.smartmate.duerlink.config.DuerlinkConfigState;
import com.baidu.duer.smartmate.duerlink.config.IDuerlinkConfigListener;
import com.baidu.duer.smartmate.out.DuerDevice;
import com.baidu.duer.smartmate.out.oauth.IResponseCallback;
import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.adapter.BaseItemAdapter;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.service.ServiceActions;
import com.brametra.mobile.ui.duer.DuerConnectHelper;
import com.brametra.mobile.ui.duer.DuerDeviceManager;
import com.brametra.mobile.ui.duer.DuerOauthType;
import com.brametra.mobile.ui.newmain.MainActivity;
import com.brametra.mobile.ui.user.UserHubBiz;
import com.brametra.mobile.view.CircleProgressView;
import com.brametra.sdk.callback.StatusCallback;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.device2.AccountInfo;

import java.security.SecureRandom;
import java.util.Random;

import org.miririo.log.LogConfig;

/**
 * 主机注册流程
 */
public class HubBindHomeActivity extends Activity {

    private StepAdapter stepAdapter;
    private TextView statusText;
    private CircleProgressView progressView;

    private DuerlinkConfigManager configManager = null; // 百度DuerLink配网
    private DuerConnectHelper authorizer;               // 百度OAuth2授权
    private DuerDevice duerDevice;                      // 百度设备

    /**
     * Passes the Wi-Fi credentials and the chosen AP device as extras; request code 17 is what
     * HubBindSettingActivity.onActivityResult checks to detect a cancelled registration.
     */
    public static void start(Activity activity, String wifiSsid, String wifiPassword, DuerApDevice duerApDevice) {
        Intent intent = new Intent(activity, HubBindHomeActivity.class);
        intent.putExtra("wifi_ssid", wifiSsid);
        intent.putExtra("wifi_psw", wifiPassword);
        intent.putExtra("duer_ap_device", duerApDevice);
        activity.startActivityForResult(intent, 17);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getString(R.string.hub_dev_name) + "添加中";
        TitleBar.addTitleBarWithLayout(this, title, R.layout.activity_register_hub);
        // 初始化登录广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceActions.ACTION_LOGIN);
        // Only senders holding BROADCAST_PERMISSION can deliver to this receiver; it is
        // unregistered in onDestroy.
        registerReceiver(connectionReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);

        // progressView is assigned in onContentChanged when the layout is set; the maximum set
        // here bounds how long every polling loop below can run.
        progressView.setProgressMax(90000L);
        progressView.start();

        startConfig();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // onContentChanged runs when the content view is set, so views are looked up here rather
        // than in onCreate.
        statusText = (TextView) findViewById(R.id.tv_step_info);
        ListView listView = (ListView) findViewById(R.id.v_listview);
        stepAdapter = new StepAdapter(this);
        listView.setAdapter(stepAdapter);

        // 注册步骤
        stepAdapter.addItem("1. " + getString(R.string.hub_dev_name) + "联网");
        stepAdapter.addItem("2. 与小度之家相连");
        stepAdapter.addItem("3. 绑定家庭");

        findViewById(R.id.tv_cancel_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 停止进度，查询芯片ID与等待主机上线的循环随之结束
                progressView.stop();
                // RESULT_CANCELED makes HubBindSettingActivity return to its first page after a
                // short delay.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        progressView = (CircleProgressView) findViewById(R.id.circleProgressView);
        // When progress ends, the last status is kept and prefixed with a failure note, for
        // example "正在查询主机物联芯片ID" becomes "绑定失败： 正在查询主机物联芯片ID".
        progressView.setProgressEndListener(new CircleProgressView.OnProgressEndListener() {
            @Override
            public void onProgressEnd() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = "绑定失败： " + statusText.getText();
                        statusText.setText(message);
                    }
                });
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is cleared before stop() so no end callback touches the status text during
        // teardown; stop() also makes isRunning() false, ending any background loop.
        progressView.setProgressEndListener(null);
        progressView.stop();

        // Each helper only exists once its stage has started, hence the null checks.
        if (authorizer != null) authorizer.reset();
        if (configManager != null) configManager.stopConfig();
        if (duerDevice != null) duerDevice.disconnect();
        unregisterReceiver(connectionReceiver);
    }

    /**
     * Back is swallowed, so the cancel button is the only way to leave mid-registration.
     */
    @Override
    public void onBackPressed() {
        // 注册过程尽量禁止退出程序
    }

    private void startConfig() {
        String wifiSsid = getIntent().getStringExtra("wifi_ssid");
        String wifiPassword = getIntent().getStringExtra("wifi_psw");
        // duerApDevice comes from start() and must be present, since its SSID is read below.
        DuerApDevice duerApDevice = getIntent().getParcelableExtra("duer_ap_device");
        if (configManager == null) {
            configManager = new DuerlinkConfigManager(getApplicationContext());
        }

        // 开始联网
        stepAdapter.setCurrentStep(0);
        showStatus("正在连接" + getString(R.string.hub_dev_name) + "热点" + duerApDevice.getSsid() + "  ...", false);
        // showStatus and setCurrentStep both post to the UI thread, so these callbacks can update
        // the screen from whatever thread they arrive on.
        configManager.startConfig(duerApDevice, wifiSsid, wifiPassword, new IDuerlinkConfigListener() {
            /**
             * DuerlinkConfig结果回调，如果配置成功，返回一个DuerDevice对象
             * @param duerDevice 配置成功的设备
             */
            @Override
            public void onSuccess(DuerDevice duerDevice) {
                // Stored in the field so authorization, chip ID lookup, binding and onDestroy can
                // all use it.
                HubBindHomeActivity.this.duerDevice = duerDevice;
                LogConfig.log("startConfig DuerDevice.ID:{0} DuerDevice.IP:{1} ", duerDevice.getDeviceId(), duerDevice.getIp());
                showStatus(getString(R.string.hub_dev_name) + "网络配置完成 ...", false);
                stepAdapter.setCurrentStep(1);

                startAuthorization();
            }

            @Override
            public void onFail(DuerlinkError duerlinkError) {
                // An error status stops the progress, which is terminal here; there is no retry.
                showStatus(duerlinkError.toString(), true);
            }

            @Override
            public void onStateChanged(DuerlinkConfigState state) {
                // States not listed below leave the previous status text unchanged.
                if (state == DuerlinkConfigState.WIFI_CONFIGURED) {  //配置网络
                    showStatus("发送Wi-Fi配置信息", false);
                } else if (state == DuerlinkConfigState.CONNECTED_TO_TARGET_AP) { //连接指定WI-FI
                    showStatus("正在连接指定Wi-Fi", false);
                } else if (state == DuerlinkConfigState.FOUND_TARGET_DEVICE) { //发现智能设备
                    showStatus("发现" + getString(R.string.hub_dev_name) + "设备", false);
                }
            }
        });
    }

    /**
     * 与小度之家相连
     */
    private void startAuthorization() {
        // Uses the authorization-code flow; on error only a toast is shown and the progress keeps
        // running until it ends, which then marks the bind as failed.
        showStatus("正在授权" + getString(R.string.hub_dev_name) + "设备 ...", false);
        authorizer = new DuerConnectHelper();
        authorizer.connect(this, DuerOauthType.AUTHORIZATION_CODE, duerDevice, new IResponseCallback() {
            @Override
            public void onSuccess() {
                // The controller is marked verified before moving on to the chip ID lookup.
                duerDevice.getControllerManager().setVerifySucc(true);
                onAuthorized();
            }

            @Override
            public void onError(long errorCode, String errorMessage) {
                ToastUtil2.show("授权失败");
            }
        });
    }

    /**
     * 绑定家庭
     */
    private void onAuthorized() {
        stepAdapter.setCurrentStep(2);
        // User and OAuth data are loaded before the chip ID query starts.
        DuerDeviceManager.loadUserAndOauth();

        queryChipId();
    }

    private void queryChipId() {
        showStatus("正在查询主机物联芯片ID", false);

        // 从主机或百度云查询物联ID
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                String[] ids = null;
                // Each round first asks the hub at its IP, then falls back to the cloud lookup by
                // device ID; ids[0] is the chip ID and ids[1] the token.
                do {
                    // 尝试从主机中查询设备ID
                    if (!TextUtils.isEmpty(duerDevice.getIp())) {
                        LogConfig.log("queryChipId from Device[" + duerDevice.getIp() + "] port: ");
                        ids = UserHubBiz.queryChipIdFromHub(duerDevice.getIp());
                    }

                    // 尝试从百度云中查询设备ID
                    if (ids == null) {
                        LogConfig.log("queryChipId from cloud，DeviceId = " + duerDevice.getDeviceId());
                        ids = UserHubBiz.queryChipIdFromCloud(duerDevice.getDeviceId());
                    }

                    try {
                        // The one-second pause runs every round, including the one that succeeded,
                        // before the loop condition is checked.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupted sleep throws away that round's result, so the loop
                        // repeats unless progress has stopped.
                        ids = null;
                    }

                    // 物联ID未返回，继续查询
                } while (ids == null && progressView.isRunning());

                // 物联ID查询成功，绑定ID
                if (ids != null && progressView.isRunning()) {
                    // bindDevice runs on this same worker thread, so its online polling blocks
                    // here too.
                    bindDevice(ids[0], ids[1]);
                } else {
                    showStatus("主机物联芯片ID查询失败", true);
                }
            }
        });
    }

    /**
     * 绑定主机设备
     *
     * @param chipId 物联芯片ID
     * @param token  物联token
     */
    private void bindDevice(final String chipId, String token) {
        // 绑定密码(5位)
        Random random = new SecureRandom();
        // Five independent digits 0 to 9 joined as text, so leading zeros are kept, for example 0,
        // 4, 7, 1, 9 gives "04719".
        String bindPsw = "" + random.nextInt(10) + random.nextInt(10) + random.nextInt(10)
                + random.nextInt(10) + random.nextInt(10);

        showStatus("正在查询主机是否建立连接 ...", false);

        boolean online;
        // Polls every 500 ms until the chip reports online or the progress stops.
        do {
            online = UserHubBiz.isDeviceOnline(chipId);
            if (!online) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        } while (!online && progressView.isRunning());
        // 取消连接或超时后不再绑定
        if (!progressView.isRunning()) {
            return;
        }

        // onFinish is the path that moves on to updateHomeInfo; onFailure stops the progress with
        // an error status.
        UserHubBiz.bindHub(chipId, duerDevice.getDeviceId(), token, bindPsw, new StatusCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int code, String message) {
                showStatus("绑定失败code = " + code + "，" + message, true);
            }

            @Override
            public void onFinish() {
                showStatus("正在绑定" + getString(R.string.hub_dev_name) + "设备 ...", false);

                updateHomeInfo();
            }
        });
    }

    /**
     * After a 3 second wait on a worker thread, flags the main screen's hub initialization and
     * resends a login broadcast built from the stored user's mobile and password with auto-login
     * and remember-password set; connectionReceiver only reports failures.
     */
    private void updateHomeInfo() {
        showStatus("正在更新家庭信息 ...", false);

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // 暂时阻塞3s不给刷新更多次
                try {
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MainActivity.hubInitializing = true;
                AccountInfo accountInfo = new AccountInfo();
                accountInfo.mobile = UserManager.getUserInfo().mobile;
                accountInfo.password = UserManager.getUserInfo().password;
                accountInfo.auto_login = 1;
                accountInfo.rempsw = 1;
                BroadcastHelper.sendLoginBroadcast(accountInfo);
            }
        });
    }

    /**
     * Posts the text to the UI thread so callers on worker threads can use it; hasError stops the
     * progress, ending all polling, while the log line is written on the calling thread.
     */
    private void showStatus(final String text, final boolean hasError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(text);
                if (hasError) {
                    progressView.stop();
                }
            }
        });
        LogConfig.log(text);
    }

    /**
     * Rows at or below currentStep are drawn black and later rows gray; the initial -1 leaves
     * every row gray.
     */
    private class StepAdapter extends BaseItemAdapter<String> {
        private int currentStep = -1;

        private StepAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId(int position) {
            return R.layout.item_hub_regist_step;
        }

        @Override
        public void bindItem(int position, String item, ViewHolder holder) {
            TextView view = (TextView) holder.findView(R.id.textView);
            view.setText(item);
            view.setTextColor(getResources().getColor(currentStep >= position ? R.color.black : R.color.gray));
        }

        /**
         * The field is set at once and the list refresh is posted to the UI thread, so this is
         * callable from callbacks and worker threads.
         */
        void setCurrentStep(int currentStep) {
            this.currentStep = currentStep;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stepAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Created during field initialization with this activity; only failures of the resent login
     * are surfaced, as a toast.
     */
    private BroadcastReceiver connectionReceiver = BroadcastHelper.createLoginReceiver(this, new StatusCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onFailure(int code, String message) {
            ToastUtil2.show(message);
        }

        @Override
        public void onFinish() {
        }
    });
}
