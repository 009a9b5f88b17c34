/*
 * Guides hub setup through three fragment pages, reset instructions, AP device selection and Wi-Fi
 * entry, then launches HubBindHomeActivity with the selected device and credentials. navigate()
 * moves by a signed offset, hiding the current fragment and adding the target on first use, with
 * special handling for back on page 0 (exit dialog) and next on page 2 (validation and launch).
 * Picking a device on page 1 both records it and advances. A cancelled registration returns
 * through onActivityResult and resets to page 0. Each resume checks the DuerSDK login, and login
 * broadcasts toggle a progress overlay.
 */
package com.brametra.mobile.ui.newmain.homepage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.duer.smartmate.duerlink.bean.DuerApDevice;
import com.baidu.duer.smartmate.out.DuerSDK;
import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.biz2.ServerVersionBiz;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.model.UpgradeInfo;
import com.brametra.mobile.service.ServiceActions;
import com.brametra.mobile.ui.newmain.LoginActivity;
import com.brametra.mobile.ui.newmain.version.VersionChecker;
import com.brametra.mobile.ui.user.UserInfoActivity;
import com.brametra.sdk.callback.ResultCallback;
import com.brametra.sdk.callback.StatusCallback;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.ui.StyledDialog;

/**
 *主机接入引导
 */
public class HubBindSettingActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Index into pages, 0 to 2; onCreate seeds it from the show_page_index extra.
     */
    private int currentPage = 0;

    private Fragment currentFragment;
    /**
     * Created once in initPages and reused, so each fragment keeps its state across page changes.
     */
    private Fragment[] pages = new Fragment[3];

    // 分页说明:
    // 1. 恢复出厂设置
    // 2. 选择设备
    // 3. 设置Wi-Fi
    private View progressView;
    /**
     * Set only by page 1's result callback, and cleared when a new selection starts or fails so a
     * stale device is never submitted.
     */
    private DuerApDevice selectedDevice;

    public static void start(Context context, int pageIndex) {
        Intent intent = new Intent(context, HubBindSettingActivity.class);
        intent.putExtra("show_page_index", pageIndex);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取需要显示的页面序号
        currentPage = getIntent().getIntExtra("show_page_index", 0);

        setContentView(R.layout.activity_bind_center_device);
        initPages();
        // A step of 0 falls through to the plain page switch and shows the page chosen from the
        // intent without moving.
        navigate(0);

        // 初始化登录广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceActions.ACTION_LOGIN);
        // Only senders holding BROADCAST_PERMISSION can deliver to this receiver; it is
        // unregistered in onDestroy.
        registerReceiver(connectionReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);

        // 暂时在这里加版本更新的提示
        initMessageHandler();
    }

    @Override
    public void onContentChanged() {
        // The overlay comes from the Duer SDK's resources; showProgress and hideProgress toggle
        // it.
        progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
        ImageView iconIv = (ImageView) findViewById(R.id.iv_actionbar_user_head);

        String iconStr = UserManager.getUserInfo().icon_path;
        // The literal text "null" is treated like a missing icon and falls back to the default
        // head image.
        if(TextUtils.isEmpty(iconStr) || iconStr.equals("null")) {
            ImageLoader.loadImageResource(iconIv,R.drawable.icon_user_head);
        }else {
            ImageLoader.loadImageNoCache(iconIv, iconStr);
        }

        iconIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoActivity.start(HubBindSettingActivity.this);
            }
        });

        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(getString(R.string.hub_dev_name));

        findViewById(R.id.tv_next).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen checks the Duer login again.
        checkLogin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectionReceiver);
        connectionReceiver = null;
    }

    private void initPages() {
        pages[0] = BindGuideFragment4Reset.newInstance();
        // A successful pick calls navigate(1), moving from page 1 to page 2; that is why the next
        // button is hidden on page 1.
        pages[1] = BindGuideFragment4ApSelect.newInstance(new ResultCallback<DuerApDevice>() {
            @Override
            public void onStart() {
                selectedDevice = null;
            }

            @Override
            public void onFailure(int code, String message) {
                selectedDevice = null;
            }

            @Override
            public void onSuccess(DuerApDevice result) {
                selectedDevice = result;
                navigate(1);
            }
        });
        pages[2] = BindGuideFragment4WiFiInfo.newInstance();
    }

    /**
     * 页面跳转
     *
     * @param step 跳转页面的偏移量(向后为正数，向前为负数)
     */
    private void navigate(int step) {
        // Back on page 0 offers to exit instead of moving to index -1.
        if (currentPage == 0 && step == -1) {
            // 退出程序
            showExitDialog();
        } else if (currentPage == 2 && step == 1) {
            // An empty SSID means the Wi-Fi page has no usable network yet.
            String[] wifiSsidAndPassword = ((BindGuideFragment4WiFiInfo) pages[2]).getSsidAndPassword();
            if (wifiSsidAndPassword == null || TextUtils.isEmpty(wifiSsidAndPassword[0])) {
                ToastUtil2.show("需要设置网络哦");
            } else if (selectedDevice == null) {
                ToastUtil2.show("需要选择添加的设备");
            } else {
                // The overlay stays up while registration runs and is hidden by back or by the
                // cancel path in onActivityResult.
                showProgress();
                // 开始注册主机
                HubBindHomeActivity.start(this, wifiSsidAndPassword[0], wifiSsidAndPassword[1], selectedDevice);
            }
        } else {
            // For example back on page 1 gives 1 + (-1) = 0, next on page 0 gives 1.
            currentPage += step;

            // Hidden on page 1 because selecting a device there advances by itself.
            findViewById(R.id.tv_next).setVisibility(currentPage == 1 ? View.GONE : View.VISIBLE);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }

            Fragment pageFragment = pages[currentPage];
            // Each fragment is added only the first time and shown or hidden afterwards.
            if (!pageFragment.isAdded()) {
                transaction.add(R.id.fl_container, pageFragment);
            }
            // 取消注册后可能在本页停止时(如重新登录页在上)跳转
            transaction.show(pageFragment).commitAllowingStateLoss();

            currentFragment = pageFragment;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the overlay and only navigates when it is already hidden.
        if (progressView.getVisibility() == View.VISIBLE) {
            // 点击返回按钮，隐藏进度条
            hideProgress();
        } else {
            navigate(-1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_next:
                navigate(1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 注册过程(HubBindHomeActivity)返回
        if (requestCode == 17) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // 注册取消，回到第一页
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentPage = -1;
                        navigate(1);
                        hideProgress();
                    }
                }, 1000);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 显示退出程序对话框
     */
    private void showExitDialog() {
        // Only the confirm button exits the app; cancel just closes the dialog.
        new StyledDialog.Builder(this)
                .setTitle("提示")
                .setMessage("是否退出软件 " + this.getResources().getString(R.string.app_name))
                .setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog styledDialog) {
                        styledDialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog styledDialog) {
                        styledDialog.dismiss();
                        AppRuntime.exitApp(HubBindSettingActivity.this);
                    }
                })
                .create()
                .show();
    }

    private void initMessageHandler() {
        // The handler is bound to the main looper, so VersionChecker runs on the UI thread; only
        // what == 0, carrying an UpgradeInfo in obj, is handled.
        ServerVersionBiz.syncServerData(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: // 版本信息获取成功
                        UpgradeInfo upgradeInfo = (UpgradeInfo) msg.obj;
                        VersionChecker.handleVersionResult(HubBindSettingActivity.this,upgradeInfo,1);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    private void checkLogin() {
        // The dialog cannot be cancelled, so the only way on is the login screen, and this
        // activity finishes behind it.
        if (!DuerSDK.isLogin()) {
            new StyledDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("检测到当前百度账户处于没有登录状态，请前往登录在进行绑定操作")
                    .setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(StyledDialog styledDialog) {
                            LoginActivity.start(HubBindSettingActivity.this);
                            finish();
                        }
                    }).setCancelable(false)
                    .create().show();
        }
    }

    /**
     * Shows the overlay while the broadcast login starts and hides it on finish or failure,
     * toasting the failure message.
     */
    private BroadcastReceiver connectionReceiver = BroadcastHelper.createLoginReceiver(this, new StatusCallback() {
        @Override
        public void onStart() {
            showProgress();
        }

        @Override
        public void onFailure(int code, String message) {
            ToastUtil2.show(message);
            hideProgress();
        }

        @Override
        public void onFinish() {
            hideProgress();
        }
    });

    /**
     * Posted to the UI thread so broadcast callbacks and other threads can call it.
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
