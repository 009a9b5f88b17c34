/*
 * Builds the device page for hubs and smart devices. onCreate looks up the device in
 * WiseDeviceManager by a string dev_id extra, and the menu offers detail, rename, relocate, Wi-Fi
 * reconfiguration and unbind. Unlike the dumb-device page, it does not close when the lookup
 * fails, so device may stay null, and only onContentChanged checks for that. Rename and relocate
 * go through updateDeviceInfo, which calls WiseDeviceApi on a background thread and applies the
 * result on the UI thread. getLayoutResId and refreshDevice stay abstract for subclasses to
 * supply.
 */
package com.brametra.mobile.ui.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.newmain.ReLoginActivity;
import com.brametra.mobile.ui.newmain.homepage.HubBindSettingActivity;
import com.brametra.sdk.R;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device.WiseDeviceApi;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.callback.StatusCallback;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.StyledDialog;

/**
 * 主机、智能设备的设备详情页面基类
 */
public abstract class AbsWiseDevActivity extends AbsDeviceActivity {
    protected DeviceInfo device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            // Here the id arrives as a String extra, whereas the dumb-device page reads an int. An
            // empty or missing value leaves device null.
            String chip_id_str = intent.getStringExtra("dev_id");
            if (!TextUtils.isEmpty(chip_id_str)) {
                device = WiseDeviceManager.getDeviceById(chip_id_str);
            }
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // A failed lookup leaves device null, so the title is set only when the device was found.
        if (device != null) {
            titleView.setText(device.dev_name);
        }
    }

    @Override
    protected void showMenu() {
        int textColor = getResources().getColor(R.color.theme_main_blue);
        // Labels and colors are parallel arrays, and the switch index follows the label order.
        // Index 3 is network reconfiguration and index 4 is unbinding, which is drawn in red.
        ActionSheet actionSheet = new ActionSheet(this, new String[]{"详细信息", "修改名称", "修改位置", "重配网络", "解除绑定"},
                new int[]{textColor, textColor, textColor, textColor, Color.parseColor("#88ff0000")},
                textColor, new ActionSheet.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                switch (index) {
                    case 0:
                        // 详细信息
                        openDetail();
                        break;
                    case 1:
                        // "修改名称"
                        renameDevice();
                        break;
                    case 2:
                        // "修改位置"
                        editLocation();
                        break;
                    case 3:
                        // 重配网络
                        confirmReconfigure();
                        break;
                    case 4:
                        // "解除绑定"
                        confirmUnbind();
                        break;
                }
            }
        });
        actionSheet.show();
    }

    @Override
    protected void openDetail() {
        Intent intent = new Intent(this, WiseDevDetailActivity.class);
        intent.putExtra("dev_id", device.dev_id);
        startActivity(intent);
    }

    @Override
    protected void renameDevice() {
        InputDialog dialog = new InputDialog(this, "修改设备名称", device.dev_name, new InputDialog.InputValidator() {
            @Override
            public boolean validate(String name) {
                // The trimmed name is both validated and sent. Blank input shows a toast and
                // returns false, an unchanged name returns true without a request, and names are
                // capped at 20 characters.
                name = name.trim();
                if (TextUtils.isEmpty(name)) {
                    ToastUtil2.show("设备名不能为空");
                    return false;
                }
                if (!device.dev_name.equals(name)) {
                    updateDeviceInfo(name, device.dev_locate);
                }
                return true;
            }
        });
        dialog.setMaxLength(20);
        dialog.show();
    }

    @Override
    protected void editLocation() {
        DevLocationPopup popup = new DevLocationPopup(context, device.dev_locate, new DevLocationPopup.LocationSelectListener() {
            @Override
            public void onLocationSelected(String location) {
                // Only a changed location triggers a request. The current name is resent with it
                // because the update call takes both fields.
                if (!device.dev_locate.equals(location)) {
                    updateDeviceInfo(device.dev_name, location);
                }
            }
        });
        popup.show();
    }

    @Override
    protected void updateDeviceInfo(final String name, final String locate) {
        showProgress();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // The request runs on a ThreadUtil thread. Unlike the dumb-device page, the result
                // here does not update any availability flag.
                final ApiResult result = WiseDeviceApi.modifyWiseDevice(UserManager.getUserInfo(), device.dev_id, name, locate);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the in-memory device is patched and the title set before the
                        // subclass refreshDevice runs. On failure the code and message are shown,
                        // and the spinner is hidden either way.
                        if (result.isSuccess()) {
                            device.dev_name = name;
                            device.dev_locate = locate;
                            titleView.setText(name);
                            refreshDevice();
                        } else {
                            ToastUtil2.show("修改失败(" + result.code + ")" + result.message);
                        }
                        hideProgress();
                    }
                });
            }
        });
    }

    /**
     * Only the positive button calls unbindDevice; the negative one just dismisses the dialog.
     */
    protected void confirmUnbind() {
        new StyledDialog.Builder(context).setTitle("提示")
                .setMessage("是否确定解绑主机[" + device.dev_name + "]?")
                .setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog dialog) {
                        // 取消
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
            @Override
            public void onClick(StyledDialog dialog) {
                // 确定
                unbindDevice();
            }
        }).create().show();
    }

    /**
     * Unbinding is done through WiseDeviceManager.loginUser with the chip id and the product code
     * as a string, and onFinish is treated as success.
     */
    protected void unbindDevice() {
        WiseDeviceManager.loginUser(device.chip_id_str, String.valueOf(device.product_code), new StatusCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onFailure(final int code, final String message) {
                // A failure hides the spinner and shows the code and message on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        ToastUtil2.show("删除设备失败 code[" + code + "]，" + message);
                    }
                });
            }

            @Override
            public void onFinish() {
                //解绑成功
                AbsWiseDevActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        ReLoginActivity.start(context, "解除绑定成功", "正在更新家庭信息，请稍后...", UserManager.getUserInfo().mobile, UserManager.getUserInfo().password);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Confirming starts HubBindSettingActivity with 1 and then dismisses the dialog, leaving this
     * page open.
     */
    private void confirmReconfigure() {
        new StyledDialog.Builder(context).setTitle("提示")
                .setMessage("重配Wi-Fi网络过程中将会重置主机，是否确认重配？")
                .setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog dialog) {
                        // 取消
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
            @Override
            public void onClick(StyledDialog dialog) {
                // 确定
                HubBindSettingActivity.start(AbsWiseDevActivity.this, 1);
                dialog.dismiss();
            }
        }).create().show();
    }
}
