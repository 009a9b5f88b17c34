/*
 * Lets the user tie door-lock unlock triggers to scenes. onCreate looks up the device from the id
 * extra, fills a fixed 16-entry channel list, keeps the type-1 scenes from SceneCache, builds the
 * list view and starts a background query of the lock's open ways. The list shows the device's
 * current relations from RelationDevMgr plus a trailing add row. refreshList rebuilds the channel
 * list and removes channels that already have a relation, so the add flow offers only free
 * channels. Binding and unbinding go through RelationDevMgr, and their main-looper handlers
 * refresh the list when a given result code arrives.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.adapter.BaseItemAdapter;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.ui.ChoiceDialog;
import com.brametra.mobile.ui.newmain.model.RoomItem;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.mobile.ui.newmain.homeweather.SceneModuleBiz;
import com.brametra.mobile.ui.security.IntPair;
import com.brametra.mobile.ui.security.SecurityBiz;
import com.brametra.mobile.ui.security.SecurityInfo;
import com.brametra.mobile.view.ListSelectPopup;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class DoorAssociationSceneActivity extends Activity {
    private View progressView;
    private View emptyView;
    private DeviceAssociationAdapter adapter;

    private DumbDevice deviceInfo;
    /**
     * Maps first * 10 + second of a channel pair to an address label; for example, pair (2,3) has
     * key 23. The key is unique because second is 0 to 4. It is replaced as a whole by loadScenes
     * on the UI thread.
     */
    private SparseArray<String> keyNames = new SparseArray<>();
    /**
     * Holds the channels still free for binding. Its index order must match the index formula in
     * refreshList.
     */
    private List<IntPair> channelList = new ArrayList<>();
    private List<SceneInfo> sceneList;

    public static void start(Context ctx, int devid) {
        Intent intent = new Intent(ctx, DoorAssociationSceneActivity.class);
        // The id is stored as a String because onCreate reads it back with getStringExtra.
        intent.putExtra("dev_id", "" + devid);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TitleBar.addTitleBarWithLayout(this, "关联场景", R.layout.v_listview);

        deviceInfo = DumpDevMgr.getDeviceById(
                getIntent().getStringExtra("dev_id"));

        // When no device is found, only a toast is shown, and none of the views, the adapter or
        // the lists get set up.
        if (deviceInfo == null) {
            ToastUtil2.show("没有获取到设备数据");
        } else {
            initChannels();
            loadSceneList();
            // initViews must run before loadScenes, because showProgress needs progressView and
            // refreshList needs the adapter.
            initViews();
            loadScenes();
        }

    }

    private void initViews() {
        progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
        emptyView = findViewById(R.id.ll_empty_view_layout);
        ListView listView = (ListView) findViewById(R.id.v_listview);
        listView.setAdapter(adapter = new DeviceAssociationAdapter(getApplicationContext()));
        listView.setEmptyView(emptyView);
        emptyView.setVisibility(View.GONE);
        refreshList();
    }

    // 获取按键名称
    public void loadScenes() {
        // The query runs off the UI thread. A fresh SparseArray is filled and handed to the UI
        // thread in one swap, so the adapter never reads a half-built map. If rs.data is not a
        // List, the names stay empty and rows get the plain label.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();
                ApiResult rs = SecurityBiz.queryLockOpenWays("" + deviceInfo.dev_id);
                List<SecurityInfo> infoList = rs.data instanceof List ? (List<SecurityInfo>) rs.data : new ArrayList<SecurityInfo>();
                final SparseArray<String> names = new SparseArray<>();
                for (SecurityInfo info : infoList) {
                    for (IntPair pair : info.getItems()) {
                        names.put(pair.getFirst() * 10 + pair.getSecond(), info.getAddress());
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        keyNames = names;
                        refreshList();
                    }
                });
                // hideProgress is posted after the refresh runnable, so the spinner hides only
                // once the refresh has been queued.
                hideProgress();
            }
        });
    }

    private void showOperationDialog(final IntPair channel, final int dev_channel, final String scene_id) {
        ChoiceDialog choiceDialog = new ChoiceDialog(DoorAssociationSceneActivity.this,
                new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onOptionSelected(int selectedIndex) {
                        // Index 0 (edit) reopens scene choice for the same channel, and
                        // bindChannel then sets the new scene. Any other index removes the
                        // relation by its encoded dev_channel.
                        if (selectedIndex == 0) {
                            // caozuo
                            showSceneDialog(channel);
                        } else {
                            // delete
                            unbindChannel(dev_channel, scene_id);
                        }
                    }
                }, "编辑", "删除");
        // With cancel disabled, the dialog closes only after one of the two options is picked.
        choiceDialog.setCancelable(false);
        choiceDialog.show();
    }

    private void showChannelDialog() {
        new ListSelectPopup<IntPair>(this, "请选择触发条件") {
            @Override
            protected void bindItem(int position, final IntPair channel, BaseItemAdapter.ViewHolder holder) {
                // The label is built the same way as the adapter rows: the address from keyNames
                // prefixes the described way in brackets when one is known.
                String desc = DoorUserOpenDoorMgrActivity.describeWay(channel);
                String addr = keyNames.get(channel.getFirst() * 10 + channel.getSecond());
                if (!TextUtils.isEmpty(addr)) {
                    desc = addr + "(" + desc + ")开锁";
                } else {
                    desc += "开锁";
                }
                holder.setText(R.id.tv_itemName, desc);
            }

            @Override
            protected void onItemSelected(int position, IntPair channel) {
                // select scene
                showSceneDialog(channel);
            }
        }.show(channelList);

    }

    private void showSceneDialog(final IntPair channel) {
        new ListSelectPopup<SceneInfo>(this, "请选择关联场景") {
            @Override
            protected void bindItem(int position, final SceneInfo scene, BaseItemAdapter.ViewHolder holder) {
                RoomItem item = SceneModuleBiz.buildSceneItem(DoorAssociationSceneActivity.this.getApplicationContext(),
                        scene, false);
                ImageView icon = (ImageView) holder.findView(R.id.iv_itemIcon);
                icon.setVisibility(View.VISIBLE);
                ImageLoader.loadImageResource(icon, item.getWidth());
                holder.setText(R.id.tv_itemName, item.getTitle());
            }

            @Override
            protected void onItemSelected(int position, final SceneInfo scene) {
                bindChannel(channel, scene.scene_id);
            }
        }.show(sceneList);
    }

    private void bindChannel(IntPair channel, String scene_id) {
        showProgress();
        // Every reply shows msg.obj as a toast and hides the progress view. Only what == 3015
        // rebuilds the list.
        RelationDevMgr.setRelationForDevice(deviceInfo, channel.getFirst(), channel.getSecond(),
                scene_id, new Handler(getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        ToastUtil2.show((String) msg.obj);
                        hideProgress();
                        switch (msg.what) {
                            case 3015:
                                refreshList();
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    private void unbindChannel(int dev_channel, String scene_id) {
        showProgress();
        // Same handling as bindChannel, except that a reply of 3017 is the one that refreshes the
        // list.
        RelationDevMgr.delRelation(deviceInfo, dev_channel, new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ToastUtil2.show((String) msg.obj);
                hideProgress();
                switch (msg.what) {
                    case 3017:
                        refreshList();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Rebuilds all 16 channels, then removes those used by current relations. Each decoded pair
     * maps to its channel index as (first-1)*5 + second, with type 5 fixed at 15. For example,
     * pair (3,2) gives 12, which is IntPair(3,2). The removed items are the instances taken from
     * channelList itself.
     */
    private void refreshList() {
        initChannels();

        List<RelationDevice> devices = RelationDevMgr.getRelationsForDevice(deviceInfo.dev_id);

        List<IntPair> donePairs = new ArrayList<>();
        for (RelationDevice relationDevice : devices) {
            IntPair pair = RelationDevMgr.decodeRelationKey(relationDevice.dev_channel);
            int index = (pair.getFirst() - 1) * 5 + pair.getSecond();
            if (pair.getFirst() == 5) {
                index = 15;
            }
            donePairs.add(channelList.get(index));
        }
        channelList.removeAll(donePairs);

        adapter.replaceItems(devices);
    }

    private void initChannels() {
        // Clearing first matters because refreshList calls this again on every refresh. Without
        // it, channels would pile up and the index lookups would shift.
        channelList.clear();

        // channels 0-4 for types 1 to 3, then the single channel of type 5
        for (int i = 0; i < 5; i++) {
            channelList.add(new IntPair(1, i));
        }
        for (int i = 0; i < 5; i++) {
            channelList.add(new IntPair(2, i));
        }
        for (int i = 0; i < 5; i++) {
            channelList.add(new IntPair(3, i));
        }
        channelList.add(new IntPair(5, 0));
    }

    private void loadSceneList() {
        sceneList = new ArrayList<>();
        List<SceneInfo> sceneInfos = SceneCache.getScenes();
        for (SceneInfo scene : sceneInfos) {
            // Only scenes whose scene_type is 1 are offered in the scene picker.
            if (scene.scene_type == 1) {
                sceneList.add(scene);
            }
        }
    }

    /**
     * Adds one extra position past the relations. The last position always uses the add layout and
     * opens the channel picker, and every other position shows one relation.
     */
    private class DeviceAssociationAdapter extends BaseItemAdapter<RelationDevice> {
        public DeviceAssociationAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId(int position) {
            if (position == getCount() - 1) {
                return R.layout.item_add;
            } else {
                return R.layout.item_device_association;
            }
        }

        @Override
        public int getCount() {
            return super.getCount() + 1;
        }

        @Override
        public void bindItem(int position, final RelationDevice object, BaseItemAdapter.ViewHolder holder) {
            if (position == getCount() - 1) {
                // add
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // select channel
                        showChannelDialog();
                    }
                });
            } else {
                // The row remembers the decoded pair and the raw dev_channel. Editing uses the
                // pair, and deleting uses dev_channel.
                final IntPair pair = RelationDevMgr.decodeRelationKey(object.dev_channel);
                String desc = DoorUserOpenDoorMgrActivity.describeWay(pair);
                String addr = keyNames.get(pair.getFirst() * 10 + pair.getSecond());
                if (!TextUtils.isEmpty(addr)) {
                    desc = addr + "(" + desc + ")开锁";
                } else {
                    desc += "开锁";
                }
                holder.setText(R.id.tv_associate_key, desc);
                holder.setText(R.id.tv_associate_value, object.uc_scene_name);
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // detail
                        showOperationDialog(pair, object.dev_channel, object.uc_scene_id);
                    }
                });
            }
        }

    }

    /**
     * Posting through runOnUiThread makes these callable from the background runnable in
     * loadScenes as well as from the UI thread.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
            }
        });
    }

}
