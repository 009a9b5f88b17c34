/*
 * Lists the user bound to one device and lets that binding be set, changed or removed. newInstance
 * stores an int id in the arguments, and onCreate resolves it to a DumbDevice through DumpDevMgr.
 * onCreateView attaches an adapter whose constructor loads the entries at once, then sizes the
 * ListView to fixed row heights so it does not scroll. Tapping the row opens the member picker if
 * nothing is bound, or an edit-or-delete choice if a binding exists. Both server calls run on a
 * ThreadUtil worker and post their result to the main-thread handler, which hides the progress
 * view and shows a toast; the list itself is not reloaded afterwards.
 */
package com.brametra.mobile.ui.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.brametra.mobile.biz.HealthDeviceBindBiz;
import com.brametra.mobile.common.CodeCallback;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.device.UserControlDevBiz;
import com.brametra.mobile.d.model.DeviceBind;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.ChoiceDialog;
import com.brametra.mobile.ui.home.HomeDataMgr;
import com.brametra.mobile.view.HomeMemberPopup;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.ui.StyledDialog;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public final class UserControlDevFragment extends Fragment {

    /**
     * Set in onAttach and again in onCreateView. The adapter constructor and every dialog read it,
     * so none of them may run before the fragment is attached.
     */
    private Context context;
    private DumbDevice device;
    private RelativeLayout progressView;
    /**
     * Bound to the main looper when the fragment is constructed, so results posted from worker
     * threads run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static Fragment newInstance(int deviceId) {
        UserControlDevFragment f = new UserControlDevFragment();
        Bundle args = new Bundle();
        // The id is stored under "dev_id_tag", the key onCreate reads back.
        args.putInt("dev_id_tag", deviceId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing argument gives -1, which is then looked up as the id "-1".
        int devId = args.getInt("dev_id_tag", -1);

        // The lookup takes a string id, so the int is converted with String.valueOf.
        this.device = DumpDevMgr.getDeviceById(String.valueOf(devId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle tb) {
        View v = inflater.inflate(R.layout.configure_blood_pressure_fragment,
                container, false);

        this.progressView = (RelativeLayout) v
                .findViewById(com.baidu.duer.sdk.R.id.progress);
        progressView.setVisibility(View.GONE);
        this.context = getActivity();

        ListView lv = (ListView) v.findViewById(R.id.lv_user_control_related);
        // The constructor loads the entries at once, so the adapter count is already final when
        // the list height is computed below.
        UserControlAdapter adapter = new UserControlAdapter();
        lv.setAdapter(adapter);
        // This must come after setAdapter, because setListHeight reads the adapter and does
        // nothing if there is none.
        setListHeight(lv, 50);
        return v;
    }

    /**
     * 按固定行高设置ListView的总高度
     */
    @SuppressLint("ViewHolder")
    public void setListHeight(ListView mListView, int childHeightDp) {
        ListAdapter adapter = mListView.getAdapter();
        if (adapter == null) {
            return;
        }

        // The loop below amounts to count × row height. For one entry with 50 dp converting to 150
        // px, the height becomes 150 px; with no entries it becomes 0.
        int childHeightPx = AppRuntime.dpToPx(context, (float) childHeightDp);
        int totalHeight = 0;
        int childCount = adapter.getCount();
        for (int i = 0; i < childCount; i++) {
            totalHeight += childHeightPx;
        }

        // The list must already have layout params from inflation. Changing the height and setting
        // them back makes the list use the new size.
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        params.height = totalHeight;
        mListView.setLayoutParams(params);
    }

    /**
     * 编辑或删除的选择框
     */
    private void showEditOrDeleteDialog(final DumbDevice dumbDevice, final UserControlEntry entry) {
        ChoiceDialog dialog = new ChoiceDialog(context, new ChoiceDialog.ChoiceListener() {
            @Override
            public void onOptionSelected(int option) {
                if (option == 0) {
                    showBindUserDialog(dumbDevice,entry.kind);
                } else {
                    confirmDeleteBinding(dumbDevice.dev_id);
                }
            }
        }, "编辑", "删除");
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 关联用户选择dialog
     */
    private void showBindUserDialog(final DumbDevice dumbDevice, final int kind) {
        new HomeMemberPopup(context, "加入指定用户的健康档案", new CodeCallback<FamilyMemberInfo>() {
            @Override
            public void onResult(int type, final FamilyMemberInfo member) {
                if (member == null) {
                    LogManager.error("ConfigureHearthDevFragment", "onSelected() 修改健康档案数据，选择的家庭成员为空");
                    return;
                }
                progressView.setVisibility(View.VISIBLE);

                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Blocks on the worker thread. The message is worked out here so that the
                        // posted runnable only touches the UI.
                        final ApiResult res = HealthDeviceBindBiz.modifyBindUser(member.user_id, dumbDevice.dev_id, kind);
                        final String message;
                        if (res.isSuccess()) {
                            message = "设备绑定用户成功";
                        } else {
                            // A failure shows the server's message followed by the code in
                            // parentheses.
                            message = res.message + "(" + res.code + ")！";
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressView.setVisibility(View.GONE);
                                ToastUtil2.showToast(message);
                            }
                        });
                    }
                });
            }
        }, HomeDataMgr.getHomeMembers());
    }

    /**
     * 删除绑定关系dialog
     */
    public void confirmDeleteBinding(final int devId) {
        if (!UserManager.isOnline()) {
            Toast.makeText(context, "用户离线，不可执行操作", Toast.LENGTH_SHORT).show();
            return;
        }

        StyledDialog dialog = new StyledDialog.Builder(context).
                setTitle("是否确定删除?").
                setMessage("设备绑定用户删除后，需要通过添加新的设备绑定用户流程进行添加。").
                setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog dialog) {
                        dialog.dismiss();
                    }
                }).
                setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog dialog) {
                        dialog.dismiss();
                        progressView.setVisibility(View.VISIBLE);
                        ThreadUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                final ApiResult res = HealthDeviceBindBiz.deleteBind(devId);
                                final String message;
                                if (res.isSuccess()) {
                                    message = "删除成功";
                                } else {
                                    // A failed delete shows a fixed text with the result code, not
                                    // the server message.
                                    message = "删除出现问题" + "(" + res.code + ")！";
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressView.setVisibility(View.GONE);
                                        ToastUtil2.showToast(message);
                                    }
                                });
                            }
                        });
                    }
                }).create();

        dialog.show();
    }

    /**
     * A null userInfo means no user is bound, and the row tap uses this to choose between binding
     * and editing. kind is passed unchanged to modifyBindUser.
     */
    private class UserControlEntry {
        DeviceBind userInfo;
        int kind;
        String name = "";
        String signName = "";
    }

    public class UserControlAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<UserControlEntry> entries;

        public UserControlAdapter() {
            // Needs the context, so the adapter can only be built after onAttach or the assignment
            // in onCreateView.
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.entries = new ArrayList<>();
            loadEntries();
        }

        /**
         * Always builds exactly one entry, "默认用户" with kind 1. Only the first DeviceBind for the
         * device is used. signName stays "未关联" when there is no binding or when the bound user is
         * not among the home members.
         */
        private void loadEntries() {
            entries.clear();
            List<DeviceBind> userInfos = UserControlDevBiz.getByDevId(AppRuntime.getInstance().sceneList, device.dev_id);
            UserControlEntry entry = new UserControlEntry();
            entry.name = "默认用户";
            entry.kind = 1;
            String signName = "未关联";
            if (userInfos.size() > 0) {
                entry.userInfo = userInfos.get(0);
                FamilyMemberInfo memberInfo = HomeDataMgr.getHomeMemberById(entry.userInfo.user_id);
                if (memberInfo != null) {
                    signName = memberInfo.sign_name;
                }
            }
            entry.signName = signName;
            entries.add(entry);
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, since the entries have no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call inflates a new row and fills a new holder, so the holder only groups the
            // lookups for this call.
            final UserControlItemHolder holder = new UserControlItemHolder();
            final UserControlEntry entry = entries.get(position);
            convertView = inflater.inflate(R.layout.device_manager_user_control_dev_listview_item, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.txt_dev_cond_name);
            holder.related = (TextView) convertView.findViewById(R.id.txt_dev_cond_related);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout_user_control_dev);

            holder.name.setText(entry.name);
            holder.related.setText(entry.signName); // 关联用户名
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is captured per row, so the click acts on the binding state loaded
                    // when the adapter was built.
                    if (entry.userInfo == null) {
                        showBindUserDialog(device, entry.kind);
                    } else {
                        showEditOrDeleteDialog(device, entry);
                    }
                }
            });
            return convertView;
        }
    }

    private class UserControlItemHolder {
        TextView name;
        TextView related;
        RelativeLayout layout;
    }
}
