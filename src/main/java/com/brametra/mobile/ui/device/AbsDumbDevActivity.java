/*
 * Builds the device page for dumb devices on top of the shared frame. onCreate resolves the device
 * from an int dev_id extra, and the menu actions (detail, rename, relocate, delete) act on that
 * device. Rename and relocate both go through updateDeviceInfo, which calls DumbDeviceApi on a
 * background thread and applies the result on the UI thread. Delete goes through DeviceCenter with
 * a callback. Each API result also feeds updateAvailable, which records whether the device was
 * reachable and broadcasts a refresh when that flag changes.
 */
package com.brametra.mobile.ui.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DeviceCenter;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.R;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.ResultCallback;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.StyledDialog;

/**
 * 哑设备设备详情activity的基类
 */
public abstract class AbsDumbDevActivity extends AbsDeviceActivity {

    protected DumbDevice device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            // -1 marks a missing extra, so no lookup is made and device stays null.
            int dev_id = intent.getIntExtra("dev_id", -1);
            if (dev_id != -1) {
                device = DeviceManager.getDeviceByIdStr(String.valueOf(dev_id));
            }
            if (device == null) {
                // super.onCreate is still called before finish, because an Activity must call it.
                // Finishing inside onCreate also makes Android skip onResume, so refreshDevice is
                // never reached with a null device.
                super.onCreate(savedInstanceState);
                ToastUtil2.show("获取设备信息失败");
                finish();
            } else {
                super.onCreate(savedInstanceState);
            }
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        titleView.setText(device.dev_name);
    }

    @Override
    public void setContentView(View view) {
        // Without a device the page is closing, so no content is built.
        if (device != null) {
            super.setContentView(view);
        }
    }

    /**
     * 刷新设备状态
     */
    @Override
    public void refreshDevice() {
        // The object from DumpDevMgr replaces device, so every later menu action works on the
        // newly looked-up instance. A device removed meanwhile keeps the old instance.
        DumbDevice fresh = DumpDevMgr.getDeviceById(String.valueOf(device.dev_id));
        if (fresh != null) {
            device = fresh;
        }
        titleView.setText(device.dev_name);
    }

    @Override
    protected void updateDeviceInfo(final String name, final String locate) {
        showProgress();
        //后台线程
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                final ApiResult result = DumbDeviceApi.modDumbDevice(UserManager.getUserInfo(), device.dev_id, name, locate);
                // A local error marks the device unavailable, and any other result marks it
                // available. This runs on the background thread, before the UI update is posted.
                AbsDumbDevActivity.this.updateAvailable(!result.isLocalError());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the local copy is patched first so the title changes at once,
                        // then refreshDevice re-reads the device and may swap in another instance.
                        // On failure the server code and message are shown. The spinner is hidden
                        // in both cases.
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
     * 删除设备
     */
    private void deleteDevice(final StyledDialog dialog) {
        //删除设备
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(final ApiResult result) {
                AbsDumbDevActivity.this.updateAvailable(!result.isLocalError());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // Retryable results are checked before success, so a failure of that kind
                        // gets the try-again message rather than the generic one, and only a plain
                        // success closes the page. The confirm dialog is dismissed in every
                        // branch.
                        if (result.isRetryable()) {
                            ToastUtil2.show("网络异常(" + result.code + ")，请稍后再试");
                        } else if (!result.isSuccess()) {
                            ToastUtil2.show("删除设备失败(" + result.code + ")");
                        } else {
                            finish();
                        }
                        dialog.dismiss();
                    }
                });
            }
        };
        // onResult switches to the UI thread before touching views or the dialog.
        DeviceCenter.deleteDevice(device, callback);
    }

    /**
     * A refresh broadcast is sent only when the flag actually changes. For example, an available
     * device that gets a normal result sends nothing, while a later local error sets the flag to
     * false and sends one broadcast.
     */
    protected void updateAvailable(boolean available) {
        if (device != null && device.b_available != available) {
            device.b_available = available;
            BroadcastHelper.sendRefreshBroadcast();
        }
    }

    @Override
    protected void showMenu() {
        int textColor = getResources().getColor(R.color.theme_main_blue);
        // Labels and colors are parallel arrays, and the switch index follows the label order: 0
        // detail, 1 rename, 2 location, 3 delete. The delete entry is given a red color.
        ActionSheet actionSheet = new ActionSheet(this, new String[]{"详细信息", "修改名称", "修改位置", "删除设备"},
                new int[]{textColor, textColor, textColor,
                        Color.parseColor("#88ff0000")}, textColor, new ActionSheet.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                switch (index) {
                    case 0:
                        openDetail();
                        break;
                    case 1:
                        renameDevice();
                        break;
                    case 2:
                        editLocation();
                        break;
                    case 3:
                        confirmDelete();
                        break;
                }
            }
        });
        actionSheet.show();
    }

    @Override
    protected void openDetail() {
        Intent intent = new Intent(this, DumbDevDetailActivity.class);
        intent.putExtra("dev_id", device.dev_id);
        startActivity(intent);
    }

    @Override
    protected void renameDevice() {
        InputDialog dialog = new InputDialog(this, "修改设备名称", device.dev_name, new InputDialog.InputValidator() {
            @Override
            public boolean validate(String name) {
                // The trimmed name is both checked and sent, so " Lamp " is saved as "Lamp" and
                // all-space input is rejected. An unchanged name returns true without any request,
                // and names are capped at 20 characters.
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
                // because the update call takes both fields together.
                if (!device.dev_locate.equals(location)) {
                    updateDeviceInfo(device.dev_name, location);
                }
            }
        });
        popup.show();
    }

    /**
     * Only the positive button starts deletion, and it passes the dialog along so it stays open
     * until deleteDevice's result arrives.
     */
    protected void confirmDelete() {
        new StyledDialog.Builder(context).setTitle("提示")
                .setMessage("是否确定删除设备[" + device.dev_name + "]?")
                .setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog dialog) {
                        // 取消
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
            @Override
            public void onClick(final StyledDialog dialog) {
                // 确定
                deleteDevice(dialog);
            }
        }).create().show();
    }
}
