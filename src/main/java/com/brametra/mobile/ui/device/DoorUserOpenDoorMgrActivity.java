/*
 * Manages which door-lock open ways (fingerprint, password and card slots) belong to which user of
 * a device. loadUsers merges the lock's user list with home members not yet on it and binds them
 * to a swipe-to-delete list. selectedWays is the shared state: describeOpenWays fills it while
 * users are loaded or bound, the picker toggles and the delete action change it, and saveOpenWays
 * reads it back to build the list of ways sent for one user. Every save ends in loadUsers, which
 * rebuilds the list from the lock's reply.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.adapter.BaseItemAdapter;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.ui.home.HomeDataMgr;
import com.brametra.mobile.ui.security.IntPair;
import com.brametra.mobile.ui.security.SecurityBiz;
import com.brametra.mobile.ui.security.SecurityInfo;
import com.brametra.mobile.ui.slidelistview.MenuCreator;
import com.brametra.mobile.ui.slidelistview.SlideMenu;
import com.brametra.mobile.ui.slidelistview.SlideMenuListView;
import com.brametra.mobile.ui.slidelistview.SwipeMenuItem;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.view.ListSelectPopup;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class DoorUserOpenDoorMgrActivity extends Activity {
    private SlideMenuListView listView;
    private UserListAdapter adapter;
    private View emptyView;
    private View progressView;

    // key: way type * 10 + way index, value: name of the user the way belongs to
    private SparseArray<String> selectedWays = new SparseArray<>();
    /**
     * The 15 choices offered by the picker: types 1 to 3, each with indexes 0 to 4, built by
     * initWays.
     */
    private List<IntPair> openWays = new ArrayList<>();

    private DumbDevice device;

    /**
     * Passes the device id as the "dev_id" extra, which onCreate reads back.
     */
    public static void start(final Context context, final int devId){
        Intent intent = new Intent(context, DoorUserOpenDoorMgrActivity.class);
        intent.putExtra("dev_id", devId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitleBar.addTitleBarWithLayout(this, "用户管理", R.layout.v_listview_slidemenu);
        int devId = getIntent().getIntExtra("dev_id", -1);
        device = DeviceManager.getDeviceByIdStr(devId + "");
        if(device == null){
            ToastUtil2.show("设备信息获取失败");
            return;
        }
        // openWays has to be filled before any picker can be opened, because showWayPicker hands
        // it to the popup as its item list.
        initWays();
        initViews();
        loadUsers();
    }

    private void initViews(){
        progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
        emptyView = findViewById(R.id.ll_empty_view_layout);
        listView = (SlideMenuListView) findViewById(R.id.v_slideMenu_listview);
        adapter = new UserListAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        // The list controls the empty view from here on, so hiding it now only covers the time
        // before the first load finishes.
        listView.setEmptyView(emptyView);
        emptyView.setVisibility(View.GONE);
        setupSlideMenu();
    }

    public void loadUsers() {

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();
                // Runs on a worker thread. The lock reply and the home-member lookup are both
                // blocking calls.
                final ApiResult result = SecurityBiz.queryLockOpenWays(device.dev_id + "");
                // A reply whose data is not a List is treated as an empty user list, so home
                // members can still be added to it.
                final List<SecurityInfo> users = result.data instanceof List ? (List<SecurityInfo>) result.data : new ArrayList<SecurityInfo>();
                String paperStr = "";
                for(SecurityInfo info: users){
                    // Builds a comma-terminated list of user names, for example "a,b,". Below it
                    // gets a leading comma (",a,b,") so each name can be matched whole.
                    paperStr += info.getName() + ",";
                }
                List<FamilyMemberInfo> infos = HomeDataMgr.getHomeMembers();
                for(FamilyMemberInfo familyMemberInfo : infos){
                    // This is a whole-entry test on the comma-joined names. A user_id equal to one
                    // of them counts as already listed.
                    if(("," + paperStr).contains("," + familyMemberInfo.user_id + ",")){
                        continue;
                    }
                    SecurityInfo securityInfo = new SecurityInfo();
                    // Home members with no entry on the lock are added with their user_id as the
                    // name and their sign_name as the shown address. They have no open ways yet.
                    securityInfo.setName(familyMemberInfo.user_id);
                    securityInfo.setAddress(familyMemberInfo.sign_name);
                    users.add(securityInfo);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            for (SecurityInfo info : users) {
                                // Rebuilds ownership in selectedWays from the lock's reply before
                                // the list is bound.
                                if (info.getItems() != null) {
                                    describeOpenWays(info.getItems(), info.getAddress());
                                }
                            }
                            adapter.replaceItems(users);
                            setupSlideMenu();
                        } else {
                            // On failure the list keeps its old items, and the merged home members
                            // are not shown.
                            adapter.notifyDataSetChanged();
                            ToastUtil2.show("获取开锁方式失败，" + result.message);
                        }
                    }
                });
                hideProgress();
            }
        });
    }

    /**
     * Builds text such as "【指纹01，密码03】". As a side effect it records each way as owned by
     * userName. loadUsers calls it for every user before binding, so the picker sees all ways.
     */
    private String describeOpenWays(List<IntPair> ways, String userName) {
        String str = "【";
        for (IntPair intPair : ways) {
            int index = ways.indexOf(intPair);
            // A separator goes before every way except the first.
            if (index != 0 && index < ways.size()) {
                str += "，";
            }
            str += describeWay(intPair);
            // Type 5 (shown as "APP") is displayed but never recorded, so it can never be picked
            // or released.
            if(intPair.getFirst()!=5) {
                // The key is type*10 + index, for example password slot 3 becomes 2*10+3 = 23.
                // This only decodes correctly while the index stays below 10.
                selectedWays.put(intPair.getFirst() * 10 + intPair.getSecond(), userName);
            }
        }
        str += "】";
        return str;
    }

    private void setupSlideMenu() {
        MenuCreator menuCreator = new MenuCreator() {
            @Override
            public void create(final SlideMenu menu) {
                SwipeMenuItem deleteMenuItem = new SwipeMenuItem(getApplicationContext());
                deleteMenuItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // A single red delete action, 90dp wide, is the only item on each row's slide
                // menu.
                deleteMenuItem.setWidth(AppRuntime.dpToPx(90));
                deleteMenuItem.setIcon(R.drawable.slide_del);
                menu.addMenuItem(deleteMenuItem);
            }
        };
        listView.setMenuCreator(menuCreator);
        listView.setOnMenuItemClickListener(new SlideMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SlideMenu menu, int index) {
                // 删除：释放该用户的全部开锁方式，并保存
                SecurityInfo info = adapter.getItems().get(position);
                // Clears every way whose owner matches this row's shown name (getAddress), rather
                // than its id.
                for (int i = 0; i < selectedWays.size(); i++) {
                    if (info.getAddress().equals(selectedWays.valueAt(i))) {
                        selectedWays.setValueAt(i, "");
                    }
                }
                // No way maps to this name any more, so the save sends an empty list and the user
                // keeps no open ways.
                saveOpenWays(info.getName(), info.getAddress());
            }
        });
    }

    private void showWayPicker(final String userId, final String userName) {
        ListSelectPopup<IntPair> picker = new ListSelectPopup<IntPair>(this, "请选择开锁方式") {

            @Override
            protected void onItemSelected(int i, IntPair intPair) {
            }

            @Override
            protected void bindItem(int index, final IntPair way, BaseItemAdapter.ViewHolder holder) {
                String text = describeWay(way);
                String s = selectedWays.get(way.getFirst() * 10 + way.getSecond());
                if (!TextUtils.isEmpty(s)) {
                    text = s + "(" + text + ")开锁";
                } else {
                    text += "开锁";
                }
                TextView textView = (TextView) holder.findView(R.id.tv_itemName);
                textView.setText(text);

                final ImageView checkView = (ImageView) holder.findView(R.id.iv_checkState);

                // A way that is free or already owned by this user gets a checkbox. A way owned by
                // someone else is greyed out and cannot be taken.
                if (TextUtils.isEmpty(s) || userName.equals(s)) {
                    textView.setTextColor(getResources().getColor(com.brametra.sdk.R.color.theme_black));
                    checkView.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageResource(checkView,userName.equals(s)?R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
                    checkView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Ownership is read again at click time rather than from the bind-time
                            // value, so repeated taps switch between this user and unowned ("").
                            boolean isAdd = TextUtils.isEmpty(selectedWays.get(way.getFirst() * 10 + way.getSecond()));
                            selectedWays.put(way.getFirst() * 10 + way.getSecond(), isAdd ? userName : "");
                            ImageLoader.loadImageResource(checkView, isAdd ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
                        }
                    });
                } else {
                    textView.setTextColor(getResources().getColor(R.color.theme_gray));
                    checkView.setVisibility(View.GONE);
                }
            }
        };
        picker.setShowActionArea(true);
        // Copied before the picker opens, so it also holds the values from before any toggles.
        final SparseArray<String> savedWays = selectedWays.clone();
        picker.setConfirmListener(new ListSelectPopup.ConfirmListener() {
            @Override
            public void onConfirm(boolean isSave) {
                if (isSave) {
                    saveOpenWays(userId, userName);
                } else {
                    // Puts the pre-picker copy back, which undoes every toggle made in this
                    // session.
                    selectedWays = savedWays;
                }
            }
        });
        // Toggles change selectedWays directly. Confirming sends the result; cancelling restores
        // the copy taken before the picker opened.
        picker.show(openWays);
    }

    private void saveOpenWays(final String userId, final String userName) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                showProgress();
                List<IntPair> intPairs = new ArrayList<IntPair>();
                for(int i =0;i< selectedWays.size();i++){
                    int key = selectedWays.keyAt(i);
                    String name = selectedWays.get(key);
                    if(userName.equals(name)){
                        // The key is decoded again as type/10 and index%10. For example, key 23
                        // becomes (2, 3).
                        intPairs.add(new IntPair(key/10, key%10));
                    }
                }
                // Only the ways owned by userName are sent, and they are sent with the user's id.
                final ApiResult result = SecurityBiz.setUserLockOpenWays(userId, device.dev_id + "", intPairs);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            ToastUtil2.show("设置成功");
                        } else {
                            ToastUtil2.show("设置失败，code："+result.code);
                        }
                        // Reloads whether the save worked or not, so the list shows what the lock
                        // now reports. That reload also hides the spinner this method showed.
                        loadUsers();
                    }
                });
            }
        });
    }

    private class UserListAdapter extends BaseItemAdapter<SecurityInfo>{
        public UserListAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_user_info;
        }

        @Override
        public void bindItem(int index, final SecurityInfo securityInfo, ViewHolder holder) {
            ImageLoader.loadImageResource((ImageView)holder.findView(R.id.iv_user_icon),R.drawable.user_icon);
            // The row title is the address field (the sign name for merged home members), and the
            // same value is the owner name used in selectedWays.
            holder.setText(R.id.tv_user_name, securityInfo.getAddress());
            List<IntPair> itemList = securityInfo.getItems();
            if (itemList == null || itemList.size() == 0) {
                holder.setText(R.id.tv_user_setting,"【未设置】");
            } else {
                // Binding calls describeOpenWays again, so each time a row is bound the ways from
                // the lock's reply are written back into selectedWays for this user.
                holder.setText(R.id.tv_user_setting, describeOpenWays(itemList, securityInfo.getAddress()));
            }
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The id is what gets saved, and the shown name is what marks ownership inside
                    // the picker.
                    showWayPicker(securityInfo.getName(), securityInfo.getAddress());
                }
            });
        }
    }

    private void initWays() {
        for(int i=0;i<5;i++){
            openWays.add(new IntPair(1, i)); //指纹开锁
        }
        for(int i=0;i<5;i++){
            openWays.add(new IntPair(2, i));  //密码开锁
        }
        for(int i=0;i<5;i++){
            openWays.add(new IntPair(3, i));  //卡开锁
        }
    }

    private void showProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }
    private void hideProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Writes the slot with a "0" before it, for example (1, 3) gives "指纹03". Type 5 gives "APP",
     * and any other type gives an empty string.
     */
    public static String describeWay(IntPair way){
        String text = "";
        switch (way.getFirst()) {
            case 1:
                text += "指纹0"+way.getSecond();
                break;
            case 2:
                text += "密码0"+way.getSecond();
                break;
            case 3:
                text += "卡0"+way.getSecond();
                break;
            case 5:
                text += "";
                text += "APP";
                break;
        }
        return text;
    }
}
