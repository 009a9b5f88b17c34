/*
 * Shows the details of one device, found by an id from the launching intent, and lets the user
 * beep it, rename it, change its location and read a tip for its type. Renames and moves go
 * through saveDeviceInfo. It calls the API on a worker thread and posts the result back through
 * mainHandler, which updates the device fields and the labels. A beep sends a command through
 * DeviceControlUtil, and controlListener then updates the availability flags and sends a refresh
 * broadcast. Views and listeners are bound only when the device lookup in onCreate succeeds, so
 * the other methods assume those fields are set.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.newmain.customview.TipPopup;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.ui.InputDialog;
import org.app.base.log.LogManager;

/**
 * 哑设备详情页
 */

public class DumbDevDetailActivity extends Activity {

    /**
     * Set to this activity in onCreate and used as the context for toasts raised from callbacks
     * and posted runnables.
     */
    private Context hostContext;
    /**
     * Bound to the main looper so results from the worker thread and the command callback can
     * touch views through post.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced with a new instance on every beep; the instance reports its result to
     * controlListener.
     */
    private DeviceControlUtil deviceController;
    /**
     * Starts as an empty ApiResult, so it is non-null before any beep completes.
     */
    private ApiResult lastResult = new ApiResult();

    /**
     * Null when DeviceManager has no device for the resolved id; then no views or listeners are
     * bound and the page stays inert.
     */
    private DumbDevice device;
    private View progressView;
    private TextView devNameView;
    private TextView locateView;
    private RelativeLayout locateLayout;
    private RelativeLayout tipLayout;
    private ImageView tipIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitleBar.addTitleBarWithLayout(this, "设备信息", R.layout.activity_dumb_dev_detail);

        hostContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            // The int extra takes priority, and -1 means it is absent; then the serialized "dev"
            // extra is used only for its id. With neither extra, the id stays -1 and the lookup is
            // made with "-1".
            int dev_id = intent.getIntExtra("dev_id", -1);
            if (dev_id == -1) {
                DumbDevice dev = (DumbDevice) intent.getSerializableExtra("dev");
                if (dev != null) {
                    dev_id = dev.dev_id;
                }
            }
            // The page works on the instance DeviceManager returns for this id, not on the object
            // passed in the intent.
            device = DeviceManager.getDeviceByIdStr(String.valueOf(dev_id));
            if (device != null) {
                // The overlay that showProgress and hideProgress toggle while a save is running.
                progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
                ViewUtil.disableTouch(progressView);

                View view = findViewById(R.id.btn_device_beep);
                // Only controllable types get a click listener; for any other type the button is
                // passed to resetLayoutSize and never triggers a beep.
                if (DeviceTypes.isControllableType(device.dev_type)) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            beepDevice();
                        }
                    });
                } else {
                    ViewUtil.resetLayoutSize(view);
                }

                TextView txtView = (TextView) findViewById(R.id.txt_dev_type);
                txtView.setText(DeviceManager.getDeviceName(device.dev_type));

                View rl = findViewById(R.id.rl_dev_name);
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showRenameDialog();
                    }
                });

                devNameView = (TextView) findViewById(R.id.tv_dev_name);
                devNameView.setText(device.dev_name);

                locateLayout = (RelativeLayout) findViewById(R.id.rl_dev_locate);
                locateView = (TextView) findViewById(R.id.tv_dev_locate);
                locateView.setText(device.dev_locate);

                // For type 13 with control type "99", the locate row gets no listener and its
                // arrow is resized, so the location cannot be edited here.
                if (device.dev_type == 13 && device.ctl_type.equals("99")) {
                    ViewUtil.resetLayoutSize(findViewById(R.id.view_dev_locate_arrow));
                } else {
                    locateLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showLocateDialog();
                        }
                    });
                }

                showTip();
            }
        }
    }

    /**
     * Checks run in order and the first match wins, so a multi-key type never reaches the numeric
     * checks. For type 18, product_code 0x202 picks the 514 text, and any other code picks the
     * general one. Unmatched types leave tmp null and the tip row is left as the layout defines
     * it.
     */
    private void showTip() {
        tipLayout = (RelativeLayout) findViewById(R.id.rl_tip);
        tipIcon = (ImageView) findViewById(R.id.iv_tip);

        String tmp = null;
        if (DeviceTypes.isMultiKeyType(device.dev_type)) {
            tmp = getString(R.string.tip_super_key);
        } else if (device.dev_type == 30 || device.dev_type == 31) {
            tmp = getString(R.string.tip_sensor_switch);
        } else if (device.dev_type == 29) {
            tmp = getString(R.string.tip_gesture_panel);
        } else if (device.dev_type == 34) {
            tmp = getString(R.string.tip_distance_sensor);
        } else if (device.dev_type == 11 || device.dev_type == 13) {
            tmp = getString(R.string.tip_constant_temp_hum);
        } else if (device.dev_type == 41) {
            tmp = getString(R.string.tip_smart_remote_control);
        } else if (device.dev_type == 15) {
            tmp = getString(R.string.tip_body_sensor);
        } else if (device.dev_type == 37) {
            tmp = getString(R.string.tip_door_sensor);
        } else if (device.dev_type == 35) {
            tmp = getString(R.string.tip_gas_sensor);
        } else if (device.dev_type == 36) {
            tmp = getString(R.string.tip_smoke_sensor);
        } else if (device.dev_type == 19) {
            tmp = getString(R.string.tip_health_scale);
        } else if (device.dev_type == 18) {
            if (device.product_code == 0x202) {
                tmp = getString(R.string.tip_blood_pressure_monitor_514);
            } else {
                tmp = getString(R.string.tip_blood_pressure_monitor);
            }
        }

        if (tmp != null) {
            ViewUtil.setVisibilityIfChanged(tipLayout, View.VISIBLE);
            // A final copy is needed so the anonymous click listener can capture the chosen text.
            final String tip = tmp;
            ViewUtil.bindPressState(tipLayout, tipIcon, R.drawable.tip_normal, R.drawable.tip_pressed, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new TipPopup(DumbDevDetailActivity.this, tipIcon, tip).show();
                }
            });
        }
    }

    /**
     * Sends the "conf"/"beep" command with the address, the id as a string and the product code;
     * the outcome arrives in controlListener. Exceptions are only printed, so a failure here shows
     * nothing to the user.
     */
    private void beepDevice() {
        try {
            deviceController = new DeviceControlUtil(controlListener);
            deviceController.sendCommand("conf", "beep", null, device.addr_str, device.dev_id + "", device.product_code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRenameDialog() {
        InputDialog dialog = new InputDialog(this, "修改设备名称", device.dev_name, new InputDialog.InputValidator() {
            @Override
            public boolean validate(String input) {
                // Returning false keeps the dialog open after the empty-name toast. The trimmed
                // value is compared and saved, so "  Lamp " against an existing "Lamp" returns
                // true without any save.
                input = input.trim();
                if (TextUtils.isEmpty(input)) {
                    Toast.makeText(hostContext, "设备名不能为空", Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (!device.dev_name.equals(input)) {
                    saveDeviceInfo(input, device.dev_locate);
                }
                return true;
            }
        });
        // Names longer than 20 characters cannot be entered in the dialog.
        dialog.setMaxLength(20);
        dialog.show();
    }

    private void showLocateDialog() {
        new DevLocationPopup(hostContext, device.dev_locate, new DevLocationPopup.LocationSelectListener() {
            @Override
            public void onLocationSelected(String newLocation) {
                // A save happens only when the location really changes; the current name is resent
                // unchanged, since the API takes both fields.
                if (!device.dev_locate.equals(newLocation)) {
                    saveDeviceInfo(device.dev_name, newLocation);
                }
            }
        }).show();
    }

    /**
     * The API call runs on a ThreadUtil thread, and its result is handled on the main thread. The
     * device fields and labels change only on success, so on failure they keep their old values. A
     * local error also marks the device unavailable. In both cases a refresh is broadcast and the
     * progress overlay is hidden.
     */
    private void saveDeviceInfo(final String name, final String location) {
        showProgress();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                final ApiResult result = DumbDeviceApi.modDumbDevice(UserManager.getUserInfo(), device.dev_id, name, location);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            device.dev_name = name;
                            device.dev_locate = location;
                            devNameView.setText(device.dev_name);
                            locateView.setText(device.dev_locate);
                        } else {
                            if (result.isLocalError()) {
                                device.b_available = false;
                            }
                            Toast.makeText(hostContext, "修改失败(" + result.code + ")", Toast.LENGTH_SHORT).show();
                        }

                        DeviceManager.broadcastDeviceRefresh();
                        hideProgress();
                    }
                });
            }
        });
    }

    /**
     * Updates both the instance now held by DeviceManager for this id and this page's device. If
     * the lookup returns null, nothing happens, not even the failure toast.
     */
    private DeviceControlUtil.CommandCallback controlListener = new DeviceControlUtil.CommandCallback() {
        @Override
        public void onResult(ApiResult result) {
            lastResult = result;
            DumbDevice dev = DeviceManager.getDeviceById(device.dev_id);
            if (dev != null) {
                //根据控制结果更新设备可用状态
                if (lastResult.isSuccess()) {
                    LogManager.debug("OTTBoxControlActivity", "电器控制成功");
                    // The flag is written only when it changes from unavailable to available.
                    if (!dev.b_available) {
                        dev.b_available = true;
                        device.b_available = true;
                    }
                } else {
                    // Only codes that ErrorCodes classes as unavailable clear the flag; other
                    // failures keep it but still show the message.
                    if (ErrorCodes.isUnavailableCode(lastResult.code)) {
                        dev.b_available = false;
                        device.b_available = false;
                    }

                    // The message is copied into a final local so the posted runnable can show it
                    // on the main thread.
                    final String message = result.message;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(hostContext, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Sent after either outcome, but only when the device was found.
                BroadcastHelper.sendRefreshBroadcast();
            }
        }
    };

    /**
     * Posting rather than setting the view directly lets this run from any thread. The overlay
     * appears after the main thread finishes its current work.
     */
    private void showProgress() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
            }
        });
    }
}
