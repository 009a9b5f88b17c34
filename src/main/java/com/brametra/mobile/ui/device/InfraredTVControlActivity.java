/*
 * Drives an infrared TV remote screen and lets the user rename the device or change its brand and
 * model. Each button sends one named "tv" command through a shared DeviceControlUtil and shows a
 * spinner. The command's callback reaches the main-thread handler as message 1004, which reports
 * the result and hides the spinner. Renaming and model changes both go through modifyDevModel. It
 * calls the server on a worker thread, then updates the cached home versions, the last-used info,
 * the local device and the DeviceManager copy. Failures come back as message 4.
 */
package com.brametra.mobile.ui.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.database.CacheDatabase;
import com.brametra.mobile.device.BrandInfoBiz;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.UltraDevCtlMgr;
import com.brametra.mobile.model.BrandInfo;
import com.brametra.mobile.model.HomeVerInfo;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.view.BrandModelDialog;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.ViewUtil;

import org.app.base.log.LogManager;
import org.json.JSONObject;

public class InfraredTVControlActivity extends AbsDumbDevActivity {

    /**
     * Created in onContentChanged before any button is bound, because every click listener
     * dereferences it. One instance and one callback serve all commands.
     */
    private DeviceControlUtil remoteController;

    /**
     * Bound to the main looper, so every case runs on the UI thread even when the message was
     * posted from a worker or callback thread. The same handler is passed to BrandModelDialog in
     * showBrandModelPicker.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Every failure path in modifyDevModel ends here, so this case must also hide the
                // progress started there.
                case 4:
                    String message = (String) msg.obj;
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    hideProgress();
                    break;

                // Reads brand and model from the message's data bundle and saves them under the
                // current name. A missing bundle only shows a toast; no request is made.
                case 1003: {
                    Bundle bundle = msg.getData();
                    if (bundle == null) {
                        LogManager.error("AirConditionerControlActivity", "handleMessage() bundle is null ");
                        Toast.makeText(context, "返回数据错误 ！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String brandCnName = bundle.getString("dev_brand_cn_name");
                    String brandModel = bundle.getString("dev_model");
                    modifyDevModel(device.dev_name, brandCnName, brandModel);
                    LogManager.info("AirConditionerControlActivity", "handleMessage() " + "从品牌型号选择框选中后返回的品牌=" + brandCnName
                            + ", 型号=" + brandModel);
                    break;
                }
                // The local name shadows the outer handler field. It refers to the per-result
                // instance built in ControlResultHandler.onResult, not to the message handler.
                case 1004:
                    ControlResultHandler handler = (ControlResultHandler) msg.obj;
                    handler.onControlFinished();
                    break;
            }
        }
    };

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Must run before the listeners below are attached. A tap before this assignment would
        // throw on a null remoteController.
        remoteController = new DeviceControlUtil(new ControlResultHandler());
        ImageButton openBtn = (ImageButton) findViewById(R.id.btn_tv_open);
        openBtn.setOnClickListener(buttonClickListener);
        ImageButton muteBtn = (ImageButton) findViewById(R.id.btn_tv_mute);
        muteBtn.setOnClickListener(buttonClickListener);
        ImageButton menuBtn = (ImageButton) findViewById(R.id.btn_tv_menu);
        menuBtn.setOnClickListener(buttonClickListener);
        ((ImageButton) findViewById(R.id.btn_tv_voice_up)).setOnClickListener(buttonClickListener);
        ((ImageButton) findViewById(R.id.btn_tv_voice_down)).setOnClickListener(buttonClickListener);

        ImageButton upBtn = (ImageButton) findViewById(R.id.btn_tv_up);
        ViewUtil.bindPressState(findViewById(R.id.fl_tv_up), upBtn,
                R.drawable.dev_navigation_btn_up_normal,
                R.drawable.dev_navigation_btn_up_pressed,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every command uses the same argument pattern: category "tv", the command
                        // name, an empty string, 0, then the device address, its id as a string
                        // and its product code. The spinner shown next is hidden in
                        // onControlFinished.
                        remoteController.sendCommandFull("tv", "up", "", 0, device.addr_str, device.dev_id + "", device.product_code);
                        showProgress();
                    }
                });

        ImageButton downBtn = (ImageButton) findViewById(R.id.btn_tv_down);
        ViewUtil.bindPressState(findViewById(R.id.fl_tv_down), downBtn,
                R.drawable.dev_navigation_btn_down_normal,
                R.drawable.dev_navigation_btn_down_pressed,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remoteController.sendCommandFull("tv", "down", "", 0, device.addr_str, device.dev_id + "", device.product_code);
                        showProgress();
                    }
                });

        ImageButton leftBtn = (ImageButton) findViewById(R.id.btn_tv_left);
        ViewUtil.bindPressState(findViewById(R.id.fl_tv_left), leftBtn,
                R.drawable.dev_navigation_btn_left_normal,
                R.drawable.dev_navigation_btn_left_pressed,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remoteController.sendCommandFull("tv", "left", "", 0, device.addr_str, device.dev_id + "", device.product_code);
                        showProgress();
                    }
                });

        ImageButton rightBtn = (ImageButton) findViewById(R.id.btn_tv_right);
        ViewUtil.bindPressState(findViewById(R.id.fl_tv_right), rightBtn,
                R.drawable.dev_navigation_btn_right_normal,
                R.drawable.dev_navigation_btn_right_pressed,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remoteController.sendCommandFull("tv", "right", "", 0, device.addr_str, device.dev_id + "", device.product_code);
                        showProgress();
                    }
                });

        // OK is a plain click on the frame. Unlike the four arrows, it has no pressed-image swap
        // through bindPressState.
        findViewById(R.id.fl_tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteController.sendCommandFull("tv", "ok", "", 0, device.addr_str, device.dev_id + "", device.product_code);
                showProgress();
            }
        });

        // The spinner stays up until the TV brand list has loaded. Brand lookups in
        // modifyDevModel read from that list.
        showProgress();
        BrandInfoBiz.loadTvBrandInfo(new BrandInfoBiz.OnLoadListener() {
            @Override
            public void onLoaded() {
                hideProgress();
            }
        });
    }


    /**
     * Adds nothing beyond the base class; it has no TV-specific state to redraw.
     */
    @Override
    public void refreshDevice() {
        super.refreshDevice();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_infrared_tv_control;
    }

    /**
     * Assigned as a field initializer, so it already exists when onContentChanged runs and hands
     * it to the five buttons. Unknown view ids fall through the switch and send nothing.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            LogManager.debug("AirConditionerControlActivity", "onClick() m_dump_dev : " + device);

            switch (view.getId()) {
                case R.id.btn_tv_open:
                    remoteController.sendCommandFull("tv", "open", "", 0,
                            device.addr_str, device.dev_id + "", device.product_code);
                    showProgress();
                    break;
                case R.id.btn_tv_voice_up:
                    remoteController.sendCommandFull("tv", "voice_up", "", 0,
                            device.addr_str, device.dev_id + "", device.product_code);
                    showProgress();
                    break;
                case R.id.btn_tv_voice_down:
                    remoteController.sendCommandFull("tv", "voice_down", "", 0,
                            device.addr_str, device.dev_id + "", device.product_code);
                    showProgress();
                    break;
                case R.id.btn_tv_mute:
                    remoteController.sendCommandFull("tv", "mute", "", 0,
                            device.addr_str, device.dev_id + "", device.product_code);
                    showProgress();
                    break;
                case R.id.btn_tv_menu:
                    remoteController.sendCommandFull("tv", "menu", "", 0,
                            device.addr_str, device.dev_id + "", device.product_code);
                    showProgress();
                    break;
            }
        }
    };

    /**
     * One instance serves every command sent through remoteController. onResult puts each result
     * into its own instance and hands that to the main handler.
     */
    private class ControlResultHandler implements DeviceControlUtil.CommandCallback {

        /**
         * Null on the instance given to DeviceControlUtil. It is set only on the copies that
         * onResult creates, so onControlFinished must never be called on the original.
         */
        private ApiResult result;

        @Override
        public void onResult(ApiResult result) {
            // A new holder is made for each result, so a later result cannot overwrite an earlier
            // one that is still waiting in the queue.
            ControlResultHandler finished = new ControlResultHandler();
            finished.result = result;
            Message msg = handler.obtainMessage(1004, finished);
            handler.sendMessage(msg);
        }

        /**
         * This runs on the UI thread through message 1004. It needs result to be set, which
         * onResult always does before posting.
         */
        public void onControlFinished() {
            if (result.isSuccess()) {
                LogManager.debug("AirConditionerControlActivity", "电器控制成功");
            } else {
                LogManager.debug("AirConditionerControlActivity", "电器控制失败：" + result.message);
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
            }
            // Only a local error, not a failure reported by the device or server, marks the device
            // unavailable.
            updateAvailable(!result.isLocalError());
            hideProgress();
        }
    }

    @Override
    protected void showMenu() {
        int blue = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
        // Item positions 0 to 3 match the label order, and onItemClick relies on that. The fourth
        // colour marks the delete row in translucent red.
        ActionSheet menu = new ActionSheet(this, new String[]{"详细信息", "修改名称", "修改型号", "删除设备"},
                new int[]{blue, blue, blue, Color.parseColor("#88ff0000")}, blue, new ActionSheet.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0:
                        openDetail();
                        break;
                    case 1:
                        renameDevice();
                        break;
                    case 2:
                        showBrandModelPicker();
                        break;
                    case 3:
                        confirmDelete();
                        break;
                }
            }
        });
        menu.show();
    }

    @Override
    protected void openDetail() {
        Intent intent = new Intent(this, InfraredDevDetailActivity.class);
        intent.putExtra("dev_id", device.dev_id);
        startActivity(intent);
    }

    /**
     * Nothing waits here. The handler receives any picked brand and model as message 1003.
     */
    private void showBrandModelPicker() {
        new BrandModelDialog(context, 2, handler, device.dev_id, device.addr_str);
    }

    @Override
    protected void renameDevice() {
        InputDialog dialog = new InputDialog(this, "修改设备名称", device.dev_name, new InputDialog.InputValidator() {
            @Override
            public boolean validate(String input) {
                // Trimmed before every check, so a name of only spaces counts as empty and is
                // rejected.
                input = input.trim();
                final boolean isValid;
                if (TextUtils.isEmpty(input)) {
                    Toast.makeText(context, "设备名不能为空", Toast.LENGTH_SHORT).show();
                    isValid = false;
                } else {
                    // An unchanged name returns valid without contacting the server. A changed
                    // name is saved together with the current brand and model, so modifyDevModel's
                    // validation still passes.
                    if (!device.dev_name.equals(input)) {
                        String brandName = "";
                        if (!TextUtils.isEmpty(device.ctl_factory)) {
                            brandName = BrandInfoBiz.getBrandCnName(device.ctl_factory, device.ctl_type);
                        }
                        String brandModel = "";
                        // ctl_model wins over ctl_rc_model. A device that has only a
                        // remote-control model keeps it. A device with neither sends an empty
                        // model, which modifyDevModel rejects with message 4.
                        if (!TextUtils.isEmpty(device.ctl_model)) {
                            brandModel = device.ctl_model;
                        } else if (!TextUtils.isEmpty(device.ctl_rc_model)) {
                            brandModel = device.ctl_rc_model;
                        }
                        modifyDevModel(input, brandName, brandModel);
                    }
                    isValid = true;
                }
                return isValid;
            }
        });
        // Caps input at 20 characters.
        dialog.setMaxLength(20);
        dialog.show();
    }


    private void modifyDevModel(final String devName, final String brandName, final String
            model) {

        LogManager.debug("AirConditionerControlActivity", "modifyDevModel() 发送 设备修改 信息   ");
        showProgress();
        // Network and database work run on a fresh thread. UI changes go back through the handler,
        // either as message 4 or as a posted Runnable, and each of those hides the spinner shown
        // above.
        new Thread() {
            public void run() {
                ThreadUtil.setBackgroundThreadPriority();
                try {
                    // 转换品牌
                    BrandInfo brandInfo = null;
                    int brandType;
                    String ctlModel = "";
                    String rcModel = "";

                    // Only the two ctl_type values "电视" and "空调" have brand tables. Any other type
                    // leaves brandInfo null and ends as a "model error" message.
                    if (device.ctl_type.equals("电视")) {
                        brandInfo = BrandInfoBiz.getTvBrandByCnName(brandName);
                    } else if (device.ctl_type.equals("空调")) {
                        brandInfo = BrandInfoBiz.getAcBrandByCnName(brandName);
                    }
                    // Also rejects the picker placeholder labels. For example, brand "选择厂商" or
                    // model "选择型号" are treated the same as empty.
                    if (brandInfo == null || TextUtils.isEmpty(brandName) ||
                            "选择厂商".equals(brandName)
                            || TextUtils.isEmpty(model)
                            || "选择型号".equals(model)) {
                        Message message = handler.obtainMessage();
                        message.what = 4;
                        message.obj = "家电型号异常，请重新选择！";
                        handler.sendMessage(message);
                        return;
                    }

                    String brand = brandInfo.brand;

                    // 区分型号类型
                    brandType = BrandInfoBiz.getModelType(brandInfo, model);

                    // The model goes into exactly one field. Type 1 fills ctlModel and type 2
                    // fills rcModel. Any other type leaves both empty and still sends the request.
                    if (brandType == 1) {
                        ctlModel = model;
                        rcModel = "";
                    } else if (brandType == 2) {
                        rcModel = model;
                        ctlModel = "";
                    }

                    // brand here is the internal brand code from brandInfo, not the display name
                    // passed in.
                    ApiResult result = DumbDeviceApi.modInfraredDumbDevice(UserManager.getUserInfo(),
                            device.dev_id, devName, device.dev_locate, device.ctl_type, brand, ctlModel, rcModel);

                    if (result.isSuccess()) {

                        // getInt and getString throw if a key is missing. The catch below then
                        // reports code 600 even though the server call succeeded.
                        JSONObject json = (JSONObject) result.data;

                        HomeVerInfo ver = new HomeVerInfo();
                        ver.devVer = json.getInt("dev_ver");
                        ver.memberVer = json.getInt("member_ver");
                        ver.friendVer = json.getInt("friend_ver");
                        ver.dumpDevVer = json.getInt("dump_dev_ver");
                        ver.homeId = json.getString("home_id");

                        // Saved under the signed-in user's home_id, not the home_id just parsed
                        // from the response.
                        CacheDatabase.saveHomeVer(UserManager.getUserInfo().home_id, ver);

                        // 更新信息
                        UltraDevCtlMgr.UltraDevLastInfo lastInfo = new UltraDevCtlMgr.UltraDevLastInfo();
                        // The last-used info keeps the display brand name, while the device fields
                        // below keep the brand code.
                        lastInfo.locate = device.dev_locate;
                        lastInfo.ctlType = device.ctl_type;
                        lastInfo.devFactory = brandName;
                        lastInfo.devModel = model;
                        lastInfo.devName =devName;
                        UltraDevCtlMgr.saveUltraDevLastInfo(lastInfo);

                        // Updated only after the server succeeds, so a failed request leaves the
                        // on-screen device unchanged.
                        device.dev_name = devName;
                        device.ctl_factory = brand;
                        device.ctl_model = ctlModel;
                        device.ctl_rc_model = rcModel;

                        // Updates the DeviceManager copy too, and broadcasts a refresh only if
                        // that copy exists.
                        DumbDevice dev = DeviceManager.getDeviceById(device.dev_id);
                        if (dev != null) {
                            dev.dev_name = devName;
                            dev.ctl_factory = brand;
                            dev.ctl_model = ctlModel;
                            dev.ctl_rc_model = rcModel;
                            DeviceManager.broadcastDeviceRefresh();
                        }

                        // The title is updated on the main thread because this code runs on the
                        // worker.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                titleView.setText(devName);
                                hideProgress();
                            }
                        });
                    } else {
                        // Records the failed dumb-device change in the version error history
                        // before telling the user.
                        CacheDatabase.addVerErrorHistory(UserManager.getUserInfo().home_id,
                                "dump_dev", 1, "modify rec error");

                        // 修改失败
                        Message message = handler.obtainMessage();
                        message.what = 4;
                        message.obj = "修改失败(" + result.code + ")" + result.message;
                        handler.sendMessage(message);
                    }
                } catch (Exception ex) {
                    LogManager.errorWithException("AirConditionerControlActivity", ex);
                    // 修改失败
                    Message message = handler.obtainMessage();
                    message.what = 4;
                    // Any exception, including JSON parse errors after a successful call, ends
                    // here with the fixed code 600.
                    message.obj = "修改失败(600)";
                    handler.sendMessage(message);
                }
            }
        }.start();
    }
}
