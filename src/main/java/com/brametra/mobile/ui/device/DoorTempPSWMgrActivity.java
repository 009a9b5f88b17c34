/*
 * Manages the single temporary password of a door lock: it shows the current password and when it
 * expires, creates a new random one, or clears it. Each device call runs through ThreadUtil off
 * the main thread, then posts its result and the progress-indicator changes back with
 * runOnUiThread. The ViewFlipper has a status page (child 0) and a setup page with hour, minute
 * and count pickers (child 1). After any successful change, refreshState queries the lock again
 * and decides which of the cancel, send and reset buttons are shown.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.ui.security.LockState;
import com.brametra.mobile.ui.security.SecurityBiz;
import com.brametra.mobile.view.PickerView;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DoorTempPSWMgrActivity extends Activity implements View.OnClickListener {
    private DumbDevice device;
    private int devId;

    private ViewFlipper flipper;

    private PickerView hourPicker;
    private PickerView minutePicker;
    private PickerView countPicker;

    private View cancelView;
    private View sendView;
    private TextView resetView;

    private TextView pswText;
    private TextView timeLeftText;
    private View progressView;
    private String[] hourItems;
    private String[] countItems;

    /**
     * Passes the device id as the "dev_id" extra, which onCreate reads back.
     */
    public static void start(final Context context, final int devId) {
        Intent intent = new Intent(context, DoorTempPSWMgrActivity.class);
        intent.putExtra("dev_id", devId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitleBar.addTitleBarWithLayout(this, "临时密码", R.layout.a_door_temp_psd_mgr);
        // A missing extra gives -1, which is then looked up as the string "-1".
        devId = getIntent().getIntExtra("dev_id", -1);
        device = DeviceManager.getDeviceByIdStr(devId + "");
        // Finishes before any view is bound, so only the toast is shown and onResume never runs.
        if(device == null){
            ToastUtil2.show("设备信息获取失败");
            finish();
            return;
        }
        // initOptions must run first, because initViews wraps hourItems and countItems in lists.
        initOptions();
        initViews();
        refreshState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        flipper.setDisplayedChild(0);
        refreshState();
    }

    private void initViews(){
        flipper = (ViewFlipper) findViewById(R.id.vf_container);
        cancelView = findViewById(R.id.tv_cancel_psw);
        // All three action buttons start hidden, and refreshState decides which ones to show once
        // the lock has answered.
        cancelView.setVisibility(View.GONE);
        sendView = findViewById(R.id.tv_send_psw);
        sendView.setVisibility(View.GONE);

        resetView = (TextView) findViewById(R.id.tv_reset_psw);
        resetView.setVisibility(View.GONE);
        resetView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        sendView.setOnClickListener(this);

        findViewById(R.id.tv_create_psw).setOnClickListener(this);

        hourPicker = (PickerView) findViewById(R.id.pv_hour);
        hourPicker.setDatas(Arrays.asList(hourItems));
        hourPicker.setOnSelectedListener(new PickerView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, String text) {
                // Index 0 is "0时". With it the minutes start at 1, so the two pickers together
                // cannot give a zero duration. Any larger hour value allows "0分".
                if (index == 0) {
                    minutePicker.setDatas(buildMinuteList(1, 59, "分"));
                } else {
                    minutePicker.setDatas(buildMinuteList(0, 59, "分"));
                }
            }
        });
        minutePicker = (PickerView) findViewById(R.id.pv_minute);
        minutePicker.setDatas(buildMinuteList(1, 59, "分"));

        countPicker = (PickerView) findViewById(R.id.pv_num);
        countPicker.setDatas(Arrays.asList(countItems));

        pswText = (TextView) findViewById(R.id.tv_psw);
        timeLeftText = (TextView) findViewById(R.id.tv_timeleft);
        progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send_psw:
                DoorSendTempPSWActivity.start(this, devId);
                break;
            case R.id.tv_reset_psw:
                flipper.setDisplayedChild(1);
                break;
            case R.id.tv_cancel_psw:
                cancelPassword();
                break;
            case R.id.tv_create_psw:
                createPassword();
                break;
        }
    }

    private void createPassword() {
        // Every picker entry is a number followed by a one-character unit, so the last character
        // is the unit and the rest is parsed as the number.
        String hourValue = hourPicker.getSelectData();
        String hourUnit = hourValue.substring(hourValue.length() - 1, hourValue.length());
        int amount = 0;
        int time;
        try {
            amount = Integer.parseInt(hourValue.substring(0, hourValue.length() - 1));
            String minuteValue = minutePicker.getSelectData();
            time = Integer.parseInt(minuteValue.substring(0, minuteValue.length() - 1));
        } catch (Exception e) {
            time = 0;
        }

        if ("天".equals(hourUnit)) {
            // Example: "2天" with "15分" gives 15 + 2*24*60 = 2895 minutes. "5时" with "0分" gives
            // 300.
            time += amount * 24 * 60;
        } else if ("时".equals(hourUnit)) {
            time += amount * 60;
        }

        if (time <= 0) {
            ToastUtil2.show("有效时间设置必须大于0分钟");
            return;
        }
        String countValue = countPicker.getSelectData();
        // "255次" parses to 255. The count list starts at 1, so this check only catches a value
        // that the parse turns into zero or less.
        int count = Integer.parseInt(countValue.substring(0, countValue.length()-1));
        if(count<=0){
            ToastUtil2.show("有效次数必须大于0次");
            return;
        }

        // Copied into final locals so the background Runnable can capture them.
        final int minutes = time;
        final int passCount = count;
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();
                // Six digits; the first is 1–9, since setTempPassword takes 100000..999999 only.
                SecureRandom random = new SecureRandom();
                String password = "";
                for(int i=0;i<6;i++){
                    password += (i == 0 ? 1 + random.nextInt(9) : random.nextInt(10));
                }
                final ApiResult result = SecurityBiz.setTempPassword(device, minutes, passCount, password);
                // The result and then hideProgress are both posted to the UI thread in that order,
                // so the spinner goes away after the result has been applied.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            ToastUtil2.show("设置临时密码成功");
                            // On success, returns to the status page and re-reads the lock instead
                            // of trusting the values just sent.
                            flipper.setDisplayedChild(0);
                            refreshState();
                        } else {
                            ToastUtil2.show("设置临时密码失败："+result.code);
                        }
                    }
                });
                hideProgress();
            }
        });

    }

    private void cancelPassword() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();
                // On success the status is refreshed, and this hides the cancel and send buttons
                // once the lock reports no password.
                final ApiResult result = SecurityBiz.clearTempPassword(device);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            ToastUtil2.show("取消临时密码成功");
                            refreshState();
                        } else {
                            ToastUtil2.show("取消临时密码失败："+result.code);
                        }
                    }
                });
                hideProgress();
            }
        });

    }

    private void refreshState() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();
                final ApiResult result = SecurityBiz.queryTempPassword(device);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            LockState lockState = (LockState) result.data;
                            // A password counts as unusable when it is empty, when its minutes
                            // left are negative, or when its uses left are zero or fewer. Only the
                            // reset button is offered then, labelled for first-time setup.
                            if(TextUtils.isEmpty(lockState.getPassword()) || lockState.getLeftMinutes()<0 || lockState.getLeftCount()<=0){
                                timeLeftText.setText("您当前没有可用的临时密码，请设置");
                                pswText.setText("- - - - - -");
                                resetView.setVisibility(View.VISIBLE);
                                resetView.setText("设置临时密码");
                                cancelView.setVisibility(View.GONE);
                                sendView.setVisibility(View.GONE);
                                return;
                            }
                            cancelView.setVisibility(View.VISIBLE);
                            sendView.setVisibility(View.VISIBLE);
                            resetView.setVisibility(View.VISIBLE);
                            // The stored password is shown with a "10" prefix and a "#" suffix.
                            pswText.setText("10" + lockState.getPassword() + "#");

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            int preMonth = calendar.get(Calendar.MONTH);
                            int preDay = calendar.get(Calendar.DAY_OF_MONTH);
                            // The expiry is found by adding the minutes left to the current time.
                            // Example: at 23:50 on 3 March, 20 minutes left gives 00:10 on 4
                            // March, shown as "3月4日" because Calendar.MONTH counts from 0.
                            calendar.add(Calendar.MINUTE, lockState.getLeftMinutes());
                            int month = calendar.get(Calendar.MONTH);
                            int day = calendar.get(Calendar.DAY_OF_MONTH);
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            String dateFormat = "" + (month + 1) + "月" + day + "日 ";
                            // Only month and day are compared. An expiry on the same calendar day
                            // is written as "今天".
                            if (preMonth == month && preDay == day) {
                                dateFormat = "今天 ";
                            }

                            timeLeftText.setText(getString(R.string.door_temp_info, lockState.getLeftCount(), dateFormat, hour, minute));
                        } else {
                            // On a failed query only the reset button is set up. The cancel and
                            // send buttons keep whatever visibility they had before.
                            timeLeftText.setText("获取临时密码失败");
                            pswText.setText("- - - - - -");
                            resetView.setVisibility(View.VISIBLE);
                            resetView.setText("设置临时密码");
                        }
                    }
                });
                hideProgress();
            }
        });

    }

    private void initOptions() {
        // The hour options mix hours and days, and createPassword tells them apart by the trailing
        // "时" or "天".
        hourItems = new String[]{"0时", "1时", "2时", "5时", "10时", "1天", "2天", "3天", "7天", "15天", "21天", "30天", "45天"};
        countItems = new String[]{"1次", "2次", "3次", "5次", "10次", "20次", "50次", "100次", "255次"};
    }

    private List<String> buildMinuteList(int begin, int end, String postfix) {
        // Both ends are included. For example, (1, 59, "分") gives "1分" to "59分", which is 59
        // entries.
        List<String> result = new ArrayList<String>();
        for (int i = begin; i <= end; i++) {
            result.add(i + postfix);
        }
        return result;
    }

    private void showProgress() {
        // Posted to the UI thread so the background runnables can call it directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
