/*
 * Screen for controlling one dimmable LED device: it shows the on/off state, a brightness slider
 * and a grid of saved brightness modes, plus a menu for device details, rename, relocation, mode
 * deletion and device removal. Device commands go out through DeviceControlUtil, and each command
 * carries a callback object that stores its ApiResult and posts itself to the main-thread handler,
 * where the matching message code updates the device fields and views. Mode data is read from
 * DeviceCache; it is reloaded after a sync, an add, a delete or a refresh broadcast. Progress is
 * shown when a command or request starts and hidden by its result path.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DeviceCenter;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.cache.DeviceCache;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.devicecatalog.LedMode;
import com.brametra.sdk.devicecatalog.LedModeList;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.ResultCallback;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.StyledDialog;

import org.app.base.log.LogManager;
import org.json.JSONObject;
import com.brametra.mobile.service.ServiceActions;

public class DimmingLEDControlActivity extends Activity {
    private static final String TAG = "DimmingLEDControlActivity";

    /**
     * Message codes for the handler. The three command codes carry the callback object in msg.obj,
     * and UPDATE_MODEL_BACK carries a failure text only when arg1 is non-zero.
     */
    private static final int UPDATE_MODEL_BACK = 1001;
    private static final int DATA_SWITCH_BACK = 1002;
    private static final int DATA_REFRESH_BACK = 1003;
    private static final int DATA_QUERY_BACK = 1004;

    private Context context;
    //顶部标题区控件
    private View progressView;
    private TextView titleView;
    //控制区控件
    private ImageView switchButton;
    private TextView statusText;
    private SeekBar brightnessBar;
    //模式区控件
    private GridView modelGrid;
    private ModeGridAdapter modelAdapter;

    /**
     * Mode list of the current device as read from DeviceCache. It is null until the cache holds
     * the device.
     */
    private LedModeList ledInfo;
    private RefreshReceiver refreshReceiver;

    /**
     * Category name derived from the device type and product code; it is passed as the first
     * argument of every sendCommand call.
     */
    private String modelType;
    /**
     * Device looked up in onCreate; the switch, slider and mode handlers all read and write this
     * one instance.
     */
    private DumbDevice device;

    /**
     * Created during field initialisation with no explicit Looper, so it is bound to the thread
     * that builds the activity, and all UI updates from worker threads and callbacks are funnelled
     * through it.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The text is filled only when obj is a String, which happens only for a failed mode
            // sync from onCreate.
            String message = "";
            if (msg.obj instanceof String) {
                message = (String) msg.obj;
            }

            switch (msg.what) {
                case DATA_SWITCH_BACK:
                    ((SwitchCallback) msg.obj).onSwitchResult();
                    break;
                case DATA_QUERY_BACK:
                    ((QueryCallback) msg.obj).onQueryResult();
                    break;
                case DATA_REFRESH_BACK:
                    ((ToggleCallback) msg.obj).onToggleResult();
                    break;
                case UPDATE_MODEL_BACK:
                    // Message.obtain and sendEmptyMessage leave arg1 at 0, so a successful sync
                    // and a refresh broadcast both reload the modes, and a failed sync sets arg1
                    // to the error code and shows the text instead.
                    if (msg.arg1 == 0) {
                        reloadLedInfo();
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * 进度是否由用户拖动改变
     */
    private boolean tracking = false;
    /**
     * tracking is overwritten on every progress change, so it ends up true only if the last change
     * before the finger lifted came from the user; programmatic setProgress calls reset it to
     * false.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            tracking = fromUser;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (tracking) {
                tracking = false;
                if (seekBar.getId() == R.id.brightness_seekBar) {
                    int brightness = brightnessBar.getProgress();
                    // The device is never sent a brightness of 0: dragging to 0 sends "1" and
                    // moves the slider to 1 to match.
                    if (brightness == 0) {
                        brightness = 1;
                        brightnessBar.setProgress(brightness);
                    }
                    // The result goes through SwitchCallback, which on success also marks the
                    // device as switched on.
                    new DeviceControlUtil(new SwitchCallback(device))
                            .sendCommand(modelType, "adjust", "" + brightness, device.addr_str, "" + device.dev_id, device.product_code);
                    showProgress();
                }
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_switch:
                    LogManager.debug(TAG, "onClick() switch   ");
                    LogManager.debug(TAG, "onClick() m_dump_dev : " + device);
                    DeviceControlUtil controll = new DeviceControlUtil(new ToggleCallback(device));
                    // Only status 1 sends "close"; status 0 and the unknown status 2 both send
                    // "open".
                    if (device.switch_status == 1) {
                        controll.sendCommand(modelType, "close", "", device.addr_str, "" + device.dev_id, device.product_code);
                    } else {
                        controll.sendCommand(modelType, "open", "", device.addr_str, "" + device.dev_id, device.product_code);
                    }
                    showProgress();
                    break;
            }
        }
    };

    private ModeGridAdapter.ModeActionListener modelListener = new ModeGridAdapter.ModeActionListener() {
        @Override
        public void onModeSelected(int position) {
            // Choosing a mode moves the slider to the mode's stored led_w and sends that value as
            // an "adjust" command; unlike the drag path there is no clamp from 0 to 1 here.
            LedMode mode = (LedMode) modelAdapter.getItem(position);
            int brightness = mode.led_w;
            brightnessBar.setProgress(brightness);
            new DeviceControlUtil(new SwitchCallback(device))
                    .sendCommand(modelType, "adjust", "" + brightness, device.addr_str, "" + device.dev_id, device.product_code);
            showProgress();
        }

        @Override
        public void onAddClick() {
            startAddMode();
        }

        @Override
        public void onDeleteStart() {
            // Posting through the handler moves the delete callbacks onto the handler's thread
            // before they touch views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                }
            });
        }

        @Override
        public void onDeleteResult(final boolean success, final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        // Modes are reloaded from the cache only on success, while the progress
                        // view is hidden and the message shown in both cases.
                        reloadLedInfo();
                    }

                    hideProgress();
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitleBar.prepareWindow(this);
        setContentView(R.layout.activity_led_dimming_control);
        context = this;

        Intent intent = getIntent();
        if (null == intent) {
            return;
        }

        // A missing int extra falls back to the serialized "dev" extra, but only its dev_id is
        // used; the working object always comes from DumpDevMgr.
        int dev_id = intent.getIntExtra("dev_id", -1);
        if (dev_id == -1) {
            DumbDevice dev = (DumbDevice) intent.getSerializableExtra("dev");
            if (null != dev) {
                dev_id = dev.dev_id;
            }
        }
        device = DumpDevMgr.getDeviceById(String.valueOf(dev_id));
        // Without a known device nothing below runs, so no views are wired and no query or
        // receiver is set up.
        if (null == device) {
            return;
        }

        modelType = DeviceTypes.getCategoryName(device.dev_type, device.product_code);

        this.findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(device.dev_name);
        findViewById(com.brametra.sdk.R.id.rl_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu();
            }
        });

        progressView = this.findViewById(com.baidu.duer.sdk.R.id.progress);
        ViewUtil.disableTouch(progressView);

        switchButton = (ImageView) findViewById(R.id.btn_switch);
        switchButton.setOnClickListener(clickListener);
        statusText = (TextView) findViewById(R.id.tv_switch_status);
        brightnessBar = (SeekBar) findViewById(R.id.brightness_seekBar);
        brightnessBar.setOnSeekBarChangeListener(seekBarListener);
        modelGrid = (GridView) findViewById(R.id.led_model_gv);

        // A cache miss syncs the device on a background thread and lets the handler's
        // UPDATE_MODEL_BACK branch build the grid; a hit builds it right away.
        ledInfo = DeviceCache.getDevice(device.dev_id);
        if (null == ledInfo) {
            new Thread() {
                public void run() {
                    ThreadUtil.setBackgroundThreadPriority();
                    ApiResult result = DeviceCache.syncDevice(UserManager.getUserInfo(), device.dev_id);

                    Message msg = Message.obtain();
                    msg.what = UPDATE_MODEL_BACK;
                    if (!result.isSuccess()) {
                        msg.arg1 = result.code;
                        msg.obj = "查询LED灯的模式信息失败(" + result.code + ")";
                    }
                    handler.sendMessage(msg);
                }
            }.start();
        } else {
            initModelView(ledInfo);
        }

        // The switch first shows the status held in DumpDevMgr, and queryStatus then replaces it
        // with the status reported by the device.
        updateSwitchView(switchButton, device.switch_status);
        queryStatus();
        registerRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterRefresh();
    }

    private void showMoreMenu() {
        int blue = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
        // The index passed to onItemClick follows the order of this labels array, 0 to 4, and the
        // last entry, device deletion, gets its own colour.
        new ActionSheet(this, new String[]{"详细信息", "修改名称", "修改位置", "删除模式", "删除设备"},
                new int[]{blue, blue, blue, blue, Color.parseColor("#88ff0000")},
                blue, new ActionSheet.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                switch (pos) {
                    case 0:
                        openDetail();
                        break;
                    case 1:
                        renameDevice();
                        break;
                    case 2:
                        changeLocation();
                        break;
                    case 3:
                        deleteMode();
                        break;
                    case 4:
                        confirmDelete(context, device);
                        break;
                }
            }
        }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //从设备列表中同步名称和位置
        if (null == device) {
            return;
        }
        DumbDevice fresh = DumpDevMgr.getDeviceById(String.valueOf(device.dev_id));
        if (null == fresh) {
            return;
        }
        device.dev_name = fresh.dev_name;
        device.dev_locate = fresh.dev_locate;
        titleView.setText(device.dev_name);
    }

    private void openDetail() {
        Intent intent = new Intent(this, DumbDevDetailActivity.class);
        intent.putExtra("dev", device);
        startActivity(intent);
    }

    private void renameDevice() {
        InputDialog inputDialog = new InputDialog(this, "修改设备名称", device.dev_name, new InputDialog.InputValidator() {
            @Override
            public boolean validate(String inputValue) {
                // The value is trimmed before both the empty check and the comparison, so a name
                // padded with spaces counts as unchanged.
                inputValue = inputValue.trim();
                if (TextUtils.isEmpty(inputValue)) {
                    Toast.makeText(context, "设备名不能为空", Toast.LENGTH_SHORT).show();
                    return false;
                }

                // The remote update is skipped when the name is unchanged, but true is still
                // returned.
                if (!device.dev_name.equals(inputValue)) {
                    updateNameLocation(inputValue, device.dev_locate);
                }
                return true;
            }
        });
        inputDialog.setMaxLength(20);
        inputDialog.show();
    }

    private void changeLocation() {
        DevLocationPopup popUpWindow = new DevLocationPopup(context, device.dev_locate, new DevLocationPopup.LocationSelectListener() {
            @Override
            public void onLocationSelected(String location) {
                if (!device.dev_locate.equals(location)) {
                    updateNameLocation(device.dev_name, location);
                }
            }
        });
        popUpWindow.show();
    }

    private void updateNameLocation(final String dev_name, final String dev_locate) {
        showProgress();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // This call runs on a ThreadUtil worker; its result is applied on the handler
                // thread below.
                final ApiResult result = DumbDeviceApi.modDumbDevice(UserManager.getUserInfo(), device.dev_id,
                        dev_name, dev_locate);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            device.dev_name = dev_name;
                            device.dev_locate = dev_locate;
                            titleView.setText(dev_name);

                            // DumpDevMgr's entry is updated as well, so onResume and the device
                            // list see the new name and location.
                            DumbDevice fresh = DumpDevMgr.getDeviceById(String.valueOf(device.dev_id));
                            if (null != fresh) {
                                fresh.dev_name = dev_name;
                                fresh.dev_locate = dev_locate;
                            }
                        } else {
                            ToastUtil2.showToast("修改失败(" + result.code + ")" + result.message);
                        }
                        hideProgress();
                    }
                });
            }
        });
    }

    private void deleteMode() {
        // The adapter exists only after the mode list has loaded at least once.
        if (modelAdapter == null) {
            return;
        }
        if (!modelAdapter.hasNonDefaultMode()) {
            Toast.makeText(context, "默认模式不可删除", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each call toggles the adapter's edit mode, so choosing the menu item a second time
        // leaves editing.
        modelAdapter.setEditMode(!modelAdapter.isEditMode());
    }

    /**
     * 弹出警告框，确定删除产品
     */
    private void confirmDelete(Context context, final DumbDevice device) {
        // The device parameter shadows the field; the menu passes the same object.
        String message = "是否确定删除设备[" + device.dev_name + "]?";
        StyledDialog.Builder builder = new StyledDialog.Builder(context);
        builder.setTitle("提示").setMessage(message).setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
            @Override
            public void onClick(StyledDialog dialog) {
                dialog.dismiss();
            }
        }).setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
            @Override
            public void onClick(StyledDialog dialog) {
                //删除设备，然后关闭界面
                DeviceCenter.deleteDevice(device, new ResultCallback() {
                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onResult(final ApiResult result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.isSuccess()) {
                                    finish();
                                } else {
                                    hideProgress();
                                    Toast.makeText(context, "删除设备失败(" + result.code + ")", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                // The dialog closes right after the delete request starts; the outcome is reported
                // by the handler runnable, which finishes the activity on success and otherwise
                // hides progress and shows the code.
                dialog.dismiss();
            }
        });

        StyledDialog dialog = builder.create();
        dialog.show();
    }

    private void queryStatus() {
        DeviceControlUtil control = new DeviceControlUtil(new QueryCallback());
        // The empty value goes with the "query" action; QueryCallback parses the device's status
        // and brightness from the reply.
        control.sendCommand(modelType, "query", "", device.addr_str, "" + device.dev_id, device.product_code);
        showProgress();
    }

    /**
     * Status 1 shows the on state and 0 the off state; any other value, for example the 2 set by
     * QueryCallback for an unrecognised status, shows the unknown text with the off button image.
     */
    private void updateSwitchView(ImageView view, int status) {
        switch (status) {
            case 0:
                statusText.setText("已关闭");
                view.setBackgroundResource(R.drawable.dev_power_off_btn_selector);
                break;
            case 1:
                statusText.setText("已打开");
                view.setBackgroundResource(R.drawable.dev_power_open_btn_selector);
                break;
            default:
                statusText.setText("未知");
                view.setBackgroundResource(R.drawable.dev_power_off_btn_selector);
                break;
        }
    }

    /**
     * 开始添加之模式，弹出对话框，输入名称
     */
    private void startAddMode() {
        InputDialog inputDialog = new InputDialog(context, "添加模式", null, new InputDialog.InputValidator() {
            @Override
            public boolean validate(String modeName) {
                // The name is trimmed, must be non-empty, and must not already exist in
                // DeviceCache for this device; only then is it saved and true returned.
                modeName = modeName.trim();
                if (TextUtils.isEmpty(modeName)) {
                    Toast.makeText(context, "模式名称不能为空", Toast.LENGTH_SHORT).show();
                    return false;
                }

                if (DeviceCache.hasLedMode(device.dev_id, modeName)) {
                    Toast.makeText(context, "模式名称已经存在", Toast.LENGTH_SHORT).show();
                    return false;
                }
                saveMode(modeName);
                return true;
            }
        });
        inputDialog.setMaxLength(10);
        inputDialog.show();
    }

    private void saveMode(final String modeName) {
        // The mode takes the slider's current value, read here on the calling thread before the
        // background save starts.
        LedMode mode = new LedMode();
        mode.name = modeName;
        mode.led_w = brightnessBar.getProgress();
        showProgress();
        new Thread() {
            public void run() {
                ThreadUtil.setBackgroundThreadPriority();
                // The mode is saved remotely through DeviceCache; on success the handler reloads
                // the modes from the cache so the new one appears in the grid.
                final ApiResult result = DeviceCache.saveLedModeRemote(UserManager.getUserInfo(), device.dev_id, mode);
                if (!result.isSuccess()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            String msg = "添加模式[" + mode.name + "]失败(" + result.code + ")";
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadLedInfo();
                            hideProgress();
                            String msg = "添加模式[" + mode.name + "]成功";
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Both visibility helpers post to the handler, so they can be called from any thread, and
     * calls made from one thread run in the order they were made.
     */
    private void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
            }
        });
    }

    private void initModelView(LedModeList ledInfo) {
        if (ledInfo == null) {
            LogManager.error(TAG, "initModelView() LED彩灯，显示彩灯模式，列表为空！");
            return;
        }

        // The grid is a single row, one column per mode plus one for the add button while there
        // are fewer than 5 modes: 3 modes give 4 columns, 5 modes give 5 and 7 give 7.
        int columns = ledInfo.led_mode_list.size();
        if (columns < 5) {  //少于5个模式时多留一列给添加按钮
            columns++;
        }
        modelGrid.setNumColumns(columns);
        // The adapter is built from the ledInfo field's list rather than the parameter; both
        // callers set the field to the same object before calling.
        modelAdapter = new ModeGridAdapter(context, device.dev_id, this.ledInfo.led_mode_list, modelListener);
        modelGrid.setAdapter(modelAdapter);
        modelAdapter.notifyDataSetChanged();
    }

    /**
     * 从缓存中重新读取模式信息并刷新界面
     */
    private void reloadLedInfo() {
        // A null cache entry is logged by initModelView, which then leaves the existing grid in
        // place.
        ledInfo = DeviceCache.getDevice(device.dev_id);
        initModelView(ledInfo);
    }

    private void registerRefresh() {
        // The null check keeps a second call from registering the receiver twice.
        if (null == refreshReceiver) {
            refreshReceiver = new RefreshReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brametra.data.refresh");
            // Only broadcasts whose sender holds ServiceActions.BROADCAST_PERMISSION are delivered
            // to this receiver.
            context.registerReceiver(refreshReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
        }
    }

    private void unregisterRefresh() {
        if (null != refreshReceiver) {
            context.unregisterReceiver(refreshReceiver);
        }
    }

    private void updateAvailable(boolean available) {
        // The availability flag is written to the shared device object and then broadcast, so
        // other screens can refresh from it.
        device.b_available = available;
        BroadcastHelper.sendRefreshBroadcast();
    }

    /**
     * 用来处理亮度调节命令的回调结果
     */
    private class SwitchCallback implements DeviceControlUtil.CommandCallback {
        /**
         * Written by onResult before the callback posts itself, then read on the handler thread in
         * onSwitchResult.
         */
        private ApiResult result;
        private DumbDevice device;

        public SwitchCallback(DumbDevice device) {
            this.device = device;
        }

        @Override
        public void onResult(ApiResult result) {
            this.result = result;
            Message msg = handler.obtainMessage(DATA_SWITCH_BACK, this);
            handler.sendMessage(msg);
        }

        public void onSwitchResult() {
            if (result.isSuccess()) {
                LogManager.debug(TAG, "电器控制成功");
                //成功之后重新设置视图
                device.switch_status = 1;
                updateSwitchView(switchButton, device.switch_status);
            } else {
                LogManager.debug(TAG, "电器控制失败：" + result.message);
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
            }
            // A local error marks the device unavailable; a failure reported by the device or
            // server keeps it available.
            updateAvailable(!result.isLocalError());
            hideProgress();
        }
    }

    /**
     * 用来处理开关切换时候的回调结果，成功时在控制前的状态上取反
     */
    private class ToggleCallback implements DeviceControlUtil.CommandCallback {
        private ApiResult result;
        private DumbDevice device;
        /**
         * Captured when the toggle is created, before the command is sent, so the result is
         * applied to the status the user saw when tapping.
         */
        private int previousStatus;

        public ToggleCallback(DumbDevice device) {
            previousStatus = device.switch_status;
            this.device = device;
        }

        @Override
        public void onResult(ApiResult result) {
            this.result = result;
            Message msg = handler.obtainMessage(DATA_REFRESH_BACK, this);
            handler.sendMessage(msg);
        }

        public void onToggleResult() {
            if (result.isSuccess()) {
                LogManager.debug(TAG, "电器控制成功");
                // The captured status is restored before switchStatus() is called, so a query that
                // changed switch_status while the toggle was pending does not change the starting
                // point.
                device.switch_status = previousStatus;
                device.switchStatus();
                //成功之后重新设置视图
                updateSwitchView(switchButton, device.switch_status);
            } else {
                LogManager.debug(TAG, "电器控制失败：" + result.message);
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
            }
            updateAvailable(!result.isLocalError());
            hideProgress();
        }
    }

    private class QueryCallback implements DeviceControlUtil.CommandCallback {
        private ApiResult result;

        @Override
        public void onResult(ApiResult result) {
            this.result = result;
            Message msg = handler.obtainMessage(DATA_QUERY_BACK, this);
            handler.sendMessage(msg);
        }

        public void onQueryResult() {
            // Starts from whether the error was local; an unrecognised status reported by the
            // device also clears it.
            boolean available = !result.isLocalError();
            if (result.isSuccess()) {
                LogManager.debug(TAG, "电器控制成功");
                //成功之后重新设置视图
                try {
                    JSONObject data = (JSONObject) result.data;
                    // The reply must be a JSONObject with int fields "status" and "w"; if the cast
                    // or a lookup throws, the exception is printed and switch_status and the
                    // slider keep their values.
                    int status = data.getInt("status");
                    int brightness = data.getInt("w");
                    LogManager.debug(TAG, "ui_proc() 查询到的调光灯的状态信息 status : " + status + ", brightness=" + brightness);
                    if (status == 1) {
                        device.switch_status = 1;
                        device.b_available = true;
                    } else if (status == 0) {
                        device.switch_status = 0;
                        device.b_available = true;
                    } else {
                        // Any status other than 0 or 1, such as 3, is stored as 2, which
                        // updateSwitchView shows as unknown, and the device is marked unavailable.
                        device.switch_status = 2;
                        device.b_available = false;
                        available = false;
                    }
                    brightnessBar.setProgress(brightness);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Only local error codes clear b_available here, and updateAvailable then
                // overwrites the flag with the combined value.
                if (ErrorCodes.isLocalErrorCode(result.code)) {
                    device.b_available = false;
                }
                LogManager.debug(TAG, "电器控制失败：" + result.message);
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
            }
            // Availability is broadcast and the switch view redrawn on every result, including
            // failures, so the view shows the status held before the query when nothing new was
            // parsed.
            updateAvailable(available);

            updateSwitchView(switchButton, device.switch_status);
            hideProgress();
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            // Only refresh broadcasts whose data_type is the LED-mode value trigger a reload;
            // sendEmptyMessage leaves arg1 at 0, so the handler takes the reload branch.
            if (intent.getAction().equals("com.brametra.data.refresh")) {
                Bundle extras = intent.getExtras();
                String dataType = extras.getString("data_type");
                if (dataType.equals("data_refresh_led_model")) {
                    handler.sendEmptyMessage(UPDATE_MODEL_BACK);
                }
            }
        }
    }
}
