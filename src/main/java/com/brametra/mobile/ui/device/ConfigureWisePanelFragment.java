/*
 * Lets the user configure a panel device with two channels. When its view is created it sets up
 * two reverse-switch toggles, two channel name labels and a two-row key list, registers a refresh
 * receiver, and sends a status query. Device commands go through DeviceControlUtil with a
 * callback. That callback's onResult saves the response and posts itself to the fragment's
 * handler, which runs onQueryResult or onControlResult to update the cached switch flags, the
 * device's status fields and the switch images. A finished status query then starts a background
 * name lookup. The static helpers that call RelationDevMgr each create their own main-looper
 * Handler, which hides the shared progress view when a result message arrives.
 */
package com.brametra.mobile.ui.device;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.d.model.ClimateScene;
import com.brametra.mobile.d.model.DependDevice;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.device.MultiSwitchNameBiz;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.ui.ChoiceDialog;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.mobile.ui.newmain.homeweather.SceneModuleBiz;
import com.brametra.mobile.view.DeviceRelationListPopWin;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DeviceChannelRegistry;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.ui.InputDialog;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.brametra.mobile.service.ServiceActions;

/**
 * Fragment for configuring a smart panel device.
 */
public final class ConfigureWisePanelFragment extends Fragment {

    /**
     * This field is static, so every instance of this fragment shares it, and each newInstance
     * call replaces it. The adapter, click handlers and helpers read the device from here. The two
     * command callbacks keep the device that was current when they were built.
     */
    private static DumbDevice currentDevice;
    /**
     * Set to the hosting activity in onCreateView and null before that. SuperkeyAdapter reads it
     * while it is being constructed, so the adapter must be created after this is assigned.
     */
    private Context context;
    private ImageView reverseSwitch1; // 反向开关1  
    private ImageView reverseSwitch2; // 反向开关2
    private TextView channel1NameView; // 第一路按键名称
    private TextView channel2NameView; // 第二路按键名称

    /**
     * Local copy of each channel's state. A status query sets it (a reported 1 means on, 0 means
     * off, and any other value leaves it unchanged), and a confirmed toggle flips it. It decides
     * both the command sent on the next tap and the image shown.
     */
    private boolean switch1On = false;
    private boolean switch2On = false;
    private RefreshReceiver refreshReceiver;
    private SuperkeyAdapter superkeyAdapter;
    private RelativeLayout progressView;

    /**
     * Built without an explicit Looper, so it is bound to the thread that constructs the fragment.
     * Callbacks pass themselves in msg.obj: code 1001 routes to a status-query result, and 1004 or
     * 1005 route to a switch-control result.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    ((QueryCallback) msg.obj).onQueryResult();
                    break;
                case 1004:
                case 1005:
                    ((SwitchControlCallback) msg.obj).onControlResult();
                    break;
            }
            return true;
        }
    });

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_channel_1_name:
                    showRenameDialog(1);
                    break;
                case R.id.btn_reverse_switch1: // 反向开关1
                    LogManager.debug("ConfigureWisePanelFragment",
                            "onClick() btn_reverse_switch1   ");
                    // Asks for the opposite of the cached state: with switch1On true the parameter
                    // is no_1:0, otherwise no_1:1. The cached flag flips only after
                    // onControlResult sees a successful response.
                    String param = switch1On ? "no_1:0" : "no_1:1";
                    // 1004 is the handler message code, and onControlResult also uses it to decide
                    // which flag to flip.
                    new DeviceControlUtil(new SwitchControlCallback(
                            1004,
                            currentDevice))
                            .sendCommand("general", "control", param,
                                    currentDevice.addr_str,
                                    currentDevice.dev_id + "",
                                    currentDevice.product_code);
                    // Hidden again at the end of onControlResult, on both the success and the
                    // failure path.
                    ViewUtil.setVisibilityIfChanged(progressView,View.VISIBLE);
                    break;
                case R.id.tv_channel_2_name:
                    showRenameDialog(2);
                    break;
                case R.id.btn_reverse_switch2: // 反向开关2
                    LogManager.debug("ConfigureWisePanelFragment",
                            "onClick() btn_reverse_switch2   ");
                    // Same flow as channel 1, using the no_2 key and message code 1005.
                    String param2 = switch2On ? "no_2:0" : "no_2:1";
                    new DeviceControlUtil(new SwitchControlCallback(
                            1005,
                            currentDevice)).sendCommand("general", "control",
                            param2, currentDevice.addr_str,
                            currentDevice.dev_id + "",
                            currentDevice.product_code);
                    ViewUtil.setVisibilityIfChanged(progressView,View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * The device goes into the static field rather than into fragment arguments. It must therefore
     * be set before onCreateView runs, and a later call changes the device for every existing
     * instance as well.
     */
    public static Fragment newInstance(DumbDevice device) {
        ConfigureWisePanelFragment fragment = new ConfigureWisePanelFragment();
        currentDevice = device;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters here. context is assigned before SuperkeyAdapter is built because the
        // adapter's inflater field reads it. The receiver is registered before the query that
        // starts the progress chain.
        View view = inflater.inflate(R.layout.configure_wise_panel_fragment,
                container, false);
        // The progress overlay's id comes from a different R class than the rest of this layout.
        progressView = (RelativeLayout) view.findViewById(com.baidu.duer.sdk.R.id.progress);
        ViewUtil.setVisibilityIfChanged(progressView,View.GONE);
        context = getActivity();

        // 初始化开关及其他控件
        reverseSwitch1 = (ImageView) view.findViewById(R.id.btn_reverse_switch1);
        reverseSwitch2 = (ImageView) view.findViewById(R.id.btn_reverse_switch2);
        reverseSwitch1.setOnClickListener(clickListener);
        reverseSwitch2.setOnClickListener(clickListener);

        channel1NameView = (TextView) view.findViewById(R.id.tv_channel_1_name);
        channel1NameView.setOnClickListener(clickListener);
        channel2NameView = (TextView) view.findViewById(R.id.tv_channel_2_name);
        channel2NameView.setOnClickListener(clickListener);
        // Shows the names already in DeviceChannelRegistry. queryKeyNames refreshes them once the
        // status query has finished.
        updateChannelNames();

        // 获取触摸按键关联服务列表
        ListView superkeyListView = (ListView) view
                .findViewById(R.id.lv_superkey_related);
        superkeyAdapter = new SuperkeyAdapter();
        superkeyListView.setAdapter(superkeyAdapter);
        // With the two rows that loadItems always builds, the list gets a fixed height of 2 × 50
        // dp. The height is computed only here, and refresh keeps the row count at two.
        setListHeight(superkeyListView, 50);

        registerRefreshReceiver();
        // Shows the progress view. onQueryResult then calls queryKeyNames, whose result hides it
        // again.
        querySwitchStatus();

        return view;
    }

    /**
     * Each label is the registry value for the channel followed by a channel suffix. renameKey and
     * queryKeyNames call this again after a successful request.
     */
    private void updateChannelNames() {
        channel1NameView.setText(DeviceChannelRegistry.getValue(
                currentDevice.dev_id, 1) + "（1路）");
        channel2NameView.setText(DeviceChannelRegistry.getValue(
                currentDevice.dev_id, 2) + "（2路）");
    }

    @Override 
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with registerRefreshReceiver in onCreateView.
        unregisterRefreshReceiver();
    }

    @SuppressLint("ViewHolder")
    public void setListHeight(ListView listView, int itemHeightDp) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        int itemHeightPx = AppRuntime.dpToPx(context, (float) itemHeightDp);

        int totalHeight = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            totalHeight += itemHeightPx;

        }

        // Changes the existing layout params in place and then reassigns them so the list requests
        // a new layout.
        ViewGroup.LayoutParams params = listView.getLayoutParams();

        params.height = totalHeight;

        listView.setLayoutParams(params);

    }

    /**
     * Holds one row per panel channel (1 and 2), each describing what that key is linked to. The
     * constructor builds the rows, and refresh rebuilds them from RelationDevMgr when the receiver
     * sees a relation or user-control broadcast.
     */
    private class SuperkeyAdapter extends BaseAdapter {

        private List<KeyItem> items = new ArrayList<KeyItem>();
        /**
         * Reads the outer fragment's context during construction, so that context must already be
         * set.
         */
        private LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public SuperkeyAdapter() {
            loadItems();
        }

        /**
         * Each row starts as unlinked with category 0, then takes data from the relations whose
         * dev_channel equals the row's channel. If several relations match one channel, the last
         * one in the list wins, because each match overwrites the row.
         */
        private void loadItems() {
            KeyItem key = null;
            items.clear();

            List<RelationDevice> relations = RelationDevMgr
                    .getRelationsForDevice(currentDevice.dev_id);

            for (int i = 1; i <= 2; i++) {
                key = new KeyItem();
                // The displayed key number is the channel plus two: channel 1 shows "3号键" and
                // channel 2 shows "4号键".
                key.name = (i + 2) + "号键";
                key.relatedName = "未关联";
                key.category = 0;
                key.channel = i;
                for (RelationDevice rel : relations) {
                    if (rel.dev_channel == i) {
                        if (rel.uc_cate == 1) {
                            // Looks the target up across both device lists. If it is not found,
                            // the row keeps the default label but still gets category 1 and the
                            // device id.
                            DumbDevice relDevice = DeviceManager
                                    .resolveDevice(
                                            DeviceManager.getDumpDeviceList(),
                                            WiseDeviceManager.getDeviceList(),
                                            rel.uc_id);
                            if (relDevice != null) {
                                key.relatedName = relDevice.dev_name;
                            }
                            key.devId = rel.uc_id;
                            key.category = 1;
                        } else if (rel.uc_cate == 2) {
                            // A scene found in the cache overwrites the name stored on the
                            // relation object itself. If the scene is not in the cache, the stored
                            // name is shown unchanged.
                            SceneInfo scene = SceneCache.getScene(rel.uc_scene_id);
                            if (scene != null) {
                                rel.uc_scene_name = scene.scene_name;
                            }

                            key.relatedName = rel.uc_scene_name;
                            key.sceneId = rel.uc_scene_id;
                            key.category = 2;
                        }
                        // Set for every matching relation, even when uc_cate is neither 1 nor 2.
                        // Its presence is what the tap menu and long press check for.
                        key.relation = rel;
                    }
                }

                items.add(key);
            }
        }

        /**
         * Rebuilds every row from the current relations, then tells the list to redraw.
         */
        public void refresh() {
            loadItems();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call inflates a fresh row and ignores convertView. The holder only groups the
            // row's views inside this call.
            ViewHolder holder = new ViewHolder();
            final KeyItem item = items.get(position);
            View v = inflater.inflate(
                    R.layout.device_manager_related_superkey_listview_item,
                    parent, false);
            holder.nameView = (TextView) v
                    .findViewById(R.id.txt_superkey_cond_name);
            holder.relatedView = (TextView) v
                    .findViewById(R.id.txt_superkey_cond_related);
            holder.layout = (RelativeLayout) v
                    .findViewById(R.id.layout_superkey_relation);
            holder.nameView.setText(item.name);
            holder.relatedView.setText(item.relatedName);
            holder.setButton = (ImageButton) v.findViewById(R.id.btn_relation_dev_set);
            // Hidden by default. The device-type check below hides it again for the listed types.
            holder.setButton.setVisibility(View.GONE);

            // A tap does nothing but show a toast while the user is offline. Otherwise it opens
            // the relation menu, in edit-or-delete form when the row already has a relation.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 用户离线不可执行操作
                    if (UserManager.isOnline() == false) {
                        Toast.makeText(context,
                                "用户离线，不可执行操作", Toast.LENGTH_SHORT).show();
                    } else {
                        showRelationMenu(context, currentDevice,
                                item.channel, item.relation != null,
                                progressView);
                    }
                }
            });

            // A long press deletes the relation only when one exists. The event is consumed only
            // in that case.
            holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (item.relation != null) {
                        deleteRelation(context, currentDevice, item.channel, progressView);
                    }
                    return item.relation != null;
                }
            });

            DumbDevice relatedDevice = null;
            if (item.category == 1) {
                relatedDevice  = DeviceManager.resolveDevice(DeviceManager.getDumpDeviceList(),WiseDeviceManager.getDeviceList(), item.devId);
                if (relatedDevice != null) {
                    if (relatedDevice.ctl_type.equals("电视")
                            || relatedDevice.dev_type == 100
                            || relatedDevice.dev_type == 27
                            || relatedDevice.dev_type == 103
                            || relatedDevice.dev_type == 107) {
                        holder.setButton.setVisibility(View.GONE);
                    }
                }
            }

            // Copied into a final local so the anonymous listener below can capture it.
            final DumbDevice finalRelatedDevice = relatedDevice;
            holder.setButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only device links (category 1) dispatch a command. Category 1 is only ever
                    // set together with relation, so item.relation is non-null on this path.
                    if (item.category == 1) {
                        if (finalRelatedDevice == null) {
                            LogManager.debug("ConfigureWisePanelFragment",
                                    "setCommand() 根据id找不到该设备，dev_id=" + item.devId);
                            return;
                        }

                        dispatchCommand(context, currentDevice, item.channel, item.relation.param, finalRelatedDevice, progressView);
                    }
                }
            });
            return v;
        }

        /**
         * One row's data. devId is filled only for category 1, and sceneId only for category 2.
         */
        private class KeyItem {
            String name;
            String relatedName;
            String devId;
            String sceneId;
            // 关联分类:0 未关联，1 关联设备，2 关联场景。
            int category;
            int channel;
            RelationDevice relation;
        }

        private class ViewHolder {
            TextView nameView;
            TextView relatedView;
            ImageButton setButton;
            RelativeLayout layout;
        }

    }

    /**
     * 修改触摸按键名称
     */
    private void showRenameDialog(final int channel) {
        final String currentName = DeviceChannelRegistry.getValue(
                currentDevice.dev_id, channel);

        InputDialog dialog = new InputDialog(context, "修改触摸按键名称",
                currentName, new InputDialog.InputValidator() {
            // 检查输入值是否有效
            @Override
            public boolean validate(String value) {
                // Both the empty check and the comparison use the trimmed text, so " a " counts as
                // equal to "a".
                String newName = value.trim();
                if (TextUtils.isEmpty(newName)) {
                    Toast.makeText(context, "按键名称不能为空",
                            Toast.LENGTH_SHORT).show();
                    return false;
                } else if (newName.equals(currentName)) {
                    return true;
                } else {
                    renameKey(channel, newName);
                    return true;
                }
            }
        });
        dialog.setMaxLength(10);
        dialog.show();
    }

    /**
     * 修改按键名称
     */
    private void renameKey(final int channel, final String newName) {
        ViewUtil.setVisibilityIfChanged(progressView,View.VISIBLE);
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                final ApiResult result = MultiSwitchNameBiz.modifyMultiSwitchName(UserManager.getUserInfo(),
                        currentDevice.dev_id, channel, newName);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            updateChannelNames();
                        } else if (result.isRetryable()) {
                            Toast.makeText(context,
                                    "网络异常，修改按键名称失败",
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(context,
                                    "修改按键名称失败(" + result.code + ")",
                                    Toast.LENGTH_SHORT).show();
                        }
                        ViewUtil.setVisibilityIfChanged(progressView,View.GONE);
                    }
                });
            }
        });
    }

    // 更新开关状态
    private void updateSwitchBackgrounds() {
        if (switch1On) {
            reverseSwitch1
                    .setBackgroundResource(R.drawable.img_switch_reverse_on);
        } else {
            reverseSwitch1
                    .setBackgroundResource(R.drawable.img_switch_reverse_off);
        }

        if (switch2On) {
            reverseSwitch2
                    .setBackgroundResource(R.drawable.img_switch_reverse_on);
        } else {
            reverseSwitch2
                    .setBackgroundResource(R.drawable.img_switch_reverse_off);
        }

    }

    /**
     * Carries the message code of the channel that was toggled and the device that was commanded.
     * onResult stores the response and posts this object to the handler. onControlResult then runs
     * on the handler's thread and reads the stored response.
     */
    private class SwitchControlCallback implements DeviceControlUtil.CommandCallback {
        private int operation;
        private DumbDevice device;
        private ApiResult response;

        public SwitchControlCallback(int op, DumbDevice device) {
            this.operation = op;
            this.device = device;
        }

        @Override
        public void onResult(ApiResult result) {
            response = result;
            Message msg = handler.obtainMessage(operation, this);
            handler.sendMessage(msg);
        }

        /**
         * On success, flips the flag selected by the message code. It then sets switch_status to 0
         * only when both flags are off, and to 1 otherwise: for example, channel 1 on and channel
         * 2 off gives 1. Availability is set to true and then cleared if either svc_ret value is
         * nonzero.
         */
        public void onControlResult() {
            if (response.isSuccess()) {
                LogManager
                        .debug("ConfigureWisePanelFragment", "智能面板控制成功"
                                + response.data);
                // 修改开关状态，键值对,no_1:value以及no_2:value 并且更新界面
                switch (operation) {
                    case 1004:
                        switch1On = !switch1On;
                        break;
                    case 1005:
                        switch2On = !switch2On;
                        break;
                }

                if (!switch1On && !switch2On) {
                    device.switch_status = 0;
                } else {
                    device.switch_status = 1;
                }

                device.b_available = true;

                // If data is not a JSONObject or a key is missing, the exception is logged.
                // Whatever availability was set before the failure point is kept, and the images
                // are still updated.
                try {
                    JSONObject json = (JSONObject) response.data;
                    int result = json.getInt("svc_ret_1");
                    if (result != 0) {
                        device.b_available = false;
                    }
                    result = json.getInt("svc_ret_2");
                    if (result != 0) {
                        device.b_available = false;
                    }
                } catch (Exception e) {
                    LogManager.errorWithException("ConfigureWisePanelFragment",
                            e);
                }

                updateSwitchBackgrounds();

            } else {
                LogManager
                        .debug("ConfigureWisePanelFragment", "触摸开关控制失败："
                                + response.message);
                // Availability is cleared only when the error code means the device cannot be
                // reached. Other failures leave it as it was.
                if (ErrorCodes.isDeviceUnreachable(response.code)) {
                    device.b_available = false;
                }
                Toast.makeText(context, response.message, Toast.LENGTH_SHORT)
                        .show();
            }
            // 更新界面列表 同步界面状态
            DumbDevice dev = DumpDevMgr.getDeviceById(String.valueOf(device.dev_id));
            if (dev != null) {
                dev.switch_status = device.switch_status;
                dev.b_available = device.b_available;
            }

            // Tells other screens to reload all devices. This fragment's own receiver ignores this
            // data type, so it does not rebuild its key list.
            Intent intent = new Intent("com.brametra.data.refresh");
            intent.putExtra("data_type",
                    "data_refresh_device_all");
            AppRuntime.getInstance().context.sendBroadcast(intent);
            ViewUtil.setVisibilityIfChanged(progressView,View.GONE);
        }
    }

    /**
     * 查询开关状态
     */
    private void querySwitchStatus() {
        // Sends a query with an empty parameter and shows progress. The view is hidden only when
        // queryKeyNames finishes.
        ApiResult ret = new ApiResult();
        ret.code = -1;
        new DeviceControlUtil(new QueryCallback(currentDevice)).sendCommand(
                "general", "query", "", currentDevice.addr_str,
                currentDevice.dev_id + "", currentDevice.product_code);
        ViewUtil.setVisibilityIfChanged(progressView,View.VISIBLE);
    }

    private class QueryCallback implements DeviceControlUtil.CommandCallback {
        private DumbDevice device;
        private ApiResult response;

        public QueryCallback(DumbDevice device) {
            this.device = device;
        }

        @Override
        public void onResult(ApiResult result) {
            response = result;
            Message msg = handler.obtainMessage(
                    1001, this);
            handler.sendMessage(msg);
        }

        /**
         * Maps status_1 and status_2 onto the flags: 1 means on, 0 means off, and any other value
         * keeps the old flag. switch_status becomes 0 only when both values are exactly 0, so
         * status_1 = 2 with status_2 = 0 gives 1. Availability is set to true even if parsing
         * threw.
         */
        public void onQueryResult() {
            if (response.isSuccess()) {
                LogManager.debug("ConfigureWisePanelFragment",
                        "ui_proc() 触摸开关状态查询成功 " + response.data);
                // 更新状态下面的所有开关
                try {
                    JSONObject json = (JSONObject) response.data;

                    LogManager.debug("ConfigureWisePanelFragment", "query json="
                            + json.toString());

                    int no1 = json.getInt("status_1");
                    int no2 = json.getInt("status_2");

                    if (no1 == 1) {
                        switch1On = true;
                    } else if (no1 == 0) {
                        switch1On = false;
                    }

                    if (no2 == 1) {
                        switch2On = true;
                    } else if (no2 == 0) {
                        switch2On = false;
                    }

                    if (no1 == 0 && no2 == 0) {
                        device.switch_status = 0;
                    } else {
                        device.switch_status = 1;
                    }

                } catch (Exception e) {
                    LogManager.errorWithException("ConfigureWisePanelFragment",
                            e);
                }
                device.b_available = true;
                updateSwitchBackgrounds();
            } else {
                // This path marks the static current device rather than the device captured by the
                // callback.
                if (ErrorCodes.isDeviceUnreachable(response.code)) {
                    currentDevice.b_available = false;
                }
                LogManager.debug("ConfigureWisePanelFragment",
                        "ui_proc() 智能面板开关状态失败：" + response.message);
                Toast.makeText(context, response.message, Toast.LENGTH_SHORT)
                        .show();
            }
            // Both outcomes broadcast a full device refresh and then go on to the name lookup, so
            // names are fetched even after a failed status query.
            Intent intent = new Intent("com.brametra.data.refresh");
            intent.putExtra("data_type",
                    "data_refresh_device_all");
            AppRuntime.getInstance().context.sendBroadcast(intent);

            // The progress view stays visible here. queryKeyNames hides it when its result
            // arrives.
            queryKeyNames();

        }

    }

    /**
     * 查询开关自定义名称
     */
    private void queryKeyNames() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                final ApiResult result = MultiSwitchNameBiz.queryMultiSwitchName(UserManager.getUserInfo(),
                        currentDevice.dev_id);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            updateChannelNames();
                        } else if (result.isRetryable()) {
                            Toast.makeText(context,
                                    "网络异常，查询开关名称失败",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context,
                                    "查询开关名称失败("
                                            + result.code + ")", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        ViewUtil.setVisibilityIfChanged(progressView,View.GONE);
                    }
                });
            }
        });
    }

    /**
     * The null check keeps a second call from registering twice. The permission argument means
     * that only senders holding it reach the receiver, and the null scheduler runs onReceive on
     * the main thread.
     */
    private void registerRefreshReceiver() {
        if (refreshReceiver == null) {
            refreshReceiver = new RefreshReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brametra.data.refresh");
            context.registerReceiver(refreshReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
        }
    }

    private void unregisterRefreshReceiver() {
        // The field is cleared here, so a later registerRefreshReceiver call on this instance
        // registers again.
        if (refreshReceiver != null) {
            context.unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    /**
     * Rebuilds the key list only for the relation and user-control refresh types. The full-device
     * refresh sent by this fragment does not trigger it.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.brametra.data.refresh")) {
                Bundle bundle = intent.getExtras();
                String type = bundle.getString("data_type");
                if (type.equals("data_refresh_relation")
                        || type.equals("data_refresh_user_control")) {
                    superkeyAdapter.refresh();
                }
            }
        }
    }

    /**
     * Acts only when the target device matches the listed control or device types, and does
     * nothing for any other target. ctl_type "电视" or type 100 gives menu category 1, while types
     * 27, 103 and 107 give 2. The chosen value is saved as a device relation with an empty scene
     * id. Result 3015 or 3016 hides progress and shows a success or failure toast.
     */
    public static void dispatchCommand(final Context context, DumbDevice linkMasterDevice, int linkMasterChannel,
                                       String linkMasterParam,
                                       final DumbDevice linkCommand,
                                       final RelativeLayout progressView) {
        Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progressView.setVisibility(View.GONE);
                switch (msg.what) {
                    case 3015:
                        Toast.makeText(context, "配置成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 3016:
                        Toast.makeText(context, "配置失败", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        if (linkCommand.ctl_type.equals("电视")
                || linkCommand.dev_type == 100
                || linkCommand.dev_type == 27
                || linkCommand.dev_type == 103
                || linkCommand.dev_type == 107) {
            int cate = 2;
            if (linkCommand.ctl_type.equals("电视") || linkCommand.dev_type == 100) {
                cate = 1;
            }

            new RelationConfigPopWin(context, linkMasterParam, cate) {
                @Override
                public void onActionChosen(String value) {
                    progressView.setVisibility(View.VISIBLE);
                    RelationDevMgr.setRelation(linkMasterDevice, linkMasterChannel,
                            linkCommand, value, "", handler);
                }
            }.show();
        }
    }

    /**
     * With no relation, the device and scene picker opens straight away. Otherwise a choice dialog
     * opens: option 0, "编辑", reopens the picker, and any other option deletes. The dialog cannot
     * be cancelled, so the user has to pick one.
     */
    public static void showRelationMenu(final Context context, final DumbDevice currentDevice,
                                        final int currentChannel, boolean hasRelation,
                                        final RelativeLayout progressView) {

        if (!hasRelation) {
            showDevicePicker(context, currentDevice, currentChannel, progressView);
        } else {
            ChoiceDialog dialog = new ChoiceDialog(context,
                    new ChoiceDialog.ChoiceListener() {
                        @Override
                        public void onOptionSelected(int opt) {
                            if (opt == 0) {
                                showDevicePicker(context, currentDevice, currentChannel, progressView);
                            } else {
                                deleteRelation(context, currentDevice, currentChannel, progressView);
                            }
                        }
                    }, "编辑", "删除");
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * What the picker offers depends on the panel's own type. Types 45 and 50 get only type-1
     * scenes and no devices. Type 29 gets the gesture device list and no scenes. Every other type
     * gets the controllable devices plus the scenes from listScenes.
     */
    private static void showDevicePicker(final Context context, final DumbDevice currentDevice,
                                         final int currentChannel, final RelativeLayout progressView) {
        Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progressView.setVisibility(View.GONE);
                switch (msg.what) {
                    case 3015:
                        Intent intent = new Intent("com.brametra.data.refresh");
                        intent.putExtra("data_type", "data_refresh_user_control");
                        AppRuntime.getInstance().context.sendBroadcast(intent);
                    // Result 3015 has no break: it first broadcasts a user-control refresh, so the
                    // key list is rebuilt, and then falls through to show the message text from
                    // msg.obj, as 3016 does.
                    case 3016:
                        Toast.makeText(context, msg.obj + "", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        List<DumbDevice> controllableList = null;
        List<SceneInfo> scenes = null;
        if (currentDevice.dev_type == 45 || currentDevice.dev_type == 50) {
            scenes = listNormalScenes();
        } else if (currentDevice.dev_type == 29) {
            controllableList = GestureRelatedFragment.getGestureDevices();
        } else {
            controllableList = listControllableDevices();
            scenes = listScenes();
        }

        new DeviceRelationListPopWin(context, controllableList, 1, scenes, 2,
                new DeviceRelationListPopWin.RelationSelectListener() {
                    @Override
                    public void onDeviceSelected(DumbDevice dev) {
                        // The default action depends on the picked device: "play.newmsg" for "电视"
                        // or type 100, "daily.recommend" for types 27, 103 and 107, and empty for
                        // all others.
                        String action = "";
                        if (dev.ctl_type.equals("电视") || dev.dev_type == 100) {
                            action = "play.newmsg";
                        } else if (dev.dev_type == 27
                                || dev.dev_type == 103
                                || dev.dev_type == 107) {
                            action = "daily.recommend";
                        }

                        progressView.setVisibility(View.VISIBLE);
                        RelationDevMgr.setRelation(currentDevice, currentChannel, dev, action, "", handler);
                    }

                    @Override
                    public void onSceneSelected(SceneInfo scene) {
                        // Runs before the limit check, which reads scene_relationDev_list.
                        scene.getSuperkeyTimer(RelationDevMgr.getRelations(), AppRuntime.getInstance().deviceList);

                        // A scene that already has five or more relations is refused. With four it
                        // is accepted and becomes the fifth.
                        if (scene != null && scene.scene_relationDev_list.size() >= 5) {
                            Toast.makeText(context, "同一个服务配置的关联数量不允许超过5个",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (scene != null) {
                            // Type 3 scenes are cast to ClimateScene, and the relation stores that
                            // scene's device together with the scene id. If the device is not
                            // found, no request is sent and progress stays hidden.
                            if (scene.scene_type == 3) {
                                ClimateScene cs = (ClimateScene) scene;
                                DumbDevice device = DeviceManager.getDeviceById(cs.dev_id);
                                if (device != null) {
                                    progressView.setVisibility(View.VISIBLE);
                                    RelationDevMgr.setRelation(currentDevice, currentChannel, device,
                                            "", scene.scene_id, handler);


                                }
                            } else if (scene.scene_type == 1 || scene.scene_type == 9) {
                                // Types 1 and 9 are stored with no target device, only the scene
                                // id.
                                progressView.setVisibility(View.VISIBLE);
                                RelationDevMgr.setRelation(currentDevice, currentChannel, null, "", scene.scene_id, handler);

                                // For type 1, buildSceneItem returning 0 or 1 is silent, and any
                                // other value shows a warning toast. The relation request has
                                // already been sent at this point.
                                if (scene.scene_type == 1) {
                                    switch (SceneModuleBiz.buildSceneItem(context, scene, true).getLeft()) {
                                        case 0:
                                        case 1:
                                            break;
                                        default:
                                            Toast.makeText(context, "场景异常，请到场景中检查", Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(context, "选择的服务不存在", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Takes devices of types 21, 24, 26, 38, 39 and 9, plus any virtual type, from the first list.
     * From the second list it takes types 27, 103, 107 and 100 and converts each into a new
     * DumbDevice. Only id, address, location, type, name and availability are copied across.
     */
    private static List<DumbDevice> listControllableDevices() {
        List<DumbDevice> olds = DeviceManager.getDumpDeviceList();
        List<DeviceInfo> wifis = WiseDeviceManager.getDeviceList();
        List<DumbDevice> result = new ArrayList<DumbDevice>();

        for (DumbDevice dev : olds) {
            if (dev.dev_type == 21
                    || dev.dev_type == 24
                    || dev.dev_type == 26
                    || dev.dev_type == 38
                    || dev.dev_type == 39
                    || dev.dev_type == 9) {
                result.add(dev);
            } else if (DeviceManager.isVirtualType(dev.dev_type, dev.ctl_type)) {
                result.add(dev);
            }
        }

        // wifi设备只添加指定类型，并转换为DumbDevice
        for (DeviceInfo info : wifis) {
            if (info.dev_type == 27
                    || info.dev_type == 103
                    || info.dev_type == 107
                    || info.dev_type == 100) {
                DumbDevice dev = new DumbDevice();
                dev.dev_id_str = info.dev_id;
                dev.addr_str = info.addr_str;
                dev.dev_locate = info.dev_locate;
                dev.dev_type = info.dev_type;
                dev.dev_name = info.dev_name;
                dev.b_available = info.b_available;
                result.add(dev);
            }
        }

        return result;
    }

    /**
     * Types 1 and 9 are always offered, and type 3 only when hasAirConditionDependency passes. All
     * other scene types are left out.
     */
    private static List<SceneInfo> listScenes() {
        List<SceneInfo> allScenes = SceneCache.getScenes();
        List<SceneInfo> result = new ArrayList<SceneInfo>();

        for (SceneInfo scene : allScenes) {
            if (scene.scene_type == 1) {
                result.add(scene);
            } else if (scene.scene_type == 3 && hasAirConditionDependency(scene)) {
                result.add(scene);
            } else if (scene.scene_type == 9) {
                result.add(scene);
            }
        }

        return result;
    }

    /**
     * Only type-1 scenes; this list is used for panel types 45 and 50.
     */
    private static List<SceneInfo> listNormalScenes() {
        List<SceneInfo> allScenes = SceneCache.getScenes();
        List<SceneInfo> result = new ArrayList<SceneInfo>();

        for (SceneInfo scene : allScenes) {
            if (scene.scene_type == 1) {
                result.add(scene);
            }
        }
        return result;
    }

    // 判断场景依赖的设备中是否有空调，或类型为"99"且满足条件的设备
    private static boolean hasAirConditionDependency(SceneInfo scene) {
        for (DependDevice depDev : scene.depend_dev_list) {
            DumbDevice dev = DumpDevMgr.getDeviceById(depDev.dev_id);
            if (dev == null) {
                continue;
            }

            if (dev.ctl_type.equals("空调")) {
                return true;
            }

            if (dev.ctl_type.equals("99")
                    && DumpDevMgr.hasMatchingRemote(dev)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The online check is repeated here because the long-press path calls this without checking
     * first. Results 3017 and 3018 show the text from msg.obj. Any result hides the progress view.
     */
    private static void deleteRelation(final Context context, DumbDevice currentDevice, int currentChannel,
                                       final RelativeLayout progressView) {
        if (UserManager.isOnline() == false) {
            Toast.makeText(context, "用户离线，不可执行操作", Toast.LENGTH_SHORT).show();
            return;
        }

        progressView.setVisibility(View.VISIBLE);
        RelationDevMgr.delRelation(currentDevice, currentChannel, new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progressView.setVisibility(View.GONE);
                switch (msg.what) {
                    case 3017:
                    case 3018:
                        Toast.makeText(context, msg.obj + "", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }
}
