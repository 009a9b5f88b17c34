/*
 * Shows the health records of every family member in a swipeable pager, with one HealthFragment
 * per member. onCreate reads which member to open (by default the signed-in user) and which data
 * type to go to, registers two broadcast receivers and sets up the pager. It then asks HealthBiz
 * for the member list. The reply on handler sorts the members, finds the requested member's index
 * and rebuilds every fragment; only the selected fragment loads its data at once, and the others
 * load when their page is selected. A "refresh_home_member" broadcast repeats the whole query, and
 * onDestroy sets a flag that makes the handler drop late replies.
 */
package com.brametra.mobile.ui.health;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.BaseFragmentActivity;
import com.brametra.mobile.ui.home.InviteHomeMemberActivity;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.helper.TitleBar;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;
import com.brametra.mobile.service.ServiceActions;

/**
 * 类说明：家庭成员健康档案界面
 */
public class HealthRecordActivity extends BaseFragmentActivity{

    private static final String TAG = "HealthRecordActivity";

    /**
     * One overlay is shared with every fragment through setLoadingLayout, so any page's load can
     * show or hide it.
     */
    private RelativeLayout progressLayout;

    // 所有成员的健康档案列表
    private List<FamilyMemberInfo> members;


    // 当前成员展示的view
    private List<HealthFragment> fragments;
    /**
     * Starts out holding the same list object as fragments, and setFragments points it at that
     * list again after each rebuild.
     */
    private HealthInfoAdapter pagerAdapter;
    private ViewPager viewPager;

    public HealthScrollView scrollView;

    // 当前选中成员位置
    private int selectedIndex = 0;

    private String userId; // 需要默认打开 （且定位到）的成员用户ID
    private String msgType; // 我要动起来打开方式需要定到的数据类型
    // 广播接收
    private MemberRefreshReceiver memberReceiver;
    private HealthDataReceiver dataReceiver;

    private Context context;
    /**
     * Checked first in handleMessage, so a member query that finishes after onDestroy touches no
     * views.
     */
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 标题栏初始化
        TitleBar.addTitleBarWithLayout(this, "健康档案", R.layout.activity_health_record);
        // context is assigned before the receivers, the invite button and the handler's toasts use
        // it.
        context = this;

        // 读取参数
        readIntent();

        // 注册成员列表发生变化广播
        registerMemberReceiver();
        // 注册档案数据变化广播
        registerDataReceiver();
        // 初始化视图控件
        initViews();
        // 标题栏右侧“邀请”：邀请家庭成员
        TextView inviteView = (TextView) findViewById(com.brametra.sdk.R.id.tv_title_right);
        inviteView.setText("邀请");
        inviteView.setVisibility(View.VISIBLE);
        inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, InviteHomeMemberActivity.class));
            }
        });

        // 首次读取数据
        progressLayout.setVisibility( View.VISIBLE);
        // Called only after initViews, because the reply needs pagerAdapter and viewPager to
        // exist.
        requestMembers();

    }

    // 读取intent参数
    private void readIntent() {
        Intent intent = getIntent();

        userId = intent.getStringExtra("user_id");
        msgType = intent.getStringExtra("msg_type");
        // With no user_id extra the signed-in user's page is opened. If no user is signed in
        // either, userId stays empty and the first page is selected.
        if(TextUtils.isEmpty(userId) && UserManager.getUserInfo() != null)
            userId = UserManager.getUserInfo().user_id;
    }


    // 初始化视图
    private void initViews() {
        fragments = new ArrayList<HealthFragment>();
        scrollView = (HealthScrollView)findViewById(R.id.hsv_container);

        progressLayout = (RelativeLayout)findViewById( R.id.progress);
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        viewPager = (ViewPager)findViewById( R.id.vp_health_info);
        // Built with an empty list; the pager gets pages only after the member reply calls
        // refreshPager.
        pagerAdapter = new HealthInfoAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // 选择页面改变监听
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Only the fragment built with auto_load true loaded on creation; others start loading
            // here when swiped to. The position indexes the activity's fragments list, which
            // matches the adapter's list.
            @Override
            public void onPageSelected(int position) {
                // 该fragment开始加载数据
                fragments.get(position).loadHealthData();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    // 查询所有健康档案成员列表
    private void requestMembers() {
        // 请求所有成员
        HealthBiz.queryArchive(handler);
    }

    // 处理查询成功消息
    private void handleMembersMessage(Message msg) {
        // The overlay is hidden before the pager is rebuilt; a fragment that loads may show it
        // again through setLoadingLayout.
        progressLayout.setVisibility( View.GONE);

        handleMembers(msg);
        // 初始化pager
        refreshPager();
    }


    // 处理查询到的成员列表
    private void handleMembers(Message msg) {
        // The element type is not checked; an obj that is not a List keeps the previous members.
        if(msg.obj != null && msg.obj instanceof List<?>){
            members = (List<FamilyMemberInfo>)msg.obj;
        }

        // A null list becomes empty, so buildFragments builds no pages instead of failing.
        if(members == null){
            members = new ArrayList<FamilyMemberInfo>();
        }

        if(members.size() == 0){
            LogManager.error(TAG, "handleMemberResult() 查询健康档案成员成功，返回的健康档案成员列表为空！");
        }else{
            if(UserManager.getUserInfo() == null){
                LogManager.error(TAG, "handleMemberResult() 当前用户信息为空。");
            }else{
                // 对家人列表排序
                String mainUserId = UserManager.getUserInfo().user_id;
                // Sorting happens before the index search, so selectedIndex refers to the sorted
                // order that buildFragments uses.
                HealthBiz.sortHealthMembers( members, mainUserId );

                // 获取当前选中位置
                if(!TextUtils.isEmpty(userId))
                    for(int i = 0; i < members.size(); i++){
                        // If no member matches userId, selectedIndex keeps its previous value,
                        // which is 0 on the first load.
                        if(members.get(i).user_id.equals(userId)){
                            selectedIndex = i;
                            break;
                        }
                    }

            }

        }
    }


    // 初始化pager
    private void refreshPager() {
        // The fragments are rebuilt first, so setCurrentItem below targets a page that exists in
        // the new list.
        buildFragments();
        // 刷新pager
        if(pagerAdapter != null){
            // setFragments advances the generation and notifies the pager, which drops the old
            // pages before the current item is set.
            pagerAdapter.setFragments(fragments);
            viewPager.setCurrentItem(selectedIndex);
        }
    }

    // 封装fragment view
    private void buildFragments() {
        // 清空现有的view列表
        if(fragments != null && fragments.size() > 0)
            fragments.clear();  // 清空，防止重复创建

        // The list is usually created in initViews; this covers a call that comes before it.
        if(fragments == null)
            fragments = new ArrayList<HealthFragment>();

        for(int i = 0; i < members.size(); i++){
            FamilyMemberInfo member = members.get(i);

            // Only the selected member's fragment loads at once and receives move_tag, the data
            // type to go to.
            boolean loadData = i == selectedIndex;

            Bundle args = new Bundle();
            args.putSerializable("member", member);
            args.putBoolean( "auto_load", loadData);
            args.putInt( "member_size", members.size());
            args.putInt("pos", i);
            if(loadData) {
                args.putString("move_tag", msgType);
            }
            HealthFragment fragment = new HealthFragment();
            fragment.setArguments(args);
            // Every fragment gets the same progress overlay.
            fragment.setLoadingLayout(progressLayout);
            fragments.add(fragment); // 加入view队列
        }
    }

    // 注册成员刷新广播
    private void registerMemberReceiver() {
        memberReceiver = new MemberRefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction( "refresh_home_member");
        // Registered with ServiceActions.BROADCAST_PERMISSION, so only senders holding that
        // permission reach this receiver.
        registerReceiver(memberReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
    }

    private void unregisterMemberReceiver() {
        if(memberReceiver != null)
            unregisterReceiver(memberReceiver);
    }

    // 注册档案发生变化广播
    private void registerDataReceiver(){
        // The existing receiver object is reused if the field is still set.
        if(dataReceiver == null) {
            dataReceiver = new HealthDataReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction( "notice_health_data_refresh");
        registerReceiver(dataReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
    }

    private void unregisterDataReceiver(){
        if(dataReceiver != null){
            unregisterReceiver(dataReceiver);
            // Clearing the field means a second unregister call does nothing.
            dataReceiver = null;
        }
    }

    /**
     * 成员列表刷新广播接收器
     */
    class MemberRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Re-queries the member list; the reply rebuilds every page and reselects userId's
            // member.
            if (action.equals("refresh_home_member")) {
                // 查询体检档案成员列表
                requestMembers();
            }
        }

    }

    /**
     * 档案发生变化广播接收器
     */
    class HealthDataReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogManager.debug(TAG, "onReceive() 健康档案，收到广播Action=" + action);
            // The extras are only logged; this receiver reloads nothing.
            if(action.equals("notice_health_data_refresh")){
                Bundle extras = intent.getExtras();
                if(extras == null) {
                    LogManager.error(TAG, "onReceive() 健康档案数据变动广播，传递参数为空");
                    return;
                }

                // 档案传递发送方
                String org_user_id = extras.getString( "org_user_id");
                // 档案数据变化成员user_id
                String user_id = extras.getString( "user_id");

                LogManager.debug(TAG, "onReceive() 收到参数org_user_id=" + org_user_id
                        + ", user_id=" + user_id
                        + ", mod_data_type=" + extras.getString("mod_data_type"));

            }
        }
    }


    /**
     * 成员健康信息页适配器
     */
    public class HealthInfoAdapter extends FragmentPagerAdapter{
        private List<HealthFragment> fragments;
        /**
         * Counts setFragments calls and feeds getItemId, so ids from different rebuilds differ.
         */
        private long generation;


        public HealthInfoAdapter(FragmentManager fm, List< HealthFragment > views) {
            super(fm);
            fragments = views;
        }

        public void setFragments(List< HealthFragment > views){
            if(views == null){
                LogManager.error(TAG, "setViewList() 输入的视图列表为空");
                return;
            }
            fragments = views;
            generation++;

            notifyDataSetChanged();
        }

        // 刷新后的fragment是新建的：页面id随刷新次数变化，旧页面被销毁，新页面被加入
        @Override
        public long getItemId(int position) {
            // For example, after the second rebuild (generation 2) page 3 gets id 20003 instead of
            // 10003, so FragmentPagerAdapter, which tags its fragments with this id, does not
            // reuse the old fragment. Ids stay distinct only while a rebuild has fewer than 10000
            // pages.
            return generation * 10000L + position;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page reports POSITION_NONE, so notifyDataSetChanged removes all current pages
            // and asks getItem again.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // An empty list yields null.
            if(fragments == null || fragments.size() == 0) return null;
            if(position < fragments.size()){
                fragment = fragments.get(position);
            }
            return fragment;
        }
    }



    // 处理消息的Handler
    public Handler handler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            // Late replies after onDestroy are ignored.
            if(destroyed) return;
            String message = "";
            switch (msg.what){
                case 0: // 查询成员成功

                    handleMembersMessage( msg);
                    break;

                case 3: // 查询成员失败

                    // An error reply is expected to carry a String message, or null; null skips
                    // the toast.
                    message = (String)msg.obj;
                    if(!TextUtils.isEmpty(message)) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                    progressLayout.setVisibility( View.GONE);
                    break;

                default:
                    break;
            }
        }
    };



    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Pending messages are dropped so none arrives after the views are gone.
        handler.removeCallbacksAndMessages(null);

        unregisterMemberReceiver();
        unregisterDataReceiver();

        // members is cleared only after the handler can no longer run.
        members = null;

    }


}
