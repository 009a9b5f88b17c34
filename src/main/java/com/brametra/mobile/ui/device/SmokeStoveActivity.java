/*
 * Shows and toggles five controls of one device: power, light, air, a stepped fan and a maximum
 * fan setting. Each tap reads the current state from the shared inherited device fields, then
 * sends a command through DeviceControlUtil on a worker thread. After a command, queryStatus
 * fetches the device's state, writes it back into the device fields and calls refreshDevice on the
 * UI thread. onContentChanged must bind the views before the first queryStatus, because
 * refreshDevice dereferences them.
 */
package com.brametra.mobile.ui.device;

import android.view.View;
import android.widget.ImageView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.helper.ThreadUtil;

import org.json.JSONObject;

/**
 * 烟灶
 */
public class SmokeStoveActivity extends AbsDumbDevActivity implements View.OnClickListener {

    private View powerView;
    private View airView, lightView, fanMaxView;
    private ImageView fanView;
    /**
     * Indexed directly by statues_fan: values 0 to 4 each have an icon (0, 3 and 4 share the same
     * one), and refreshDevice skips values of 5 or more.
     */
    private int[] fanIcons = new int[]{
            R.drawable.icon_dev_smoke_fan_4,
            R.drawable.icon_dev_smoke_fan_1,
            R.drawable.icon_dev_smoke_fan_2,
            R.drawable.icon_dev_smoke_fan_4,
            R.drawable.icon_dev_smoke_fan_4
    };

    @Override
    public int getLayoutResId() {
        return R.layout.activity_smoke_stove;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Views are looked up only after super.onContentChanged, so the layout from getLayoutResId
        // is already set; the closing queryStatus makes the first display come from the device
        // rather than stale fields.
        powerView = findViewById(R.id.iv_smoke_power);
        airView = findViewById(R.id.iv_smoke_air);
        lightView = findViewById(R.id.iv_smoke_light);
        fanView = (ImageView) findViewById(R.id.iv_smoke_fan);
        fanMaxView = findViewById(R.id.iv_smoke_fan_max);
        powerView.setOnClickListener(this);
        airView.setOnClickListener(this);
        lightView.setOnClickListener(this);
        fanView.setOnClickListener(this);
        fanMaxView.setOnClickListener(this);
        queryStatus();
    }

    @Override
    public void refreshDevice() {
        powerView.setSelected((device.switch_status == 1));
        airView.setSelected(device.statues_air == 1);
        lightView.setSelected(device.statues_light == 1);
        // The maximum-fan view is lit only at level 3, while the stepped fan view shows the icon
        // for any level; for example, level 3 lights fanMaxView and sets the fan icon to
        // fanIcons[3].
        fanMaxView.setSelected(device.statues_fan == 3);
        if (device.statues_fan < fanIcons.length)
            fanView.setImageResource(fanIcons[device.statues_fan]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_smoke_power:
                if (device.switch_status == 1) sendCommand("close");
                else sendCommand("open");
                break;
            case R.id.iv_smoke_light:
                if (device.statues_light == 1) sendCommand("close_light");
                else sendCommand("open_light");
                break;
            // The fan button cycles off, then 2, then 1, then off: level 2 steps down to 1, level
            // 1 sends close_fan, and any other level, including 0 and 3, jumps to 2.
            case R.id.iv_smoke_fan:
                if (device.statues_fan == 2) sendFanLevel(1);
                else if (device.statues_fan == 1) sendCommand("close_fan");
                else sendFanLevel(2);
                break;
            case R.id.iv_smoke_fan_max:
                // The maximum button toggles only between level 3 and off; from level 1 or 2 it
                // goes straight to 3.
                if (device.statues_fan == 3) sendCommand("close_fan");
                else sendFanLevel(3);
                break;
            case R.id.iv_smoke_air:
                if (device.statues_air == 1) sendCommand("close_air");
                else sendCommand("open_air");
                break;
            default:
                break;
        }
    }

    private void queryStatus() {
        // The request is made on a worker thread, and the device fields are written in the
        // callback before the view update is posted with runOnUiThread.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();
                new DeviceControlUtil(new DeviceControlUtil.CommandCallback() {
                    @Override
                    public void onResult(ApiResult r) {
                        // On failure the device fields keep their previous values and nothing is
                        // redrawn; only the progress indicator is dismissed.
                        if (!r.isSuccess()) {
                            ToastUtil2.show("查询设备信息是失败(" + r.code + ")");
                            hideProgress();
                            return;
                        }
                        JSONObject jo = (JSONObject) r.data;
                        // The power flag is inverted here: status 1 becomes switch_status 0, and
                        // any other value, including a missing key read as 0, becomes 1, which
                        // lights the power view.
                        device.switch_status = (jo.optInt("status") == 1) ? 0 : 1;
                        device.statues_air = jo.optInt("statues_air");
                        device.statues_fan = jo.optInt("statues_fan");
                        device.statues_light = jo.optInt("statues_light");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshDevice();
                                hideProgress();
                            }
                        });
                    }
                }).sendCommand("general", "query", "", device.addr_str, String.valueOf(device.dev_id), device.product_code);
            }
        });
    }

    private void sendCommand(final String cmd) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();
                new DeviceControlUtil(new DeviceControlUtil.CommandCallback() {
                    @Override
                    public void onResult(ApiResult r) {
                        // Success and failure both end in queryStatus, so the views always show
                        // the state the device reports rather than the state the command asked
                        // for; that query shows progress again and hides it when it completes.
                        if (!r.isSuccess()) {
                            ToastUtil2.show("设备控制失败(" + r.code + ")");
                        }
                        queryStatus();
                    }
                }).sendCommand("general", cmd, "", device.addr_str, String.valueOf(device.dev_id), device.product_code);
            }
        });
    }

    private void sendFanLevel(final int level) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();
                new DeviceControlUtil(new DeviceControlUtil.CommandCallback() {
                    @Override
                    public void onResult(ApiResult r) {
                        // A failed fan request stops here without a re-query, so the views keep
                        // their previous fan level.
                        if (!r.isSuccess()) {
                            ToastUtil2.show("打开设备信息是失败(" + r.code + ")");
                            hideProgress();
                            return;
                        }
                        ToastUtil2.show("操作成功");
                        queryStatus();
                    }
                }).sendCommand("general", "open_fan", String.valueOf(level), device.addr_str, String.valueOf(device.dev_id), device.product_code);
            }
        });
    }
}
