/*
 * Shows a touch switch's on/off state and toggles it. When the content is set, it queries the
 * device's status ("general"/"query") and stores the returned status on the device. A tap on the
 * state icon sends DeviceCenter.sendDumbCommand, and on success changes the local device status
 * and broadcasts a refresh. Both paths redraw through refreshSwitchView, which reads only
 * device.switch_status.
 */
package com.brametra.mobile.ui.device;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.DeviceCenter;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.helper.ImageLoader;

import org.app.base.log.LogManager;
import org.json.JSONObject;

/**
 * 触摸开关控制
 */
public class SensorSwitchPowerActivity extends AbsDumbDevActivity implements View.OnClickListener {

    private ImageView stateIcon;
    private TextView stateText;

    @Override
    public int getLayoutResId() {
        return R.layout.a_sensor_switch_power;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // The query is sent before stateIcon and stateText are looked up. The result callback
        // draws through runOnUiThread, which needs those views.
        querySwitchStatus();

        stateIcon = (ImageView) findViewById(R.id.iv_sensor_state);
        stateIcon.setOnClickListener(this);
        stateText = (TextView) findViewById(R.id.tv_sensor_state);
    }

    private void querySwitchStatus() {
        ApiResult result = new ApiResult();
        result.code = -1;
        DeviceControlUtil control = new DeviceControlUtil(new DeviceControlUtil.CommandCallback() {
            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    JSONObject json = (JSONObject) result.data;
                    // optInt gives 0 when "status" is absent, so a success without that field
                    // shows the switch as closed.
                    device.switch_status = json.optInt("status");
                } else {
                    LogManager.debug("SensorSwitchPower", "ui_proc() 触摸开关状态失败：" + result.message);
                }
                // The toast text is set only on failure. On success the null message suppresses
                // the toast, but the view is still redrawn.
                final String message = !result.isSuccess() ? result.message : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(message)) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                        refreshSwitchView();
                        hideProgress();
                    }
                });
            }
        });
        control.sendCommand("general", "query", "", device.addr_str,
                device.dev_id + "", device.product_code);
        showProgress();
    }

    @Override
    public void refreshDevice() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshSwitchView();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_sensor_state:
                showProgress();
                DeviceCenter.sendDumbCommand(device, new DeviceControlUtil.CommandCallback() {
                    @Override
                    public void onResult(final ApiResult result) {
                        // Only a local error marks the device unavailable.
                        updateAvailable(!result.isLocalError());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.isSuccess()) {
                                    // The local status changes only after the device confirms
                                    // success. Any failure just shows its code.
                                    device.switchStatus();
                                    BroadcastHelper.sendRefreshBroadcast();
                                    refreshSwitchView();
                                } else {
                                    ToastUtil2.show("操作失败（"
                                            + result.code + "）");
                                }
                            }
                        });
                        hideProgress();
                    }
                });
                break;
        }
    }

    private void refreshSwitchView() {
        final int switchStatus = device.switch_status;
        // Only status 1 counts as on. For example, 0 or 2 both show the closed icon, the "已关闭"
        // text and gray.
        final boolean isOn = switchStatus == 1;
        ImageLoader.loadImageResource(stateIcon, isOn ?
                R.drawable.icon_sensor_switch_power_open : R.drawable.icon_sensor_switch_power_close);
        stateText.setText(isOn ? "已打开" : "已关闭");
        stateText.setTextColor(getResources().getColor(isOn ?
                com.brametra.sdk.R.color.theme_main_blue : com.brametra.sdk.R.color.theme_dark_gray));
    }
}
