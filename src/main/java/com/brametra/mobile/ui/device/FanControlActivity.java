/*
 * Sends fan remote key presses for a device whose screen frame comes from AbsDumbDevActivity. Each
 * of four image buttons maps to a key name sent as a "fan" command, and one shared
 * DeviceControlUtil handles every result. The fan's state is never read back, so refreshDevice
 * draws nothing and the user gets only pass/fail feedback.
 */
package com.brametra.mobile.ui.device;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.sdk.api.ApiResult;

/**
 * 风扇
 * 
 */
public class FanControlActivity extends AbsDumbDevActivity implements View.OnClickListener {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_fan_control;
    }

    private ImageView powerButton;
    private ImageView speedButton;
    private ImageView swingButton;
    private ImageView modelButton;
    /**
     * Created once in onContentChanged and reused for every key press; its single callback handles
     * all results.
     */
    private DeviceControlUtil remoteController;

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        powerButton = (ImageView) findViewById(R.id.iv_fan_power);
        speedButton = (ImageView) findViewById(R.id.iv_fan_speed);
        swingButton = (ImageView) findViewById(R.id.iv_fan_swing);
        modelButton = (ImageView) findViewById(R.id.iv_fan_model);

        powerButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        swingButton.setOnClickListener(this);
        modelButton.setOnClickListener(this);

        // 按键结果：失败提示，并结束进度
        remoteController = new DeviceControlUtil(new DeviceControlUtil.CommandCallback() {
            @Override
            public void onResult(ApiResult result) {
                if (!result.isSuccess()) {
                    ToastUtil2.show(result.message);
                }
                // Availability is recorded on every result, false only for a local error; progress
                // ends whether the press succeeded or not.
                updateAvailable(!result.isLocalError());
                hideProgress();
            }
        });
    }

    @Override
    public void refreshDevice() {
    }

    @Override
    public void onClick(View v) {
        String key;
        switch (v.getId()) {
        case R.id.iv_fan_power:
            key = "power";
            break;
        case R.id.iv_fan_speed:
            key = "speed";
            break;
        case R.id.iv_fan_swing:
            key = "swing";
            break;
        case R.id.iv_fan_model:
            key = "model";
            break;
        default:
            // Unknown ids return before sending, so no progress is shown for them.
            return;
        }
        // Sends with an empty parameter and 0. Progress is shown after the send call returns and
        // is hidden by the shared callback.
        remoteController.sendCommandFull("fan", key, "", 0, device.addr_str, device.dev_id + "", device.product_code);
        showProgress();
    }

    @Override
    protected void openDetail() {
        Intent intent = new Intent(this, InfraredDevDetailActivity.class);
        intent.putExtra("dev_id", device.dev_id);
        startActivity(intent);
    }
}
