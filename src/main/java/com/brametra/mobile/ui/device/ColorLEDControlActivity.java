/*
 * Shows and controls one colour LED device: four seek bars (red, green, blue, brightness), an
 * on/off button and a grid of saved colour modes. User actions send "adjust", "open"/"close" or
 * "query" commands through DeviceControlUtil, and each result callback stores its ApiResult and
 * posts itself to messageHandler under codes 1002–1004, so device fields and views change on the
 * handler's thread. refreshDevice() copies the shared `device` fields into the views after each
 * change. The mode list comes from DeviceCache, and is synced in the background when absent.
 * Message 1001, from that sync or from a refresh broadcast, reloads the list.
 */
package com.brametra.mobile.ui.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.sdk.cache.DeviceCache;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicecatalog.LedMode;
import com.brametra.sdk.devicecatalog.LedModeList;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;

import org.app.base.log.LogManager;
import org.json.JSONObject;
import com.brametra.mobile.service.ServiceActions;

//LED控制
public class ColorLEDControlActivity extends AbsDumbDevActivity {

    private ImageView switchButton;
    private TextView switchStatusText;

    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar blueSeekBar;
    private SeekBar brightnessSeekBar;

    private GridView modelGrid;

    private ModeGridAdapter modelAdapter;
    private LedModeList ledModels;
    private LedModelRefreshReceiver refreshReceiver;
    private String deviceProtocol;

    /**
     * Routes results from background work to the thread whose looper built the handler, the main
     * thread for an activity. 1001 reloads the mode list when arg1 is 0 and otherwise toasts
     * msg.obj. 1002–1004 carry the callback object itself in msg.obj, so each case casts it back
     * and runs its handle method.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Stays empty when obj is not a String, as for the 1001 sent by the refresh broadcast
            // or by a successful sync.
            String message = "";

            if (msg.obj instanceof String) {
                message = (String) msg.obj;
            }

            switch (msg.what) {
                case 1001:
                    if (msg.arg1 ==0){
                        reloadModelList();
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;

                case 1002:
                    ((AdjustResultCallback)msg.obj).handleAdjustResult();
                    break;

                case 1003:
                    ((SwitchResultCallback)msg.obj).handleSwitchResult();
                    break;

                case 1004:
                    ((QueryResultCallback)msg.obj).handleQueryResult();
                    break;
            }

            // Returning false also lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Set by every progress change and read when the drag ends, so only a drag the user made sends
     * a command. setProgress calls from refreshDevice or mode selection leave it false.
     */
    private boolean fromUser = false;
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            ColorLEDControlActivity.this.fromUser = fromUser;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Sends one "adjust" command when a touch drag ends, not on every progress step. The
        // payload always has all four bars as "r,g,b,w".
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            if (fromUser) {
                // Reset first so a later programmatic setProgress cannot resend with a stale true.
                fromUser = false;
                int r = redSeekBar.getProgress();
                int g = greenSeekBar.getProgress();
                int b = blueSeekBar.getProgress();
                int w = brightnessSeekBar.getProgress();

                // Only the channel that was just moved is raised from 0 to 1. Example: red dragged
                // to 0 with green 40, blue 0 and brightness 100 sends "1,40,0,100", and blue keeps
                // its 0.
                if (seekBar.getId() == R.id.red_brightness_seekBar) {
                    if (0 == r) {
                        redSeekBar.setProgress(1);
                        r = 1;
                    }

                    // A new callback per command captures the current device. Its result comes
                    // back as message 1002.
                    DeviceControlUtil controlUtil = new DeviceControlUtil(new AdjustResultCallback(device));
                    controlUtil.sendCommand(deviceProtocol, "adjust", r + "," + g + "," + b + "," + w, device.addr_str, device.dev_id+"", device.product_code);

                    // The progress shown here is hidden in handleAdjustResult on both success and
                    // failure.
                    showProgress();
                } else if (seekBar.getId() == R.id.green_brightness_seekBar) {
                    if (0 == g) {
                        greenSeekBar.setProgress(1);
                        g = 1;
                    }

                    DeviceControlUtil controlUtil = new DeviceControlUtil(new AdjustResultCallback(device));
                    controlUtil.sendCommand(deviceProtocol, "adjust", r + "," + g + "," + b + "," + w, device.addr_str, device.dev_id+"", device.product_code);

                    showProgress();
                } else if (seekBar.getId() == R.id.blue_brightness_seekBar) {
                    if (0 == b) {
                        blueSeekBar.setProgress(1);
                        b = 1;
                    }

                    DeviceControlUtil controlUtil = new DeviceControlUtil(new AdjustResultCallback(device));
                    controlUtil.sendCommand(deviceProtocol, "adjust", r + "," + g + "," + b + "," + w, device.addr_str, device.dev_id+"", device.product_code);

                    showProgress();
                } else if (seekBar.getId() == R.id.brightness_seekBar) {
                    if (0 == w) {
                        brightnessSeekBar.setProgress(1);
                        w = 1;
                    }

                    DeviceControlUtil controlUtil = new DeviceControlUtil(new AdjustResultCallback(device));
                    controlUtil.sendCommand(deviceProtocol, "adjust", r + "," + g + "," + b + "," + w, device.addr_str, device.dev_id+"", device.product_code);

                    showProgress();
                }
            }
        }
    };

    /**
     * Runs once the layout is set and binds the views in a set order. deviceProtocol must be set
     * before any listener or queryLedStatus sends a command. The bars must exist before
     * refreshDevice writes their progress.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Category name passed as the protocol argument of every sendCommand in this class.
        deviceProtocol = DeviceTypes.getCategoryName(device.dev_type, device.product_code);

        switchButton = (ImageView) findViewById(R.id.btn_switch);
        switchButton.setOnClickListener(switchClickListener);
        switchStatusText = (TextView) findViewById(R.id.tv_switch_status);
        redSeekBar = (SeekBar) findViewById(R.id.red_brightness_seekBar);
        redSeekBar.setOnSeekBarChangeListener(seekBarListener);
        greenSeekBar = (SeekBar) findViewById(R.id.green_brightness_seekBar);
        greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blueSeekBar = (SeekBar) findViewById(R.id.blue_brightness_seekBar);
        blueSeekBar.setOnSeekBarChangeListener(seekBarListener);

        // For these four product codes the brightness row is hidden. The brightness bar is still
        // bound and its value is still sent.
        if(device.product_code == 1553
        || device.product_code == 1560
        || device.product_code == 1562
        || device.product_code == 1597 ) {
            ViewUtil.setVisibilityIfChanged(findViewById(R.id.ll_bright), View.GONE);
        }

        brightnessSeekBar = (SeekBar) findViewById(R.id.brightness_seekBar);
        brightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);

        modelGrid = (GridView) findViewById(R.id.led_model_gv);
        // Cached mode list for this device. When it is null, a background sync runs and then posts
        // 1001 so the grid is built on the main thread.
        ledModels = DeviceCache.getDevice(device.dev_id);
        if(ledModels == null) {
            new Thread(){
                @Override
                public void run() {
                    ThreadUtil.setBackgroundThreadPriority();
                    ApiResult result = DeviceCache.syncDevice(UserManager.getUserInfo(), device.dev_id);

                    // Message.obtain gives arg1 = 0, so a successful sync leaves 0 and the handler
                    // reloads. On failure the result code and a text are set, and the handler
                    // toasts that text.
                    Message message = Message.obtain();
                    message.what = 1001;
                    if (!result.isSuccess()) {
                        message.arg1 = result.code;
                        message.obj = "查询LED灯的模式信息失败(" + result.code + ")";
                    }
                    messageHandler.sendMessage(message);

                }
            }.start();
        }else {
            showModelList(ledModels);
        }

        // Shows the cached device values at once, before the live query below replaces them.
        refreshDevice();

        // Asks the device for its real state. queryLedStatus shows progress until
        // handleQueryResult hides it.
        queryLedStatus();

        //注册刷新的广播
        registerRefreshReceiver();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_led_color_control;
    }

    /**
     * Pushes the shared device fields into the views. It is called after every successful adjust,
     * switch or query. Any switch_status other than 0 or 1, such as the 2 set by a failed query,
     * shows the unknown text with the off button image.
     */
    @Override
    public void refreshDevice() {
        super.refreshDevice();

        redSeekBar.setProgress(device.led_r);
        greenSeekBar.setProgress(device.led_g);
        blueSeekBar.setProgress(device.led_b);
        brightnessSeekBar.setProgress(device.led_w);

        switch (device.switch_status) {
            case 0:
                switchStatusText.setText("已关闭");
                switchButton.setBackgroundResource(R.drawable.dev_power_off_btn_selector);
                break;

            case 1:
                switchStatusText.setText("已打开");
                switchButton.setBackgroundResource(R.drawable.dev_power_open_btn_selector);
                break;

            default:
                switchStatusText.setText("未知");
                switchButton.setBackgroundResource(R.drawable.dev_power_off_btn_selector);
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered on `context` in onContentChanged, so it is released here.
        super.onDestroy();
        //取消注册
        unregisterRefreshReceiver();
    }

    /**
     * Toggles power from the last known state. Only switch_status 1 sends "close". Both 0 and the
     * unknown value 2 send "open". The result arrives as message 1003.
     */
    private View.OnClickListener switchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_switch: {
                    LogManager.debug("LEDColorControlActivity", "onClick() m_dump_dev : " + device);
                    DeviceControlUtil controlUtil = new DeviceControlUtil(new SwitchResultCallback(device));
                    if (1 == device.switch_status) {
                        controlUtil.sendCommand(deviceProtocol, "close", "", device.addr_str, device.dev_id+"", device.product_code);
                    } else {
                        controlUtil.sendCommand(deviceProtocol, "open", "", device.addr_str, device.dev_id+"", device.product_code);
                    }
                    showProgress();
                }
                break;

            }
        }
    };

    /**
     * Handles the mode grid: selecting a mode, adding one, and the adapter's delete progress and
     * result.
     */
    private ModeGridAdapter.ModeActionListener modelSelectListener = new ModeGridAdapter.ModeActionListener() {
        @Override
        public void onModeSelected(int position) {

            // Moves the bars to the mode's stored values before sending them. These setProgress
            // calls do not mark user input, so the seek bar listener sends nothing extra.
            LedMode item = (LedMode) modelAdapter.getItem(position);

            final int red = item.led_r;
            final int green = item.led_g;
            final int blue = item.led_b;
            final int white = item.led_w;

            redSeekBar.setProgress(red);
            greenSeekBar.setProgress(green);
            blueSeekBar.setProgress(blue);
            brightnessSeekBar.setProgress(white);

            DeviceControlUtil controlUtil = new DeviceControlUtil(new AdjustResultCallback(device));
            // The values are sent as the mode stores them, with no raising of zeros as done for a
            // drag.
            controlUtil.sendCommand(deviceProtocol, "adjust", red + "," + green + "," + blue + "," + white, device.addr_str, device.dev_id+"", device.product_code);

            showProgress();
        }

        @Override
        public void onAddClick() {
            showAddModelDialog();
        }

        @Override
        public void onDeleteStart() {
            // Posted through messageHandler so the progress view is touched on the handler's
            // thread, whatever thread the adapter calls from.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                }
            });
        }

        @Override
        public void onDeleteResult(final boolean success, final String message) {
            // On success the list is reloaded from DeviceCache before the adapter's message is
            // shown. On failure only the message is toasted and the grid is left as it is.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (success){
                        // 删除成功，重新加载模式列表
                        reloadModelList();
                    }
                    hideProgress();
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    @Override
    protected void showMenu() {
        int titleColor = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
        ActionSheet actionSheet = new ActionSheet(this, new String[] { "详细信息", "修改名称", "修改位置", "删除模式", "删除设备" }, new int[]{ titleColor, titleColor, titleColor, titleColor, Color.parseColor("#88ff0000") },titleColor,new ActionSheet.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                switch (position) {
                    case 0: // 详细信息
                        openDetail();
                        break;

                    case 1: // 修改名称
                        renameDevice();
                        break;

                    case 2: // 修改位置
                        editLocation();
                        break;

                    case 3: // 删除模式
                        deleteModel();
                        break;

                    case 4: // 删除
                        confirmDelete();
                        break;
                }
            }
        });
        actionSheet.show();

    }

    private void deleteModel() {
        // The toast is shown when hasNonDefaultMode() is false. Otherwise each call toggles the
        // grid's delete mode. Nothing happens while the mode list has not been shown.
        if (modelAdapter == null) {
            return;
        }
        if (!modelAdapter.hasNonDefaultMode()) {
            Toast.makeText(context, "默认模式不可删除", Toast.LENGTH_SHORT).show();
        } else {
            modelAdapter.setEditMode(!modelAdapter.isEditMode());
        }
    }

    /**
     * Carries the device for one "adjust" command. onResult may run on any thread, so it only
     * stores the result and forwards itself as message 1002.
     */
    private class AdjustResultCallback implements DeviceControlUtil.CommandCallback {
        private ApiResult result;
        private DumbDevice device;

        AdjustResultCallback(DumbDevice device) {
            this.device = device;
        }

        @Override
        public void onResult(ApiResult result) {
            this.result = result;
            Message msg = messageHandler.obtainMessage(1002, this);
            messageHandler.sendMessage(msg);
        }

        /**
         * Runs on the handler's thread. On success it parses "cmd_content" from the result data as
         * four comma-separated integers. Example: "10,20,30,40" sets led_r=10, led_g=20, led_b=30
         * and led_w=40. A different count of parts leaves the colours unchanged. A bad number or
         * data that is not a JSONObject is caught and printed.
         */
        public void handleAdjustResult() {
            if (result.isSuccess()) {
                LogManager.debug("LEDColorControlActivity", "电器控制成功");
                try {
                    String cmd_content = ((JSONObject) result.data).optString("cmd_content");
                    String[] colors = cmd_content.split("[,]");
                    if(colors.length == 4) {
                        device.led_r = Integer.parseInt(colors[0]);
                        device.led_g = Integer.parseInt(colors[1]);
                        device.led_b = Integer.parseInt(colors[2]);
                        device.led_w = Integer.parseInt(colors[3]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any successful adjust marks the device as on, even when the colours could not be
                // parsed.
                device.switch_status = 1;
                refreshDevice();
            } else {
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
            }


            // Only a local error marks the device unavailable. A remote failure leaves it
            // available.
            updateAvailable(!result.isLocalError());

            hideProgress();
        }
    }

    /**
     * Same forwarding pattern as AdjustResultCallback, for "open"/"close" commands, using message
     * 1003.
     */
    private class SwitchResultCallback implements DeviceControlUtil.CommandCallback {
        private ApiResult result;
        private DumbDevice device;

        SwitchResultCallback(DumbDevice device) {
            this.device = device;
        }

        @Override
        public void onResult(ApiResult result) {
            this.result = result;
            Message msg = messageHandler.obtainMessage(1003, this);
            messageHandler.sendMessage(msg);
        }

        public void handleSwitchResult() {
            if (result.isSuccess()) {
                LogManager.debug("LEDColorControlActivity", "电器控制成功");
                // On success the device's own switchStatus() changes its state, then the views are
                // redrawn from it.
                device.switchStatus();
                refreshDevice();
            } else {
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
            }

            updateAvailable(!result.isLocalError());

            hideProgress();
        }
    }

    /**
     * Sends "query" with an empty payload. Its result comes back as message 1004.
     */
    private void queryLedStatus() {
        showProgress();
        DeviceControlUtil controlUtil = new DeviceControlUtil(new QueryResultCallback());
        controlUtil.sendCommand(deviceProtocol, "query", "", device.addr_str, device.dev_id+"", device.product_code);
    }

    /**
     * Reads the device's reported state. It holds no device of its own and writes to the
     * activity's `device` field.
     */
    private class QueryResultCallback implements DeviceControlUtil.CommandCallback {
        private ApiResult result;

        @Override
        public void onResult(ApiResult result) {
            this.result = result;
            Message msg = messageHandler.obtainMessage(1004, this);
            messageHandler.sendMessage(msg);
        }

        public void handleQueryResult() {
            // Starts from whether the error was local. A status value other than 0 or 1 forces it
            // to false below.
            boolean available = !result.isLocalError();
            if (result.isSuccess()) {
                LogManager.debug("LEDColorControlActivity", "电器控制成功");
                try {
                    JSONObject json = (JSONObject) result.data;
                    LogManager.debug("LEDColorControlActivity", "查询彩灯状态结果 : " + json.toString());

                    // getInt throws when "status", "r", "g" or "b" is missing. The exception is
                    // caught below before any device field changes, while "w" falls back to 0
                    // through optInt.
                    int status = json.getInt("status");

                    int r = json.getInt("r");
                    int g = json.getInt("g");
                    int b = json.getInt("b");
                    int w = json.optInt("w");


                    if(status == 1) {
                        device.switch_status = 1;
                        device.b_available = true;
                    }else if(status == 0) {
                        device.switch_status = 0;
                        device.b_available = true;
                    }else {
                        // An unrecognised status stores 2, which refreshDevice shows as unknown,
                        // and marks the device unavailable.
                        device.switch_status = 2;
                        device.b_available = false;
                        available = false;
                    }

                    device.led_b = b;
                    device.led_r = r;
                    device.led_g = g;
                    device.led_w = w;

                    refreshDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LogManager.debug("LEDColorControlActivity", "电器控制失败：" + result.message);
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
            }

            // Applied whether or not the JSON was parsed, so a parse failure after a successful
            // call still reports the device as available.
            updateAvailable(available);

            hideProgress();
        }
    }


    /**
     * The validator does the adding. It trims the input, refuses an empty name or one that
     * DeviceCache already has for this device, and otherwise starts addModel and returns true.
     * Names are limited to 10 characters.
     */
    private void showAddModelDialog() {
        final InputDialog dialog = new InputDialog(context, "添加模式", null,new InputDialog.InputValidator() {
            @Override
            public boolean validate(String input) {
                boolean valid = false;
                final String model_name = input.trim();
                if (!TextUtils.isEmpty(model_name)) {
                    // 先判断是否有重名LED模式，有重名就不执行操作
                    if (!DeviceCache.hasLedMode(device.dev_id,model_name)){
                        addModel(model_name);
                        valid = true;
                    } else {
                        Toast.makeText(context, "模式名称已经存在", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "不能为空", Toast.LENGTH_SHORT).show();
                }

                return valid;
            }
        });
        dialog.setMaxLength(10);
        dialog.show();
    }

    /**
     * Takes the current bar values on the calling thread before starting the thread. The remote
     * save happens in the background, and both outcomes are posted back to messageHandler for the
     * UI work.
     */
    private void addModel(String name) {
        final LedMode newMode = new LedMode();
        newMode.name = name;
        newMode.led_r = redSeekBar.getProgress();
        newMode.led_g = greenSeekBar.getProgress();
        newMode.led_b = blueSeekBar.getProgress();
        newMode.led_w = brightnessSeekBar.getProgress();

        showProgress();

        new Thread(){
            @Override
            public void run() {
                ThreadUtil.setBackgroundThreadPriority();
                final ApiResult result = DeviceCache.saveLedModeRemote(UserManager.getUserInfo(),device.dev_id,newMode);

                if (!result.isSuccess()) {
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            String msg = "添加模式["+newMode.name+"]失败(" + result.code + ")！";
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }else {
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The list is reloaded from DeviceCache, which the successful save is
                            // expected to have updated.
                            reloadModelList();
                            hideProgress();
                            String msg = "添加模式["+newMode.name+"]成功";
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        }.start();
    }

    /**
     * Rebuilds the grid adapter each time it is called, so a new list replaces the old one and any
     * delete mode. A null list is only logged.
     */
    private void showModelList(LedModeList modelList) {
        if(modelList == null) {
            LogManager.error("LEDColorControlActivity","initModelView() LED彩灯，显示彩灯模式，列表为空！");
        }else {
            final int count = modelList.led_mode_list.size();
            // 模式少于5个时多留一列给添加模式的图标
            modelGrid.setNumColumns(count >= 5 ? count : count + 1);
            modelAdapter = new ModeGridAdapter(context, device.dev_id, ledModels.led_mode_list, modelSelectListener);
            modelGrid.setAdapter(modelAdapter);
            modelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the latest list from DeviceCache. It is shared by the 1001 message, a successful add
     * and a successful delete.
     */
    private void reloadModelList() {
        ledModels = DeviceCache.getDevice(device.dev_id);
        showModelList(ledModels);
    }

    private class LedModelRefreshReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            // Reacts only to the refresh action whose "data_type" extra marks LED mode data. It
            // sends an empty 1001, whose arg1 of 0 leads to a reload.
            if ("com.brametra.data.refresh".equals(intent.getAction())){
                if("data_refresh_led_model".equals(intent.getStringExtra("data_type"))) {
                    messageHandler.sendEmptyMessage(1001);
                }
            }
        }
    }

    /**
     * The null check keeps a second call from registering a second receiver. The permission
     * argument limits delivery to senders that hold ServiceActions.BROADCAST_PERMISSION.
     */
    private void registerRefreshReceiver(){

        if(refreshReceiver == null){
            refreshReceiver = new LedModelRefreshReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brametra.data.refresh");

            context.registerReceiver(refreshReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
        }
    }

    /**
     * Unregistering uses the same context as registration, and does nothing when the receiver was
     * never created.
     */
    private void unregisterRefreshReceiver(){
        if(refreshReceiver != null) {
            context.unregisterReceiver(refreshReceiver);
        }
    }

}
