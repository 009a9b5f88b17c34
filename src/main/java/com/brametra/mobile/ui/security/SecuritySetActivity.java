/*
 * Lets the user choose which key channels are linked to the security scene, and sends the new
 * links when the screen is left. onCreate picks the scene with scene_type 9 from SceneCache, loads
 * its relations into relatedDevices and deep-clones the scene into savedScene as a baseline. The
 * picker dialog replaces relatedDevices and refreshStatus redraws the label and the invalid icon,
 * but nothing is sent yet. Leaving through the title logo or the back key calls saveRelations. It
 * writes the selection into the scene and sends it on a background thread, only when
 * isRelationChanged finds a difference from the baseline.
 */
package com.brametra.mobile.ui.security;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.d.model.ClimateScene;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.ui.BaseActivity;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.mobile.ui.newscene.SuperKeyDialog;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 超键联动设置
 *
 */
public class SecuritySetActivity extends BaseActivity {

    protected Context context4;

    private ImageView invalidIcon;

    private RelativeLayout progressLayout;

    private TextView superKeyText;

    /**
     * Starts as an empty scene and is replaced only when the scene cache holds the security scene,
     * so scene is never null here.
     */
    private SceneInfo scene = new SceneInfo();
    /**
     * Holds the selection that is shown and later saved. The picker callback replaces the whole
     * list rather than editing it.
     */
    private List<RelationDevice> relatedDevices = new ArrayList<RelationDevice>();
    /**
     * Snapshot taken in onCreate before any edits; isRelationChanged compares the current
     * relations against its list.
     */
    private SceneInfo savedScene;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_set);
        TitleBar.prepareWindow(this);
        this.context4 = this;

        this.invalidIcon = (ImageView) findViewById(R.id.img_invalid_icon);

        // 设置标题标签的内容。
        TextView title = (TextView) findViewById(R.id.sub_title_bar_title);
        title.setText("家庭安全功能配置");
        // 设置标题栏退出的处理事件。
        RelativeLayout logo = (RelativeLayout) findViewById(R.id.sub_title_bar_logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogManager.debug("SecuritySetActivity", "退出");
                // Saving comes before finish, so the selection made on this screen is sent when
                // leaving by the title logo.
                saveRelations();
                finish();
            }
        });

        this.progressLayout = (RelativeLayout) this.findViewById(com.baidu.duer.sdk.R.id.progress);
        // An empty click listener makes the progress overlay consume taps, so views underneath
        // can't be clicked while it is shown.
        this.progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        superKeyText = (TextView) findViewById(R.id.txt_releative_super_key);
        (findViewById(R.id.ll_super_key_control)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRelationPicker();
            }
        });

        List<SceneInfo> scenes = SceneCache.getScenes();
        for (SceneInfo item : scenes) {
            // Only the security scene (scene_type 9, as SecurityBiz queries it) is configured.
            // relatedDevices then refers to that scene's own list, not a copy.
            if (item.scene_type == 9) {
                scene = item;
                scene.getSuperkeyTimer(RelationDevMgr.getRelations(), AppRuntime.getInstance().deviceList);
                this.relatedDevices = scene.scene_relationDev_list;
            }
        }
        try {
            // The scene is cloned before any picker change. Its list is replaced in saveRelations,
            // so only a separate copy keeps the original relations for comparison.
            this.savedScene = scene.deepClone();
        } catch (Exception e) {
            LogManager.errorWithException("SecuritySetActivity", e);
        }
        // Shows the relations loaded above, or the not-configured text when there are none.
        refreshStatus();

        LogManager.debug("SecuritySetActivity", "onCreate() end");
    }

    private void openRelationPicker() {
        // With no sensor devices there is nothing to link, so a toast is shown instead of the
        // dialog.
        if (DeviceManager.getSensorDevices().isEmpty()) {
            Toast.makeText(this, "由于没有超键，设置不了！", Toast.LENGTH_SHORT).show();
        } else {
            // The dialog gets the scene id and the current selection. Its callback only swaps the
            // list and redraws; saving waits until the screen is left.
            new SuperKeyDialog(this, scene.scene_id, relatedDevices, new SuperKeyDialog.OnKeysSelectedListener() {

                @Override
                public void onKeysSelected(List<RelationDevice> selectedRelations) {
                    relatedDevices = selectedRelations;
                    refreshStatus();
                }
            });
        }
    }

    private void refreshStatus() {
        // The icon is hidden first and shown again only if the loop below finds an unavailable
        // device, so it doesn't stay visible from an earlier selection.
        this.invalidIcon.setVisibility(View.GONE);

        if (relatedDevices == null || relatedDevices.size() == 0) {
            superKeyText.setText("尚未配置超键");
        } else {
            // 获取第一个超键的信息，进行展示。
            RelationDevice target = relatedDevices.get(0);
            // The label uses only the first relation. For a device named Hall on channel 2 it
            // reads "Hall 2号键", with "..." added when more relations follow. If the address isn't
            // found, the label keeps its previous text.
            DumbDevice dumb = DeviceManager.getDeviceByAddr(target.dev_addr);
            if (dumb != null) {
                if (relatedDevices.size() == 1) {
                    superKeyText.setText(dumb.dev_name + " " + target.dev_channel + "号键");
                } else {
                    superKeyText.setText(dumb.dev_name + " " + target.dev_channel + "号键...");
                }
            }

            // 有不可用的关联设备时显示失效图标。
            for (RelationDevice relate : relatedDevices) {
                DumbDevice device = DeviceManager.getDeviceByAddr(relate.dev_addr);
                // Devices not found by address are skipped, and one unavailable device is enough
                // to show the icon.
                if (device != null && !device.b_available) {
                    this.invalidIcon.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    private void saveRelations() {
        // 装箱超键联动信息
        scene.scene_relationDev_list = relatedDevices;
        // 保存超键联动信息
        if (isRelationChanged()) {
            // The request always carries a list, empty when nothing is selected.
            if (scene.scene_relationDev_list == null) {
                scene.scene_relationDev_list = new ArrayList<RelationDevice>();
            }
            // Sent in the background, as setRelationsForScene waits for the reply.
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    // This runs on a ThreadUtil worker, so a failure is logged and reported
                    // through ToastUtil2 instead of touching the views here.
                    ApiResult result = RelationDevMgr.setRelationsForScene(scene.scene_id, null, scene.scene_relationDev_list);
                    if (!result.isSuccess()) {
                        LogManager.error("SecuritySetActivity", "saveSetting() 超键关联" + result.message);
                        ToastUtil2.show("超键关联出错:" + result.message);
                    }
                }
            });
        }
    }

    /**
     * Different sizes mean a change. For equal sizes, every current and saved pair with the same
     * dev_id and dev_channel is counted, ignoring order, and a count below the size means a
     * change. For example, saved A/1,B/2 against current A/1,B/3 counts 1 of 2, so it returns
     * true.
     */
    private boolean isRelationChanged() {
        boolean arg = false;
        if (scene.scene_relationDev_list.size() != savedScene.scene_relationDev_list.size()) {
            arg = true;
        } else if (scene.scene_relationDev_list.size() > 0) {
            int count = 0;
            for (RelationDevice mRelationDevice : scene.scene_relationDev_list) {
                for (RelationDevice mSaveRelationDevice : savedScene.scene_relationDev_list) {
                    if (mRelationDevice.dev_id.equals(mSaveRelationDevice.dev_id) && mRelationDevice.dev_channel == mSaveRelationDevice.dev_channel) {
                        count++;
                    }
                }
            }
            if (count != scene.scene_relationDev_list.size()) {
                arg = true;
            }
        }
        return arg;
    }

    @Override
    protected void onDataChange(String eid) {
        super.onDataChange(eid);
        LogManager.debug("SecuritySetActivity", "base_data_change() 安保配置同步信息=" + eid);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key saves before the screen closes, as the title logo does.
            saveRelations();
        }
        finish();
        return false;
    }


    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1004 hides the progress overlay and shows msg.obj as the error text.
                // Returning false lets the Handler's own handleMessage run as well.
                case 1004:
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(SecuritySetActivity.this, "修改配置数据出错:" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
            return false;
        }
    });
}
