/*
 * Lets the user link each user slot of a blood-pressure device to a family member, and remove such
 * a link. newInstance stores the device in a static field; onCreateView then builds the list,
 * whose adapter reads that field and the context to make one row per supported channel from the
 * device's stored bindings. A tap on a row opens a member picker and binds the chosen member to
 * that channel; a long press deletes an existing binding after confirmation, or opens the picker
 * if none exists. Both server calls run on a new background thread and report back through a
 * main-looper Handler that hides the progress area and shows a toast.
 */
package com.brametra.mobile.ui.device;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.CodeCallback;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.biz.UserControlDevBiz;
import com.brametra.mobile.d.model.DeviceBind;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.ui.home.HomeDataMgr;
import com.brametra.mobile.view.HomeMemberPopup;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.ui.StyledDialog;
import com.brametra.sdk.helper.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.app.base.log.LogManager;

/**
 *  血压计配置界面
 */
public final class ConfigureBloodPressureFragment extends Fragment {

    /**
     * Static, so every instance shares it and each newInstance call overwrites it; the adapter and
     * the click handlers read it, so newInstance must run before onCreateView.
     */
    private static DumbDevice device;
    private Context context;
    private RelativeLayout progressLayout; // 加载进度条区域

    public static Fragment newInstance(DumbDevice dev) {
        ConfigureBloodPressureFragment fragment = new ConfigureBloodPressureFragment();
        device = dev;
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(R.layout.configure_blood_pressure_fragment, container, false);

        // The progress area comes from another package's resource ids; it starts hidden and is
        // shown only while a bind or delete call is in flight.
        progressLayout = (RelativeLayout) fragmentView.findViewById(com.baidu.duer.sdk.R.id.progress);
        progressLayout.setVisibility(RelativeLayout.GONE);

        // context
        context = getActivity();

        // 用户列表
        ListView userLV = (ListView) fragmentView.findViewById(R.id.lv_user_control_related);
        // The adapter loads its rows in its constructor and reads context there, so context must
        // be assigned before this line.
        userLV.setAdapter(new UserControlAdapter());

        // Fixes the list height to fit every row, so the list never scrolls on its own inside its
        // parent.
        adjustListHeight(userLV, 50);

        return fragmentView;
    }
    @SuppressLint("ViewHolder")
    public void adjustListHeight(ListView listView, int itemHeightDp) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // The height is the row count times one converted row height, not measured rows: two rows
        // of 50 dp give 2 * dpToPx(context, 50), and an empty adapter gives height 0.
        int itemHeightPX = AppRuntime.dpToPx(context, itemHeightDp);

        for (int i = 0; i < listAdapter.getCount(); i++) {
            totalHeight += itemHeightPX;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }


    /**
     * Builds its rows once, at construction; nothing here reloads them after a bind or delete.
     */
    public class UserControlAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<UserItem> items;

        public UserControlAdapter() {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<>();
            loadItems();
        }

        private void loadItems() {
            // Clearing first means a repeated call rebuilds the rows rather than appending
            // duplicates.
            items.clear();

            // Only devices with product_code 514 or 1583 and dev_type 18 get rows; for any other
            // device the list stays empty.
            if ((device.product_code == 514 || device.product_code == 1583) && device.dev_type == 18) {

                // Reads the bindings for this dev_id from the app's scene list through the
                // device-package UserControlDevBiz, not the imported biz class used for the writes
                // below.
                List<DeviceBind> binds = com.brametra.mobile.device.UserControlDevBiz.getByDevId(
                        AppRuntime.getInstance().sceneList, device.dev_id);

                // Channels run from 1 to getHealthKind(...) + 1; if getHealthKind returns 2,
                // channels 1, 2 and 3 are visited and rows are made for 1 and 3 only.
                int userCount = DeviceManager.getHealthKind(device.dev_type, device.product_code) + 1;
                for (int channel = 1; channel <= userCount; ++channel) {
                    UserItem item = null;
                    // Only channel 1 (user A) and channel 3 (user B) become rows; every other
                    // channel is skipped.
                    if (channel == 1) {
                        item = new UserItem();
                        item.userName = "用户A";
                    } else if (channel == 3) {
                        item = new UserItem();
                        item.userName = "用户B";
                    }

                    if (item != null) {
                        item.channel = channel;

                        String relatedName = "未关联";
                        // The loop does not stop at the first match, so if several bindings share
                        // a channel the last one wins; item.device is set even when the member
                        // lookup fails, leaving the "未关联" label with a binding attached.
                        for (DeviceBind bind : binds) {
                            if (bind.dev_channel == channel) {
                                item.device = bind;
                                FamilyMemberInfo famMemInfo = HomeDataMgr.getHomeMemberById(bind.user_id);
                                if (famMemInfo != null) {
                                    relatedName = famMemInfo.sign_name;
                                }
                            }
                        }

                        item.relatedName = relatedName;
                        items.add(item);
                    }
                }
            }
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
            // The row id is just its position.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder and a new row are made on every call and convertView is ignored, so no
            // state carries over between rows.
            UserViewHolder holder = new UserViewHolder();
            final UserItem item = items.get(position);
            View rowView = inflater.inflate(R.layout.device_manager_user_control_dev_listview_item, parent, false);
            holder.nameView = (TextView) rowView.findViewById(R.id.txt_dev_cond_name);
            holder.relatedView = (TextView) rowView.findViewById(R.id.txt_dev_cond_related);
            holder.container = (RelativeLayout) rowView.findViewById(R.id.layout_user_control_dev);

            holder.nameView.setText(item.userName);
            holder.relatedView.setText(item.relatedName);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap always (re)binds this channel, whether or not it is already bound.
                    chooseUser(device, item.channel);
                }
            });

            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press deletes when the row has a binding, and otherwise falls back to
                    // the same picker as a tap; returning true consumes the long press.
                    if (item.device != null) {
                        deleteUser(item.device);
                    } else {
                        chooseUser(device, item.channel);
                    }
                    return true;
                }
            });

            return rowView;
        }

        private class UserViewHolder {
            TextView nameView;
            TextView relatedView;
            RelativeLayout container;
        }

        private class UserItem {
            /**
             * 1 or 3, as chosen in loadItems.
             */
            int channel;
            String userName; // 用户名称
            String relatedName; // 关联的家庭成员名称
            /**
             * Non-null exactly when a binding for this channel was found in loadItems.
             */
            DeviceBind device; // 如果为空为没有关联

            UserItem() {
                userName = "";
                relatedName = "";
            }
        }
    }

    /**
     * 选择家庭成员并绑定到设备的指定通道
     * @param dev 要绑定的设备
     * @param channel 设备通道
     */
    private void chooseUser(DumbDevice dev, final int channel) {
        
        // The picker offers HomeDataMgr.getHomeMembers(); the selected index is not used, only
        // the member.
        new HomeMemberPopup(context, "加入指定用户的健康档案",
                new CodeCallback<FamilyMemberInfo>() {
                    @Override
                    public void onResult(int index, final FamilyMemberInfo menInfo) {
                        // A null member is logged and ignored; no progress is shown and no call is
                        // made.
                        if (menInfo == null) {
                            LogManager.error("ConfigureBloodPressureFragment", "onSelected() 修改健康档案数据，选择的家庭成员为空");
                            return;
                        }

                        LogManager.debug("ConfigureBloodPressureFragment", "onSelected() 用户选择的成员为" + menInfo.sign_name);

                        // Created on the callback's thread but bound to the main looper, so
                        // handleMessage runs on the UI thread; it hides the progress area for any
                        // message and shows a toast only for 3019 and 3020.
                        final Handler handler = new Handler(context.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                progressLayout.setVisibility(RelativeLayout.GONE);

                                switch (msg.what) {
                                    case 3019:
                                    case 3020:
                                        Toast.makeText(context, msg.obj + "", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        };

                        // Shown before the thread starts; only the handler hides it again.
                        progressLayout.setVisibility(RelativeLayout.VISIBLE);

                        new Thread() {
                            @Override
                            public void run() {

                                ThreadUtil.setBackgroundThreadPriority();

                                // A blocking server call, so it runs on this new thread rather
                                // than on the UI thread.
                                ApiResult result = UserControlDevBiz.setUserControlDev(
                                        UserManager.getUserInfo(), menInfo.user_id,
                                        dev.dev_id, channel);

                                LogManager.debug("ConfigureBloodPressureFragment", "chooseUser() " + result.message);

                                if (result.isSuccess()) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3019;
                                    msg.obj = "设备绑定用户成功";
                                    handler.sendMessage(msg);

                                } else {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3020;
                                    // The failure text combines the server message and code, for
                                    // example message "x" with code 5 gives "x(5)！".
                                    msg.obj = result.message + "(" + result.code + ")！";
                                    handler.sendMessage(msg);
                                }
                            }
                        }.start();
                    }
                }, HomeDataMgr.getHomeMembers());

    }

    public void deleteUser(final DeviceBind bind) {
        // Offline, only a toast is shown; no dialog appears and nothing is sent.
        if (!UserManager.isOnline()) {
            Toast.makeText(context, "用户离线，不可执行操作", Toast.LENGTH_SHORT).show();
            return;
        }

        new StyledDialog.Builder(context)
                .setTitle("是否确定删除?")
                .setMessage("设备绑定用户删除后，需要通过添加新的设备绑定用户流程进行添加。")
                .setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog dialog) {
                        // The dialog is dismissed before the progress area appears and the work
                        // starts.
                        dialog.dismiss();

                        final Handler handler = new Handler(context.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                progressLayout.setVisibility(RelativeLayout.GONE);

                                switch (msg.what) {
                                    case 3021:
                                    case 3022:
                                        Toast.makeText(context, msg.obj + "", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        };

                        progressLayout.setVisibility(RelativeLayout.VISIBLE);

                        new Thread() {
                            @Override
                            public void run() {
                                ThreadUtil.setBackgroundThreadPriority();

                                // A blocking server call that deletes the binding given to this
                                // method.
                                ApiResult result = UserControlDevBiz.delUserControlDev(
                                        UserManager.getUserInfo(), bind);
                                if (result.isSuccess()) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3021;
                                    msg.obj = "删除成功";
                                    handler.sendMessage(msg);
                                } else {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3022;
                                    // Unlike the bind failure, this text carries only the code,
                                    // for example "删除出现问题(5)！".
                                    msg.obj = "删除出现问题(" + result.code + ")！";
                                    handler.sendMessage(msg);
                                }
                            }
                        }.start();
                    }
                })
                .create().show();
    }
}
