/*
 * Sends four curtain setup commands (opposite, init, manu and auto), one per button, for the
 * device passed in the dev extra. Each button shows the loading view and sends through a new
 * DeviceControlUtil that shares one callback. The callback turns the result into a short message
 * and posts it as 3002, so the main-thread handler shows it and hides the loading view. It then
 * broadcasts a refresh of all device data.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicetype.ErrorCodes;
import org.app.base.log.LogManager;

import org.json.JSONObject;

public class WiseCurtainSettingsActivity extends Activity {
    /**
     * Static, so it is shared by every instance of this activity and set again from the dev extra
     * on each onCreate.
     */
    private static DumbDevice device;
    private static String TAG = "WiseCurtainSettingsActivity";

    private Context context;
    private RelativeLayout progressView;
    /**
     * Replaced on each click, so only the latest command object is kept.
     */
    private DeviceControlUtil command;
    private ApiResult result;

    /**
     * Created on the main thread; message 3002 carries the text to show and ends loading.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 3002: {
                    String text = (String) msg.obj;
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    progressView.setVisibility(View.GONE);
                }
                break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Shared by all four commands and possibly run off the UI thread, so it reaches views only
     * through the handler message.
     */
    private DeviceControlUtil.CommandCallback callback = new DeviceControlUtil.CommandCallback() {
        @Override
        public void onResult(ApiResult apiResult) {
            result = apiResult;

            // Availability is changed on the instance DeviceManager holds for this id, not on the
            // static device from the extra. With no such instance the method returns before any
            // message or broadcast.
            DumbDevice currentDevice = DeviceManager.getDeviceById(device.dev_id);
            if (currentDevice == null) return;

            String msg;

            if (result.isSuccess()) {
                LogManager.debug(TAG, "控制成功");

                if (!currentDevice.b_available) {
                    currentDevice.b_available = true;
                }

                // A nonzero svc_ret replaces the success text with its error message; a missing
                // svc_ret, or data that is not a JSON object, still reports success.
                try {
                    JSONObject json = (JSONObject) result.data;

                    if (json.has("svc_ret")) {
                        int svcRet = json.getInt("svc_ret");
                        if (svcRet != 0) {
                            msg = ErrorCodes.getErrorMessage(svcRet);
                        } else {
                            msg = "执行成功";
                        }
                    } else {
                        msg = "执行成功";
                    }
                } catch (Exception e) {
                    LogManager.errorWithException(TAG, e);
                    msg = "执行成功";
                }
            } else {
                // Offline codes mark the device unavailable, and every failure shows the same
                // text.
                if (ErrorCodes.isOfflineError(result.code)) {
                    //离线标记为不可用
                    currentDevice.b_available = false;
                }
                msg = "执行失败";
            }

            Message m = handler.obtainMessage(3002, msg);
            handler.sendMessage(m);

            // Refresh broadcast with data_type data_refresh_device_all, sent through the context
            // held by AppRuntime.
            Intent intent = new Intent("com.brametra.data.refresh");
            intent.putExtra("data_type", "data_refresh_device_all");
            AppRuntime.getInstance().context.sendBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitleBar.addTitleBarWithLayout(this, "窗帘设置", R.layout.activity_wise_curtain_settings);

        Intent intent = getIntent();
        if (intent != null) {
            // Without a dev extra, none of the buttons get listeners.
            device = (DumbDevice) intent.getSerializableExtra("dev");

            if (device != null) {
                context = this;

                progressView = (RelativeLayout) findViewById(com.baidu.duer.sdk.R.id.progress);
                // Hidden at start; each click shows it, and message 3002 hides it.
                progressView.setVisibility(View.GONE);

                Button reverseButton = (Button) findViewById(R.id.btn_reverse_curtain);
                Button initButton = (Button) findViewById(R.id.btn_init_curtain);
                Button manualOnButton = (Button) findViewById(R.id.btn_manual_on_curtain);
                Button manualOffButton = (Button) findViewById(R.id.btn_manual_off_curtain);

                reverseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressView.setVisibility(View.VISIBLE);

                        command = new DeviceControlUtil(callback);
                        command.sendCommand("general", "opposite", "", device.addr_str, "" + device.dev_id, device.product_code);
                    }
                });

                initButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressView.setVisibility(View.VISIBLE);

                        command = new DeviceControlUtil(callback);
                        command.sendCommand("general", "init", "", device.addr_str, "" + device.dev_id, device.product_code);
                    }
                });

                manualOnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressView.setVisibility(View.VISIBLE);

                        command = new DeviceControlUtil(callback);
                        command.sendCommand("general", "manu", "", device.addr_str, "" + device.dev_id, device.product_code);
                    }
                });

                manualOffButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressView.setVisibility(View.VISIBLE);

                        command = new DeviceControlUtil(callback);
                        command.sendCommand("general", "auto", "", device.addr_str, "" + device.dev_id, device.product_code);
                    }
                });
            }
        }
    }
}
