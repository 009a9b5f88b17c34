/*
 * Controls an induction cooker with on/off and stepped power, on a screen whose frame comes from
 * AbsDumbDevActivity. onContentChanged binds the switch, the power text and two adjust buttons,
 * then queries the device. Each action runs on a ThreadUtil worker, shows progress and sends one
 * DeviceControlUtil command. On success it writes the new value into the device fields and redraws
 * through refreshDevice on the UI thread; failure only toasts the code. Power steps move along a
 * fixed table from the current power's position in it.
 */
package com.brametra.mobile.ui.device;

import android.annotation.SuppressLint;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceControlUtil.CommandCallback;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.helper.ThreadUtil;

import org.json.JSONObject;

/**
 * 电磁炉
 * 
 */
public class ElectromagneticFurnaceActivity extends AbsDumbDevActivity implements View.OnClickListener {

    /**
     * Must stay sorted ascending for binarySearch; index 0 (0) and index 10 (2000) are the limits
     * adjustPower clamps to.
     */
    private static final int[] POWER_LEVELS = new int[] { 0, 300, 600, 800, 1000, 1200, 1300, 1500, 1600, 1800, 2000 };

    private View switchView;
    private TextView powerView;

    /**
     * Called once the layout from getLayoutResId is set, so the views exist here; the query starts
     * immediately.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        switchView = findViewById(R.id.iv_switch);
        switchView.setOnClickListener(this);
        powerView = (TextView) findViewById(R.id.tv_curr_power);
        findViewById(R.id.iv_adjust_add).setOnClickListener(this);
        findViewById(R.id.iv_adjust_reduce).setOnClickListener(this);

        queryDevice();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_electromagnetic_furnace;
    }

    @Override
    @SuppressLint("DefaultLocale")
    @UiThread
    public void refreshDevice() {
        // Reads only switch_status and power_current; the target and temperature values stored by
        // the query are not shown.
        switchView.setSelected(device.switch_status == 1);
        powerView.setText(String.format("%d  w", device.power_current));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_switch:
            // Toggles from the cached status, which only a successful query, turnOn or turnOff
            // updates.
            if (device.switch_status == 1) {
                turnOff();
            } else {
                turnOn();
            }
            break;
        case R.id.iv_adjust_add:
            adjustPower(1);
            break;
        case R.id.iv_adjust_reduce:
            adjustPower(-1);
            break;
        default:
            break;
        }
    }

    /**
     * Any status other than 1 is stored as 0, and missing keys read as 0 through optInt. Fields
     * are written before the UI post, so refreshDevice sees them.
     */
    private void queryDevice() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();

                new DeviceControlUtil(new CommandCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        hideProgress();
                        if (!result.isSuccess()) {
                            ToastUtil2.show("\u67e5\u8be2\u8bbe\u5907\u4fe1\u606f\u662f\u5931\u8d25(" + result.code + ")");
                        } else {
                            JSONObject response = (JSONObject) result.data;
                            device.switch_status = response.optInt("status") == 1 ? 1 : 0;
                            device.power_target = response.optInt("power_target");
                            device.power_current = response.optInt("power_current");
                            device.temp_target = response.optInt("temp_target");
                            device.temp_current = response.optInt("temp_current");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshDevice();
                                    hideProgress();
                                }
                            });
                        }
                    }
                }).sendCommand("general", "query", "", device.addr_str, String.valueOf(device.dev_id),
                        device.product_code);
            }
        });
    }

    /**
     * switch_status changes only after a successful reply; no query follows, so the shown power
     * stays as cached.
     */
    private void turnOn() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();

                new DeviceControlUtil(new CommandCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        hideProgress();

                        if (!result.isSuccess()) {
                            ToastUtil2.show("\u6253\u5f00\u8bbe\u5907\u4fe1\u606f\u662f\u5931\u8d25(" + result.code + ")");
                        } else {
                            device.switch_status = 1;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshDevice();
                                }
                            });
                        }
                    }
                }).sendCommand("general", "open", "", device.addr_str, String.valueOf(device.dev_id),
                        device.product_code);
            }
        });
    }

    /**
     * Mirrors turnOn, with close as the action and 0 as the stored status.
     */
    private void turnOff() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();

                new DeviceControlUtil(new CommandCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        hideProgress();

                        if (!result.isSuccess()) {
                            ToastUtil2.show("\u5173\u95ed\u8bbe\u5907\u4fe1\u606f\u662f\u5931\u8d25(" + result.code + ")");
                        } else {
                            device.switch_status = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshDevice();
                                }
                            });
                        }
                    }
                }).sendCommand("general", "close", "", device.addr_str, String.valueOf(device.dev_id),
                        device.product_code);
            }
        });
    }

    /**
     * The value sent is the level followed by ",0". Example: power_current 700 is not in the
     * table, so the search returns index 2 (600); a +1 step picks index 3 and sends "800,0".
     */
    private void adjustPower(final int offset) {
        int currentIndex = binarySearch(POWER_LEVELS, 0, POWER_LEVELS.length - 1, device.power_current);
        // Clamps to 0..10: at 2000 (index 10) a further +1 stays 10, and a power below 0 searches
        // to -1, which either step clamps to 0.
        final int level = Math.min(POWER_LEVELS.length - 1, Math.max(0, currentIndex + offset));
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();

                new DeviceControlUtil(new CommandCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        hideProgress();

                        if (!result.isSuccess()) {
                            ToastUtil2.show("\u63a7\u5236\u8bbe\u5907\u4fe1\u606f\u662f\u5931\u8d25(" + result.code + ")");
                        } else {
                            // Only a successful reply moves power_current to the chosen level, so
                            // the next step starts from there.
                            device.power_current = POWER_LEVELS[level];
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshDevice();
                                }
                            });
                        }
                    }
                }).sendCommand("general", "adjust", POWER_LEVELS[level] + ",0", device.addr_str,
                        String.valueOf(device.dev_id), device.product_code);
            }
        });
    }

    /**
     * Recursive search over low..high that returns the index when the key is present. Otherwise
     * the range collapses with high pointing at the largest smaller entry, or -1 when the key is
     * below every entry.
     */
    private static int binarySearch(int[] array, int low, int high, int key) {
        // key not in the table: take the nearest lower level
        if (low > high) {
            return high;
        }
        // The unsigned shift keeps the midpoint correct even if low + high overflows int.
        int mid = (low + high) >>> 1;
        int midVal = array[mid];
        if (midVal < key) {
            return binarySearch(array, mid + 1, high, key);
        } else if (midVal > key) {
            return binarySearch(array, low, mid - 1, key);
        } else {
            return mid; // key found
        }
    }
}
