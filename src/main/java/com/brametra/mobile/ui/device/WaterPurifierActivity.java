/*
 * Shows a water purifier's working state, TDS reading and three filter-life percentages, and lets
 * the user start a rinse. Once the content view is set, it binds the views and sends a query
 * through ThreadUtil.execute. The query callback copies the JSON fields into the int fields, then
 * switches to the UI thread to draw them with refreshDevice. Tapping the rinse icon sends a
 * control command unless the icon is already selected. On success it marks the status as rinsing
 * and redraws.
 */
package com.brametra.mobile.ui.device;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.helper.ThreadUtil;

import org.json.JSONObject;

public class WaterPurifierActivity extends AbsDumbDevActivity implements View.OnClickListener
{
    private ImageView rinseIcon;
    private TextView statusText;
    private TextView tdsText;
    private TextView filter1LifeText;
    private TextView filter2LifeText;
    private TextView filter3LifeText;

    /**
     * Starting at 1 means a refresh before any query shows statusNames[1], not the empty entry at
     * index 0.
     */
    private int status = 1;
    private int tds;
    private int filter1Life;
    private int filter2Life;
    private int filter3Life;

    /**
     * Indexed directly by status, so index 0 gives an empty label and any value outside 0 to 7
     * would throw ArrayIndexOutOfBoundsException in refreshDevice.
     */
    private static final String[] statusNames = {"", "待机", "冲洗", "制水", "水满", "检修", "保险", "报警"};

    @Override
    public int getLayoutResId() {
        return R.layout.activity_water_purifier;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        rinseIcon = (ImageView) findViewById(R.id.iv_rinse);
        statusText = (TextView) findViewById(R.id.tv_status);
        tdsText = (TextView) findViewById(R.id.tv_tds);
        filter1LifeText = (TextView) findViewById(R.id.tv_l1);
        filter2LifeText = (TextView) findViewById(R.id.tv_l2);
        filter3LifeText = (TextView) findViewById(R.id.tv_l3);

        rinseIcon.setOnClickListener(this);

        // The query starts only after the views are bound, because its callback ends in
        // refreshDevice, which writes to them.
        queryDeviceStatus();
    }

    @Override
    public void refreshDevice() {
        // The icon's selected state also serves as the rinsing flag that startRinse checks.
        rinseIcon.setSelected(status == 2); // 2: rinsing
        statusText.setText(statusNames[status]);
        tdsText.setText(String.valueOf(tds));
        // For example, a filter1Life of 85 is shown as "85%".
        filter1LifeText.setText(filter1Life + "%");
        filter2LifeText.setText(filter2Life + "%");
        filter3LifeText.setText(filter3Life + "%");
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_rinse:
                startRinse();
                break;
        }
    }

    private void queryDeviceStatus()
    {
        ThreadUtil.execute(new Runnable() {
            public void run() {
                showProgress();

                DeviceControlUtil devHelper = new DeviceControlUtil(new DeviceControlUtil.CommandCallback() {
                    public void onResult(ApiResult result) {
                        if (!result.isSuccess()) {
                            ToastUtil2.show("查询设备信息是失败(" + result.code + ")");
                            hideProgress();
                            return;
                        }

                        JSONObject jsonData = (JSONObject) result.data;
                        // A successful query sets device.switch_status to 1 before the fields are
                        // parsed.
                        device.switch_status = 1;

                        // optInt returns 0 for a missing key, so a reply without "status" shows
                        // the empty label from index 0.
                        status = jsonData.optInt("status");
                        tds = jsonData.optInt("TDS");
                        filter1Life = jsonData.optInt("filter_1_life");
                        filter2Life = jsonData.optInt("filter_2_life");
                        filter3Life = jsonData.optInt("filter_3_life");

                        // The fields are set inside the callback, but the views are changed only
                        // inside this UI-thread runnable.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshDevice();
                                hideProgress();
                            }
                        });
                    }
                });

                // Sends a query with an empty payload; the device is identified by its address,
                // its id as a string and its product code.
                devHelper.sendCommand("general", "query", "", device.addr_str,
                        String.valueOf(device.dev_id), device.product_code);
            }
        });
    }

    private void startRinse()
    {
        // This checks the icon rather than the status field; the two match once refreshDevice has
        // run.
        if (rinseIcon.isSelected()) {
            ToastUtil2.show("净水器设备正在冲洗中");
            return;
        }

        ThreadUtil.execute(new Runnable() {
            public void run() {
                showProgress();

                DeviceControlUtil devHelper = new DeviceControlUtil(new DeviceControlUtil.CommandCallback() {
                    public void onResult(ApiResult result) {
                        if (!result.isSuccess()) {
                            ToastUtil2.show("查询设备信息是失败(" + result.code + ")");
                            hideProgress();
                            return;
                        }

                        // The status is set locally without a new query, so the icon stays
                        // selected until a later query reports another status.
                        status = 2;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshDevice();
                                hideProgress();
                            }
                        });
                    }
                });

                // Sends the same command shape as the query, but with action "control" and payload
                // "1".
                devHelper.sendCommand("general", "control", "1", device.addr_str,
                        String.valueOf(device.dev_id), device.product_code);
            }
        });
    }
}
