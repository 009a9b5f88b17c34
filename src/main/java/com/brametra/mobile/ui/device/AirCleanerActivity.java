/*
 * Queries and controls an air purifier through a central device, keeping the device object's
 * fields as the local copy of its state. refreshStatus sends a "query" command on a worker thread
 * and copies the reply into device. Each user action builds a full state JSON from those fields
 * with buildStatusJson, changes one key, and passes it to sendCommand, which sends it and on
 * success writes the sent values back into device. updateViews then rebuilds the six function
 * tiles and the header widgets from device on the UI thread. FuncAdapter dispatches tile clicks by
 * grid position, so the tile order in defaultFuncItems, buildFuncLabels, updateViews and bindItem
 * must stay the same.
 */
package com.brametra.mobile.ui.device;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.adapter.BaseItemAdapter;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device.DeviceControl;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ThreadUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 空气净化器设备
 */
public class AirCleanerActivity extends AbsDumbDevActivity implements View.OnClickListener {

    /**
     * Holds six tiles in a fixed order: mode, speed, timer, anion, ozone, UV.
     */
    private FuncAdapter funcAdapter;
    private TextView switchText, pmValueText;
    private ImageView lockIcon, switchIcon;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_air_cleaner_activity;
    }

    /**
     * Binds the views once the layout is set, shows unchecked default tiles before any state is
     * known, then starts a query so the tiles can reflect the device.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        GridView gridView = (GridView) findViewById(R.id.gridView);
        switchText = (TextView) findViewById(R.id.tv_aircleaner_switch);
        pmValueText = (TextView) findViewById(R.id.tv_pmValue);
        lockIcon = (ImageView) findViewById(R.id.iv_aircleaner_lock);
        switchIcon = (ImageView) findViewById(R.id.iv_aircleaner_switch);

        findViewById(R.id.ll_click_power).setOnClickListener(this);
        findViewById(R.id.ll_click_lock).setOnClickListener(this);

        funcAdapter = new FuncAdapter(context);
        gridView.setAdapter(funcAdapter);

        funcAdapter.replaceItems(defaultFuncItems());

        refreshStatus();
    }

    @Override
    public void refreshDevice() {
        refreshStatus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_click_lock:
                toggleLock();
                break;
            case R.id.ll_click_power:
                togglePower();
                break;
        }
    }

    /**
     * Runs the query on a ThreadUtil worker and stores each reply field in device, using a default
     * when a key is missing. A missing "status" becomes 2, which is neither 0 nor 1: updateViews
     * then fills the labelled tiles but shows the PM placeholder, and sendCommand rejects every
     * command except power.
     */
    private void refreshStatus() {
        ThreadUtil.execute(new Runnable() {

            @Override
            public void run() {

                showProgress();

                ApiResult result = DeviceControl.sendDeviceCommand(UserManager.getUserInfo(), WiseDeviceManager.getCenterDevId(),
                        "general", "query", null, device.addr_str, String.valueOf(device.dev_id), device.product_code);
                // Only a local error marks the device unavailable, so a failure reported by the
                // remote side keeps the controls enabled.
                updateAvailable(!result.isLocalError());

                // Progress is hidden on both paths; on success it is hidden only after the fields
                // and views are updated.
                if (!result.isSuccess()) {
                    ToastUtil2.show(result.message);
                    hideProgress();
                } else {
                    // 把结果记录到 device 对象中
                    JSONObject response = (JSONObject) result.data;
                    // When the reply carries no data, device and the views stay as they were.
                    if (response != null) {
                        device.switch_status = response.optInt("status", 2);
                        device.air_cleaner_mode = response.optInt("mode", 1);
                        device.air_cleaner_lock = response.optInt("lock", 0);
                        device.air_cleaner_uv = response.optInt("uv", 0);
                        device.air_cleaner_anion = response.optInt("anion", 0);
                        device.air_cleaner_ozone = response.optInt("ozone", 0);
                        device.air_cleaner_speed = response.optInt("speed", 1);
                        device.air_cleaner_shut_time = response.optInt("shut_time", 1);
                        device.air_cleaner_quality = response.optInt("air_quality", 0);
                        device.air_cleaner_pm25 = response.optInt("pm2.5", 0);
                        device.air_cleaner_filter_life = response.optInt("filter_life", 0);

                        updateViews();

                    }

                    hideProgress();

                }

            }

        });
    }

    /**
     * 发送控制指令
     */
    private void sendCommand(final JSONObject jsonObject) {
        // 如果当前是关闭状态则不能发送其他功能命令
        // 除非是开关指令
        if (!jsonObject.optBoolean("isOpenAction", false) && device.switch_status != 1) {
            ToastUtil2.show("空气净化器没有打开");
            return;
        }

        ThreadUtil.execute(new Runnable() {

            @Override
            public void run() {

                showProgress();

                // The command verb follows the "status" in the JSON, not the action. For example,
                // a lock toggle while the unit is on carries status 1 and is sent as "open".
                String statusValue = jsonObject.optInt("status", 0) == 0 ? "close" : "open";

                ApiResult result = DeviceControl.sendDeviceCommand(UserManager.getUserInfo(), WiseDeviceManager.getCenterDevId(),
                        "general", statusValue, jsonObject.toString(), device.addr_str, String.valueOf(device.dev_id), device.product_code);
                // Unlike refreshStatus, progress is hidden before the result is examined.
                updateAvailable(!result.isLocalError());
                hideProgress();

                if (!result.isSuccess()) {

                    // The failure toast is posted to the UI thread because this code runs on the
                    // worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil2.show(result.message);
                        }
                    });
                } else {
                    // 记录到设备中
                    int status = jsonObject.optInt("status");
                    boolean statusChange = status != device.switch_status;
                    device.switch_status = status;

                    // Other screens are told to refresh only when the power state really changes.
                    if (statusChange) {
                        DeviceManager.broadcastDeviceRefresh();
                    }

                    // Device fields take the values that were sent, not values read back from the
                    // unit.
                    device.air_cleaner_mode = jsonObject.optInt("mode");
                    device.air_cleaner_lock = jsonObject.optInt("lock");
                    device.air_cleaner_uv = jsonObject.optInt("uv");
                    device.air_cleaner_anion = jsonObject.optInt("anion");
                    device.air_cleaner_ozone = jsonObject.optInt("ozone");
                    device.air_cleaner_speed = jsonObject.optInt("speed");
                    // Speed is kept only in manual mode (2). In auto or sleep mode the stored
                    // speed becomes 1 whatever was sent; for example, sending speed 3 in mode 1
                    // stores 1.
                    if (device.air_cleaner_mode != 2)// 不是手动模式
                    {
                        device.air_cleaner_speed = 1;
                    }
                    device.air_cleaner_shut_time = jsonObject.optInt("shut_time");

                    updateViews();

                }

            }

        });
    }

    /**
     * 构建当前状态json
     */
    private JSONObject buildStatusJson() {
        // Snapshots the eight controllable fields. Read-only values such as air quality, PM2.5 and
        // filter life are left out. If put throws, the partly filled object is still returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", device.switch_status);
            jsonObject.put("mode", device.air_cleaner_mode);
            jsonObject.put("lock", device.air_cleaner_lock);
            jsonObject.put("uv", device.air_cleaner_uv);
            jsonObject.put("anion", device.air_cleaner_anion);
            jsonObject.put("ozone", device.air_cleaner_ozone);
            jsonObject.put("speed", device.air_cleaner_speed);
            jsonObject.put("shut_time", device.air_cleaner_shut_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Status 0 becomes 1, and any other value (1, or the query default 2) becomes 0. isOpenAction
     * lets this command through sendCommand's power-off check.
     */
    private void togglePower() {
        JSONObject jsonObject = buildStatusJson();
        try {
            jsonObject.put("isOpenAction", true);
            jsonObject.put("status", device.switch_status == 0 ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(jsonObject);
    }

    /**
     * A lock of 0 becomes 1; any other value becomes 0.
     */
    private void toggleLock() {
        JSONObject jsonObject = buildStatusJson();
        try {
            jsonObject.put("lock", device.air_cleaner_lock == 0 ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(jsonObject);
    }


    /**
     * 切换模式 (1-3)
     * auto = 1;
     * manual = 2;
     * sleep = 3;
     */
    private void switchMode() {
        // Cycles 1→2→3→1; any value of 3 or more wraps to 1.
        JSONObject jsonObject = buildStatusJson();
        try {
            jsonObject.put("mode", device.air_cleaner_mode >= 3 ? 1 : device.air_cleaner_mode + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(jsonObject);
    }

    /**
     * 定时时间切换
     */
    private void cycleShutTime() {
        // Doubles the hours: 1→2→4→8, and any value of 8 or more wraps to 1.
        JSONObject jsonObject = buildStatusJson();
        try {
            jsonObject.put("shut_time", device.air_cleaner_shut_time >= 8 ? 1 : device.air_cleaner_shut_time * 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(jsonObject);
    }

    /**
     * 风速切换
     */
    private void cycleSpeed() {
        // Cycles 1→2→3→4→1; any value of 4 or more wraps to 1.
        JSONObject jsonObject = buildStatusJson();
        try {
            jsonObject.put("speed", device.air_cleaner_speed >= 4 ? 1 : device.air_cleaner_speed + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(jsonObject);
    }

    /**
     * 0 becomes 1; any other value becomes 0. The ozone and UV toggles below follow the same rule.
     */
    private void toggleAnion() {
        JSONObject jsonObject = buildStatusJson();
        try {
            jsonObject.put("anion", device.air_cleaner_anion == 0 ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(jsonObject);
    }

    private void toggleOzone() {
        JSONObject jsonObject = buildStatusJson();
        try {
            jsonObject.put("ozone", device.air_cleaner_ozone == 0 ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(jsonObject);
    }

    private void toggleUv() {
        JSONObject jsonObject = buildStatusJson();
        try {
            jsonObject.put("uv", device.air_cleaner_uv == 0 ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(jsonObject);
    }

    /**
     * Returns labels in tile order. A mode other than 1 or 2 is labelled sleep, and a speed other
     * than 1–3 is labelled super-high. The timer label is the hour count plus the unit, e.g. 4
     * gives "4小时".
     */
    private String[] buildFuncLabels() {
        String modeLabel = device.air_cleaner_mode == 1 ? "自动模式" : (device.air_cleaner_mode == 2 ? "手动模式" : "睡眠模式");
        String speedLabel = device.air_cleaner_speed == 1 ? "低风速" : device.air_cleaner_speed == 2 ? "中风速" : (device.air_cleaner_speed == 3 ? "高风速" : "超高风速");
        String shutTimeLabel = device.air_cleaner_shut_time + "小时";
        String anionLabel = "负离子" + (device.air_cleaner_anion == 0 ? "关" : "开");
        String ozoneLabel = "臭氧" + (device.air_cleaner_ozone == 0 ? "关" : "开");
        String uvLabel = "紫外线" + (device.air_cleaner_uv == 0 ? "关" : "开");
        return new String[]{modeLabel, speedLabel, shutTimeLabel, anionLabel, ozoneLabel, uvLabel};
    }

    /**
     * When status is 0, it swaps in a fresh default list with every tile unchecked. Otherwise it
     * edits the adapter's current items in place on the calling thread, then posts the widget
     * changes to the UI thread.
     */
    private void updateViews() {

        final List<FuncItem> items;

        if (device.switch_status == 0) {
            items = defaultFuncItems();
        } else {
            // The indexed writes need the adapter to hold six items; the defaults set in
            // onContentChanged provide them.
            items = funcAdapter.getItems();

            String[] labels = buildFuncLabels();


            items.get(0).title = labels[0];
            items.get(0).checked = true;
            items.get(1).title = labels[1];
            // The speed tile is checked only in manual mode. bindItem reads this flag to decide
            // whether a speed change is allowed.
            items.get(1).checked = device.air_cleaner_mode == 2;
            items.get(2).title = labels[2];
            items.get(2).checked = true;
            items.get(3).title = labels[3];
            items.get(3).checked = device.air_cleaner_anion == 1;
            items.get(4).title = labels[4];
            items.get(4).checked = device.air_cleaner_ozone == 1;
            items.get(5).title = labels[5];
            items.get(5).checked = device.air_cleaner_uv == 1;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchText.setText(device.switch_status == 0 ? "关" : "开");
                // The PM2.5 value is shown only when status is 1; any other status shows a
                // placeholder in black.
                pmValueText.setText(device.switch_status == 1 ? String.valueOf(device.air_cleaner_pm25) : "\u2015\u2015");
                pmValueText.setTextColor(getResources().getColor(device.switch_status == 1 ? R.color.orange : R.color.black));
                ImageLoader.loadImageResource(switchIcon, device.switch_status == 0 ? R.drawable.device_close_normal : R.drawable.device_open_normal);
                ImageLoader.loadImageResource(lockIcon, device.air_cleaner_lock == 0 ? R.drawable.aircleaner_bh_on : R.drawable.aircleaner_bh_off);

                funcAdapter.replaceItems(items);
            }
        });


    }

    /**
     * Arrays.asList gives a fixed-size list, so later code can change the items' fields but cannot
     * add or remove tiles.
     */
    private List<FuncItem> defaultFuncItems() {
        return Arrays.asList(
                new FuncItem("自动模式", false, R.drawable.aircleaner_model_on, R.drawable.aircleaner_model_off),
                new FuncItem("风速", false, R.drawable.aircleaner_windspeed_on, R.drawable.aircleaner_windspeed_off),
                new FuncItem("1小时", false, R.drawable.aircleaner_timing_on, R.drawable.aircleaner_timing_off),
                new FuncItem("负离子", false, R.drawable.aircleaner_anion_on, R.drawable.aircleaner_anion_off),
                new FuncItem("臭氧", false, R.drawable.aircleaner_ozone_on, R.drawable.aircleaner_ozone_off),
                new FuncItem("紫外线", false, R.drawable.aircleaner_ultraviolet_on, R.drawable.aircleaner_ultraviolet_off)
        );
    }

    /**
     * updateViews changes title and checked; checked chooses which of the two drawables getIcon
     * returns.
     */
    private class FuncItem {
        String title;
        boolean checked;
        @DrawableRes
        int onIcon, offIcon;

        private FuncItem(String title, boolean checked, int onIcon, int offIcon) {
            this.title = title;
            this.checked = checked;
            this.onIcon = onIcon;
            this.offIcon = offIcon;
        }

        @DrawableRes
        int getIcon() {
            return checked ? onIcon : offIcon;
        }
    }

    private class FuncAdapter extends BaseItemAdapter<FuncItem> {

        FuncAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId(int i) {
            return R.layout.item_air_cleaner_func;
        }

        @Override
        public void bindItem(final int position, final FuncItem item, ViewHolder holder) {
            holder.setText(R.id.tv_funcName, item.title);
            ImageLoader.loadImageResource((ImageView) holder.findView(R.id.tv_funcIcon), item.getIcon());

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position == 0) {
                        switchMode();
                    } else if (position == 1) {
                        // When the unit is off, every tile is unchecked, so this message appears
                        // instead of a command. In auto or sleep mode the message appears as well.
                        if (!item.checked) {
                            ToastUtil2.show("目前模式下不能调节风速");
                        } else {
                            cycleSpeed();
                        }
                    } else if (position == 2) {
                        // The timer, anion, ozone, UV and mode actions are not checked here;
                        // sendCommand refuses them when the unit is not on.
                        cycleShutTime();
                    } else if (position == 3) {
                        toggleAnion();
                    } else if (position == 4) {
                        toggleOzone();
                    } else if (position == 5) {
                        toggleUv();
                    }
                }
            };

            holder.findView(R.id.tv_funcName).setOnClickListener(listener);
            holder.findView(R.id.tv_funcIcon).setOnClickListener(listener);
        }

    }


}
