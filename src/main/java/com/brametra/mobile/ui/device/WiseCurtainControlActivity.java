/*
 * Shows one curtain device and lets the user close, stop or open it, or set it to a percentage,
 * and offers a menu for details, rename, location, settings and delete. Each command goes through
 * a fresh DeviceControlUtil. Its callback posts a coded Message to the main-thread handler, so
 * onControlFinished or onQueryFinished applies the result on the UI thread. Those methods keep the
 * seek bar, the shared progress field and the device's switch_status and b_available in step.
 * Every command and edit shows the loading view until its result hides it. The device is resolved
 * in onCreate, and if it cannot be found no controls are wired.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.device.DeviceCenter;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.ResultCallback;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.StyledDialog;
import org.app.base.log.LogManager;

import org.json.JSONObject;

/**
 * 智能窗帘页面
 */
public class WiseCurtainControlActivity extends Activity {
    private Context context;
    /**
     * Live instance from DumpDevMgr; rename and location edits and control results write into it
     * directly.
     */
    private DumbDevice device;

    private TextView titleView;
    private View progressView;
    private Button closeButton;
    private ImageButton pauseButton;
    private Button openButton;
    private SeekBar seekBar;

    /**
     * Created on the main thread, so its messages and posted Runnables run on the UI thread, and
     * callbacks reach views only through it. Message 1001 carries a QueryCallback as obj, and 1002
     * to 1005 carry a ControlCallback.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj instanceof String) {
                String text = (String) msg.obj;
            }

            switch (msg.what) {
                case 1001://查询结果
                    QueryCallback queryCallback = (QueryCallback) msg.obj;
                    queryCallback.onQueryFinished();
                    break;
                case 1002://关闭结果
                case 1003://暂停结果
                case 1004://打开结果
                case 1005://调节结果
                    ControlCallback controlCallback = (ControlCallback) msg.obj;
                    controlCallback.onControlFinished();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Last position reported by the seek bar; a successful close or open overwrites it with 0 or
     * 100.
     */
    private int progress = 0;
    /**
     * True only while the latest progress change came from a touch, so programmatic setProgress
     * calls never trigger an adjust command.
     */
    private boolean tracking = false;

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            WiseCurtainControlActivity.this.progress = progress;
            tracking = fromUser;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Example: dragging to 60 leaves progress at 60 and tracking true, so the release
            // sends adjust:60; a release after only code-driven changes sends nothing.
            if (WiseCurtainControlActivity.this.tracking) {
                // Cleared before sending so that one drag yields one command.
                WiseCurtainControlActivity.this.tracking = false;
                DeviceControlUtil command = new DeviceControlUtil(new ControlCallback("adjust", device));
                command.sendCommand("general", "adjust", "adjust:" + WiseCurtainControlActivity.this.progress, device.addr_str, "" + device.dev_id, device.product_code);
                WiseCurtainControlActivity.this.showLoading();
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeviceControlUtil command;
            // Each button builds its own DeviceControlUtil with its own callback, and the action
            // string given to ControlCallback must match one it recognises (close, stop, open) or
            // no result message is posted.
            switch (v.getId()) {
                case R.id.btn_close_curtain://关闭
                    LogManager.debug("WiseCurtainControlActivity", "onClick() btn_close_curtain   ");
                    command = new DeviceControlUtil(new ControlCallback("close", device));
                    command.sendCommand("general", "close", "", device.addr_str, "" + device.dev_id, device.product_code);
                    WiseCurtainControlActivity.this.showLoading();
                    break;
                case R.id.btn_pause_curtain://暂停
                    LogManager.debug("WiseCurtainControlActivity", "onClick() btn_pause_curtain   ");
                    command = new DeviceControlUtil(new ControlCallback("stop", device));
                    command.sendCommand("general", "stop", "", device.addr_str, "" + device.dev_id, device.product_code);
                    WiseCurtainControlActivity.this.showLoading();
                    break;
                case R.id.btn_open_curtain://打开
                    LogManager.debug("WiseCurtainControlActivity", "onClick() btn_open_curtain   ");
                    command = new DeviceControlUtil(new ControlCallback("open", device));
                    command.sendCommand("general", "open", "", device.addr_str, "" + device.dev_id, device.product_code);
                    WiseCurtainControlActivity.this.showLoading();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitleBar.prepareWindow(this);
        setContentView(R.layout.activity_wise_curtain_control);

        // Kept for toasts and dialogs created inside the inner classes.
        context = this;
        Intent intent = getIntent();
        // The id comes from the dev_id extra; if it is absent, the dev_id of a serialized dev
        // extra is used, and the live instance is then taken from DumpDevMgr.
        if (intent != null) {
            int dev_id = intent.getIntExtra("dev_id", -1);
            if (dev_id == -1) {
                DumbDevice minDevice = (DumbDevice) intent.getSerializableExtra("dev");
                if (minDevice != null) {
                    dev_id = minDevice.dev_id;
                }
            }

            // Looked up by id as a string; with neither extra set, the lookup is made with -1.
            device = DumpDevMgr.getDeviceById(String.valueOf(dev_id));

            // Without a device nothing below runs, so no listeners are set and no query is sent;
            // onResume also returns early in that case.
            if (device == null) return;

            //返回
            findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            //标题
            titleView = (TextView) findViewById(R.id.tv_title);
            titleView.setText(device.dev_name);

            //菜单
            findViewById(com.brametra.sdk.R.id.rl_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });

            //loading
            progressView = findViewById(com.baidu.duer.sdk.R.id.progress);

            // Tapping the overlay hides it, so the user can dismiss loading without waiting for a
            // result.
            progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //隐藏loading
                    progressView.setVisibility(View.GONE);
                }
            });

            closeButton = (Button) findViewById(R.id.btn_close_curtain);
            pauseButton = (ImageButton) findViewById(R.id.btn_pause_curtain);
            openButton = (Button) findViewById(R.id.btn_open_curtain);

            // All three buttons share one listener that switches on the view id.
            closeButton.setOnClickListener(clickListener);
            pauseButton.setOnClickListener(clickListener);
            openButton.setOnClickListener(clickListener);

            seekBar = (SeekBar)findViewById(R.id.proportion_seekBar);
            seekBar.setOnSeekBarChangeListener(seekListener);

            // The first query fills the seek bar and availability from the position the device
            // reports.
            queryStatus();
        }
    }

    /**
     * The answer arrives through QueryCallback as message 1001; this is also called after a
     * successful stop.
     */
    private void queryStatus() {
        DeviceControlUtil command = new DeviceControlUtil(new QueryCallback(device));
        command.sendCommand("general", "query", "", device.addr_str, "" + device.dev_id, device.product_code);
        showLoading();
    }

    /**
     * Setting progress from code calls onProgressChanged with fromUser false, which updates
     * progress but leaves tracking false.
     */
    private void setSeekProgress(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
    }

    /**
     * 菜单
     */
    private void showMenu() {
        // Five entries, with a translucent red for delete; the clicked index selects the action
        // below, so the label order and the cases must stay aligned.
        int mainColor = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
        ActionSheet sheet = new ActionSheet(this, new String[]{"详细信息", "修改名称", "修改位置", "窗帘设置", "删除设备"}, new int[]{mainColor, mainColor, mainColor, mainColor, Color.parseColor("#88ff0000")}, mainColor, new ActionSheet.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                switch (index) {
                    case 0://详细信息
                        openDetail();
                        break;
                    case 1://修改名称
                        renameDevice();
                        break;
                    case 2://修改位置
                        editLocation();
                        break;
                    case 3://窗帘设置
                        openSettings();
                        break;
                    case 4://删除设备
                        confirmDelete(context, device);
                        break;
                }
            }
        });
        sheet.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Copies name and location from the DumpDevMgr instance so edits made on other screens
        // show here; other fields keep their in-memory values.
        if (device == null) return;
        DumbDevice currentDevice = DumpDevMgr.getDeviceById(String.valueOf(device.dev_id));
        if (currentDevice == null) return;
        device.dev_name = currentDevice.dev_name;
        device.dev_locate = currentDevice.dev_locate;

        titleView.setText(device.dev_name);
    }

    /**
     * 打开详细信息
     */
    private void openDetail() {
        Intent intent = new Intent(this, DumbDevDetailActivity.class);
        // Passed as a Serializable under dev, the same key onCreate falls back to.
        intent.putExtra("dev", device);
        startActivity(intent);
    }

    /**
     * 修改名称
     */
    private void renameDevice() {
        // The validator trims the input and rejects a blank result with a toast; otherwise it
        // accepts, and calls the server only when the trimmed name differs from the current one.
        // Input is capped at 20 characters.
        InputDialog dialog = new InputDialog(this, "修改设备名称", device.dev_name,
                new InputDialog.InputValidator() {
                    @Override
                    public boolean validate(String text) {
                        text = text.trim();
                        if (TextUtils.isEmpty(text)) {
                            Toast.makeText(context, "设备名不能为空", Toast.LENGTH_SHORT).show();
                            return false;
                        } else {
                            if (!device.dev_name.equals(text)) {
                                updateNameAndLocation(text, device.dev_locate);
                            }
                            return true;
                        }
                    }
                });
        dialog.setMaxLength(20);
        dialog.show();
    }

    /**
     * 修改位置
     */
    private void editLocation() {
        DevLocationPopup popup = new DevLocationPopup(context, device.dev_locate, new DevLocationPopup.LocationSelectListener() {
            @Override
            public void onLocationSelected(String newLocate) {
                // Only a changed location triggers an update, and the current name is sent with
                // it.
                if (!device.dev_locate.equals(newLocate)) {
                    updateNameAndLocation(device.dev_name, newLocate);
                }
            }
        });
        popup.show();
    }

    /**
     * Sends name and location together in one modDumbDevice call on a worker thread. The result is
     * posted back to the handler, so the device and title change only on the UI thread and only on
     * success. A failure shows the code and message, and loading is hidden in both cases.
     */
    private void updateNameAndLocation(final String newName, final String newLocate) {
        showLoading();

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                final ApiResult apiResult = DumbDeviceApi.modDumbDevice(UserManager.getUserInfo(), WiseCurtainControlActivity.this.device.dev_id, newName, newLocate);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (apiResult.isSuccess()) {
                            WiseCurtainControlActivity.this.device.dev_name = newName;
                            WiseCurtainControlActivity.this.device.dev_locate = newLocate;
                            titleView.setText(newName);
                        } else {
                            ToastUtil2.showToast("修改失败(" + apiResult.code + ")" + apiResult.message);
                        }
                        hideLoading();
                    }
                });


            }
        });
    }

    private void openSettings() {
        Intent intent = new Intent(context, WiseCurtainSettingsActivity.class);
        // Settings gets the device as a serialized extra under dev.
        intent.putExtra("dev", device);
        startActivity(intent);
    }

    /**
     * 确认删除
     */
    private void confirmDelete(Context context, final DumbDevice device) {
        // The device is the one passed from showMenu. On confirm, deleteDevice shows loading at
        // start and posts its result to the handler. Success closes this screen; failure keeps it
        // open with a toast of the error code. The dialog closes right after the request starts.
        String msg = "是否确定删除设备[" + device.dev_name + "]?";
        new StyledDialog.Builder(context)
                .setTitle("提示")
                .setMessage(msg)
                .setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(final StyledDialog dialog) {
                        DeviceCenter.deleteDevice(device, new ResultCallback() {
                            @Override
                            public void onStart() {
                                showLoading();
                            }

                            @Override
                            public void onResult(final ApiResult apiResult) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (apiResult.isSuccess()) {
                                            finish();
                                        } else {
                                            Toast.makeText(context, "删除设备失败(" + apiResult.code + ")", Toast.LENGTH_SHORT).show();
                                            hideLoading();
                                        }
                                    }
                                });
                            }
                        });
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Both loading helpers post to the handler, so they can be called from worker threads and take
     * effect in posting order on the UI thread.
     */
    private void showLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
            }
        });
    }

    /**
     * Writes availability on the device, then broadcasts a refresh so other screens can reload
     * device state.
     */
    private void setAvailable(boolean available) {
        device.b_available = available;
        BroadcastHelper.sendRefreshBroadcast();
    }

    /**
     * Result holder for close, stop, open and adjust. onResult may run off the UI thread, so it
     * only stores the result and posts the message code that matches the action.
     */
    private class ControlCallback implements DeviceControlUtil.CommandCallback {
        private ApiResult result;
        private String action = "";
        private DumbDevice device;

        public ControlCallback(String action, DumbDevice device) {
            this.action = action;
            this.device = device;
        }

        @Override
        public void onResult(ApiResult apiResult) {
            result = apiResult;

            //更新UI
            if ("close".equals(action)) {
                Message msg = handler.obtainMessage(1002, this);
                handler.sendMessage(msg);
            } else if ("stop".equals(action)) {
                Message msg = handler.obtainMessage(1003, this);
                handler.sendMessage(msg);
            } else if ("open".equals(action)) {
                Message msg = handler.obtainMessage(1004, this);
                handler.sendMessage(msg);
            } else if ("adjust".equals(action)) {
                Message msg = handler.obtainMessage(1005, this);
                handler.sendMessage(msg);
            }
        }

        /**
         * Runs on the UI thread. On success the seek bar goes to 0 for close, 100 for open, or the
         * current progress otherwise. For adjust, 10 or more counts as open, so 35 gives
         * switch_status 1 and 5 gives 0. Stop re-queries to read where the curtain halted.
         */
        public void onControlFinished() {
            if (result.isSuccess()) {
                LogManager.debug("WiseCurtainControlActivity", "窗帘控制成功" + result.data);

                if (action.equals("close")) {
                    progress = 0;
                } else if (action.equals("open")) {
                    progress = 100;
                }
                setSeekProgress(seekBar, progress);
                device.b_available = true;

                if (action.equals("close")) {
                    device.switch_status = 0;
                } else if (action.equals("open")) {
                    device.switch_status = 1;
                } else if (action.equals("stop")) {
                    queryStatus();
                } else if (action.equals("adjust")) {
                    if (progress >= 10) {
                        device.switch_status = 1;
                    } else {
                        device.switch_status = 0;
                    }
                }

                // A nonzero svc_ret means the device reported an error although the call
                // succeeded, so its message is shown; null or non-JSON data throws here and is
                // only logged.
                try {
                    JSONObject json = (JSONObject) result.data;

                    if (json.has("svc_ret")) {
                        int svcRet = json.getInt("svc_ret");
                        if (svcRet != 0) {
                            String message = ErrorCodes.getErrorMessage(svcRet);
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    LogManager.errorWithException("WiseCurtainControlActivity", e);
                }
            } else {
                LogManager.debug("WiseCurtainControlActivity", "窗帘控制失败：" + result.message);
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
            }

            // Runs on both paths: availability becomes false only for a local error, then a
            // refresh is broadcast and loading is hidden.
            setAvailable(!result.isLocalError());
            hideLoading();
        }
    }

    /**
     * Result holder for the status query, posted as message 1001 so that onQueryFinished runs on
     * the UI thread.
     */
    private class QueryCallback implements DeviceControlUtil.CommandCallback {
        private ApiResult result;
        private DumbDevice device;

        public QueryCallback(DumbDevice device) {
            this.device = device;
        }

        @Override
        public void onResult(ApiResult apiResult) {
            result = apiResult;

            Message msg = handler.obtainMessage(1001, this);
            handler.sendMessage(msg);
        }

        public void onQueryFinished() {
            // Stays 0 if the query fails or adjust cannot be read, and the seek bar then moves to
            // 0.
            int state = 0;

            if (result.isSuccess()) {
                LogManager.debug("WiseCurtainControlActivity", "窗帘查询成功 " + result.data);
                try {
                    // The adjust value is the curtain position: 35 sets switch_status 1 and the
                    // seek bar to 35, while 9 sets 0.
                    state = ((JSONObject) result.data).getInt("adjust");

                    if (state >= 10) {
                        device.switch_status = 1;
                    } else {
                        device.switch_status = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogManager.errorWithException("WiseCurtainControlActivity", e);
                }

                setSeekProgress(seekBar, state);
                device.b_available = true;
            } else {
                // Offline codes mark the device unavailable before the failure toast.
                if (ErrorCodes.isOfflineError(result.code)) {
                    //离线标记为不可用
                    WiseCurtainControlActivity.this.device.b_available = false;
                }

                LogManager.debug("WiseCurtainControlActivity", "窗帘查询失败：" + result.message);
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
            }

            // Same closing step as for control results: availability from isLocalError, a
            // broadcast, then loading hidden.
            setAvailable(!result.isLocalError());
            hideLoading();
        }
    }
}
