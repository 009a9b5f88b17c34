/*
 * A login screen whose single button signs into a Baidu account through DuerSDK, logging out first
 * if a session exists. It then fetches the Baidu user info and passes its dumi uid to
 * UserHubBiz.registerAndLogin. The progress view is shown on click and hidden on each failure
 * path; nothing here hides it on success. A receiver created by BroadcastHelper for
 * ServiceActions.loginAction also shows progress on start and toasts failures. Back asks for
 * confirmation and exits the whole app.
 */
package com.brametra.mobile.ui.newmain;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.baidu.duer.smartmate.out.BaiduUserInfo;
import com.baidu.duer.smartmate.out.DuerSDK;
import com.baidu.duer.smartmate.out.oauth.ILoginCallback;
import com.baidu.duer.smartmate.out.oauth.IResponseWithParamCallback;
import com.baidu.duer.smartmate.out.oauth.LogoutAccountCallback;
import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.service.ServiceActions;
import com.brametra.mobile.ui.user.UserHubBiz;
import com.brametra.sdk.callback.StatusCallback;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.ui.StyledDialog;

public class LoginActivity extends Activity implements View.OnClickListener {
    public static void start( Context context ) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // TitleBar.prepareWindow runs after setContentView, so the content views exist when it
        // runs.
        TitleBar.prepareWindow(this);

        // region 用户状态广播
        IntentFilter filter;
        filter = new IntentFilter();
        filter.addAction(ServiceActions.loginAction);
        // Passing the permission means only broadcasters holding
        // ServiceActions.BROADCAST_PERMISSION can deliver to loginReceiver.
        registerReceiver(loginReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
        // endregion 用户状态广播
    }

    @Override
    public void onContentChanged() {
        // setContentView triggers onContentChanged, so the button and progress views exist here.
        // progressView must be set before showProgress or hideProgress run.
        findViewById(R.id.btn_sure).setOnClickListener(this);

        // The progress id comes from the DuerSDK resources, not the app's own R.
        progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(loginReceiver);
        loginReceiver = null;
    }

    @Override
    public void onClick( View v ) {
        switch (v.getId()) {
            case R.id.btn_sure:
                showProgress();
                // An existing session is logged out first, so startLogin always begins a new
                // login; both branches end in startLogin.
                if (!DuerSDK.isLogin()) {
                    startLogin();
                } else {
                    DuerSDK.logout(this, new LogoutAccountCallback() {
                        @Override
                        public void onComplete() {
                            startLogin();
                        }
                    });
                }
                break;
        }
    }

    private View progressView;

    // region 用户状态广播
    private BroadcastReceiver loginReceiver = BroadcastHelper.createLoginReceiver(this, new StatusCallback() {
        @Override
        public void onStart() {
            showProgress();
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onFailure( int code, String msg ) {
            ToastUtil2.show(msg);
            hideProgress();
        }
    });

    // endregion 用户状态广播

    private void startLogin() {
        // Chain of calls: Baidu login, then user info lookup, then registration with the app's
        // user service. Each failure toasts a message and hides the progress view.
        DuerSDK.login(this, new ILoginCallback() {

            @Override
            public void onError( int i, String s ) {

                ToastUtil2.show("百度帐号登录失败[" + s + "]");
                hideProgress();
            }

            @Override
            public void onCancel() {
                ToastUtil2.show("取消登录");
                hideProgress();
            }

            @Override
            public void onCompleted() {
                //获取百度用户信息
                DuerSDK.asyncGetCurrentBaiduUserInfo(LoginActivity.this, new IResponseWithParamCallback() {
                    @Override
                    public void onError( long duerCode, String duerMsg ) {
                        ToastUtil2.show("获取百度用户信息失败，请重新登录百度帐号");
                        hideProgress();
                    }

                    @Override
                    public void onSuccess( Object result ) {
                        handleUserInfo((BaiduUserInfo) result);
                    }

                    /**
                     * 处理百度帐号返回的用户信息
                     */
                    public void handleUserInfo( BaiduUserInfo baiduUserInfo ) {
                        // The dumi uid is the key used to register and log in. Empty onStart and
                        // onFinish leave the progress view as the click left it.
                        UserHubBiz.registerAndLogin(baiduUserInfo.getDumiUid(), new StatusCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onFailure( int i, String s ) {
                                ToastUtil2.show("注册失败 code = " + i);
                                hideProgress();
                            }
                        });
                    }
                });
            }
        });
    }

    private void showProgress() {
        // Posted with runOnUiThread because SDK and service callbacks may not arrive on the UI
        // thread.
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

    @Override
    public void onBackPressed() {
        // Back does not just close this screen; it opens the exit confirmation.
        confirmExit();
    }

    private void confirmExit() {
        new StyledDialog.Builder(this)
                .setTitle("提示")
                .setMessage("是否退出软件 " + getResources().getString(R.string.app_name))
                .setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick( StyledDialog dialog ) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick( StyledDialog dialog ) {
                        dialog.dismiss();

                        // Exits the whole app through AppRuntime, not just this activity.
                        AppRuntime.exitApp(LoginActivity.this);
                    }
                })
                .create()
                .show();
    }
}
