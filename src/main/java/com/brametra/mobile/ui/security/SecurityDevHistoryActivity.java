/*
 * Shows one security device, passed in the intent as "dev_info", with its name, location, security
 * state, an icon and its list of trigger records. onCreate builds the header, sets the alarm
 * animation and clear button from dev_trigger, registers alarmListener with SecurityMgr and starts
 * the first load; onDestroy removes the listener. loadSecurityHistory picks a query path by
 * dev_type, and the query results and SecurityMgr callbacks may arrive on other threads, so every
 * view change is sent to the main thread through handler or runOnUiThread. Clearing goes through
 * clearAlarmRecords on a worker thread and reports back the same way.
 */
package com.brametra.mobile.ui.security;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.ui.BaseActivity;
import com.brametra.mobile.ui.newmain.customview.ActiveRoundBg;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.sdk.callback.ResultCallback;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.SensorTempDeviceInfo;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 安防设备触发记录界面
 */
public class SecurityDevHistoryActivity extends BaseActivity {

    private RelativeLayout progressLayout;
    private ListView safetyInfoList;
    private ImageView deviceIconView;
    private TextView titleView;
    private TextView locateView;
    private TextView statusView;
    private SecurityItemAdapter adapter;
    private Button clearAlarmButton;
    private ActiveRoundBg alarmBackground;
    /**
     * Used as the context for the toasts in clearAlarmRecords.
     */
    protected Context context3 = null;

    private SecurityDevInfo devInfo;
    /**
     * Bound to the main looper, so runnables posted from worker threads or listener callbacks
     * touch views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TitleBar.addTitleBarWithLayout(this, "设备触发记录", R.layout.security_dev_history);
        context3 = this;
        // Every later step reads devInfo, so the intent has to carry this extra under "dev_info".
        devInfo = (SecurityDevInfo) getIntent().getSerializableExtra("dev_info");

        progressLayout = (RelativeLayout) findViewById(com.baidu.duer.sdk.R.id.progress);
        ViewUtil.disableTouch(progressLayout);

        alarmBackground = (ActiveRoundBg) findViewById(R.id.active_bg);

        deviceIconView = (ImageView) findViewById(R.id.securty_dev_history_icon);
        // Must follow the lookup of deviceIconView just above, because refreshDeviceIcon sets the
        // image on it.
        refreshDeviceIcon();

        titleView = (TextView) findViewById(R.id.securty_his_dev_title);
        titleView.setText("设备名称：" + devInfo.dev_name);

        locateView = (TextView) findViewById(R.id.securty_his_dev_locate);
        locateView.setText("设备位置：" + devInfo.dev_locate);

        statusView = (TextView) findViewById(R.id.securty_his_dev_info);
        // The state is read once here; later changes arrive through alarmListener.onSecurityState.
        statusView.setText("设备状态：" + (SecurityMgr.isSecurityOn() ? "开启" : "关闭"));

        clearAlarmButton = (Button) findViewById(R.id.btn_clear_alarm);
        clearAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAlarmRecords();
            }
        });
        // dev_trigger 1 starts the alarm animation and shows the clear button; any other value
        // stops the animation and hides the button.
        if (devInfo.dev_trigger == 1) {
            alarmBackground.setAnimating(true);
            ViewUtil.setVisibilityIfChanged(clearAlarmButton, View.VISIBLE);
        } else {
            alarmBackground.setAnimating(false);
            ViewUtil.setVisibilityIfChanged(clearAlarmButton, View.GONE);
        }

        // Registered here and removed in onDestroy, so the callbacks below act on this screen only
        // while it exists.
        SecurityMgr.addListener(alarmListener);

        safetyInfoList = (ListView) findViewById(R.id.safety_info_list);
        adapter = new SecurityItemAdapter(this);
        safetyInfoList.setAdapter(adapter);

        loadSecurityHistory();
    }

    private SecurityMgr.SecurityListener alarmListener = new SecurityMgr.SecurityListener() {
        @Override
        public void onDevAlarm(SecurityDevInfo dev) {
            // Only alarms for the device on this screen reload the list and restart the alarm
            // state. loadSecurityHistory already routes its progress and list updates to the UI
            // thread, so it is called directly while the view changes here are posted.
            if (dev.dev_id == devInfo.dev_id) {
                // 重新加载报警记录
                loadSecurityHistory();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        alarmBackground.setAnimating(true);
                        ViewUtil.setVisibilityIfChanged(clearAlarmButton, View.VISIBLE);
                    }
                });
            }
        }

        // Posts to the main thread like the other callbacks, since the state can change on a
        // worker thread.
        @Override
        public void onSecurityState(final boolean switchState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusView.setText("设备状态：" + (switchState ? "开启" : "关闭"));
                    refreshDeviceIcon();
                }
            });
        }

        @Override
        public void onClearAll() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    alarmBackground.setAnimating(false);
                    ViewUtil.setVisibilityIfChanged(clearAlarmButton, View.GONE);
                }
            });
        }

        @Override
        public void onDevCleared(String devId) {
            // The incoming id is a String, so the device id is converted to text before comparing.
            if (devId.equals(String.valueOf(devInfo.dev_id))) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        alarmBackground.setAnimating(false);
                        ViewUtil.setVisibilityIfChanged(clearAlarmButton, View.GONE);
                    }
                });
            }
        }
    };

    /**
     * Chooses icon state 2 when the device is found and not available, otherwise state 1 if
     * security is on and state 0 if it is off; a device missing from DeviceManager falls through
     * to the security check. The chosen id is also stored back into devInfo.res_id.
     */
    private void refreshDeviceIcon() {
        DumbDevice dev = DeviceManager.getDeviceById(devInfo.dev_id);
        if (dev != null && !dev.b_available) {
            devInfo.res_id = DeviceManager.getDeviceIcon(devInfo.dev_type, null, 2);
        } else {
            if (SecurityMgr.isSecurityOn()) {
                devInfo.res_id = DeviceManager.getDeviceIcon(devInfo.dev_type, null, 1);
            } else {
                devInfo.res_id = DeviceManager.getDeviceIcon(devInfo.dev_type, null, 0);
            }
        }
        deviceIconView.setImageResource(devInfo.res_id);
    }

    /**
     * 加载设备触发记录
     */
    private void loadSecurityHistory() {
        ResultCallback<ApiResult> callback = new ResultCallback<ApiResult>() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onFailure(int code, String msg) {
                ToastUtil2.show(msg);
                hideProgress();
            }

            @Override
            public void onSuccess(ApiResult result) {
                // Both query paths are expected to put a list of DumbDevice into result.data;
                // queryAlarmHistory converts its records into that form before calling back.
                final ArrayList<DumbDevice> items = (ArrayList<DumbDevice>) result.data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty list leaves the adapter's current rows unchanged; for
                        // example a successful query with zero records does not clear rows already
                        // shown.
                        if (items != null && !items.isEmpty()) {
                            adapter.setItems(items);
                        }
                    }
                });
                // hideProgress posts its own runnable, so it can be called from whatever thread
                // delivers onSuccess.
                hideProgress();
            }
        };
        // dev_type 46 reads its records through queryAlarmHistory, and every other type uses
        // queryDevHistorys. Clearing in clearAlarmRecords follows the same split.
        if (devInfo.dev_type == 46) {
            queryAlarmHistory(String.valueOf(devInfo.dev_id), callback);
        } else {
            SecurityBiz.queryDevHistorys(String.valueOf(devInfo.dev_id), callback);
        }
    }

    /**
     * 查询报警记录
     */
    private void queryAlarmHistory(final String devId, final ResultCallback<ApiResult> callback) {
        // The whole query, including onStart, runs on a worker thread; showProgress and
        // hideProgress post to the main thread, so calling them from here is fine.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                ApiResult result = SecurityBiz.queryLockAlertRecords(devId);
                // A failed result reports its code inside the message, and the toast in onFailure
                // shows it.
                if (!result.isSuccess()) {
                    // 提示错误信息
                    callback.onFailure(result.code, "查询警报记录失败（" + result.code + "）");
                } else {
                    List<DatedItem> datedItems = (List<DatedItem>) result.data;
                    // Null data is reported as a failure with the no-records message, while an
                    // empty list goes on to onSuccess with zero items.
                    if (datedItems == null) {
                        callback.onFailure(result.code, "没有查询到报警记录");
                    } else {
                        List<DumbDevice> items = new ArrayList<DumbDevice>();
                        for (DatedItem untreatedDevice : datedItems) {
                            DumbDevice item = new DumbDevice();
                            item.sensor = new SensorTempDeviceInfo();
                            item.dev_name = untreatedDevice.getName();
                            // Each record's date becomes text in the pattern year-month-day
                            // hour:minute:second on a 24-hour clock and is stored as the sensor
                            // send_time.
                            item.sensor.send_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                    .format(untreatedDevice.getDate());
                            items.add(item);
                        }
                        // Replacing result.data with the converted list means onSuccess reads
                        // DumbDevice items on both query paths.
                        result.data = items;

                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }
                }
            }
        });
    }

    /**
     * 清除报警记录
     */
    private void clearAlarmRecords() {
        // Progress is shown before the worker starts and hidden in the posted runnable below,
        // whatever the outcome.
        showProgress();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                final ApiResult result;
                if (devInfo.dev_type == 46) {
                    result = SecurityBiz.clearLockAlarm(String.valueOf(devInfo.dev_id));
                } else {
                    result = SecurityBiz.clearAlarm(String.valueOf(devInfo.dev_id));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A retryable result is checked first and shows the network message; any
                        // other failure shows its code; only success stops the animation and hides
                        // the clear button.
                        if (result.isRetryable()) {
                            Toast.makeText(context3, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                        } else if (!result.isSuccess()) {
                            Toast.makeText(context3, "操作异常(" + result.code + ")", Toast.LENGTH_SHORT).show();
                        } else {
                            alarmBackground.setAnimating(false);
                            ViewUtil.setVisibilityIfChanged(clearAlarmButton, View.GONE);
                        }
                        hideProgress();
                    }
                });
            }
        });
    }

    /**
     * Posting lets this be called from worker threads; show and hide requests run on the main
     * looper in the order they were posted.
     */
    private void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressLayout, View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops SecurityMgr callbacks from posting view updates for this
        // screen after it is destroyed.
        SecurityMgr.removeListener(alarmListener);
    }

}
