/*
 * Sends app broadcasts and builds a receiver that turns a login result into screen navigation.
 * sendLoginBroadcast packs the account fields into a login-action intent limited to the app's own
 * package. createLoginReceiver returns a receiver for the caller to register. That receiver waits
 * for the matching result action, reports to the callback, and then opens either the login screen
 * or the next screen. It starts those screens from the activity passed in.
 */
package com.brametra.mobile.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.service.ServiceActions;
import com.brametra.mobile.ui.newmain.LoginActivity;
import com.brametra.mobile.ui.newmain.MainActivity;
import com.brametra.mobile.ui.newmain.homepage.HubBindSettingActivity;
import com.brametra.sdk.callback.StatusCallback;
import com.brametra.sdk.device2.AccountInfo;

public class BroadcastHelper {
    /**
     * No target package is set here, unlike the login broadcast; the extra asks listeners to
     * refresh data for all devices.
     */
    public static void sendRefreshBroadcast() {
        Intent i = new Intent("com.brametra.data.refresh");
        i.putExtra("data_type", "data_refresh_device_all");
        AppRuntime.getInstance().getApplicationContext().sendBroadcast(i);
    }

    public static void sendLoginBroadcast(AccountInfo accountInfo) {
        Intent intent = new Intent(ServiceActions.LOGIN_ACTION);

        intent.putExtra(ServiceActions.EXTRA_MOBILE, accountInfo.mobile);
        intent.putExtra(ServiceActions.EXTRA_PASSWORD, accountInfo.password);
        intent.putExtra(ServiceActions.EXTRA_AUTO_LOGIN, accountInfo.auto_login);
        intent.putExtra(ServiceActions.EXTRA_REMEMBER_PASSWORD, accountInfo.rempsw);
        // Limiting the intent to this app's package keeps the account extras, including the
        // password, from reaching receivers in other apps.
        intent.setPackage(AppRuntime.getInstance().getPackageName());

        AppRuntime.getInstance().sendBroadcast(intent);
    }

    /**
     * The caller must register and unregister the returned receiver, and activity must be non-null
     * because both branches start screens from it; callback may be null, in which case no callback
     * method is called.
     */
    public static BroadcastReceiver createLoginReceiver(final Activity activity, final StatusCallback callback) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Any other action delivered to this receiver is ignored.
                if (ServiceActions.LOGIN_RESULT_ACTION.equals(action)) {
                    if (callback != null) {
                        // onFinish fires before success or failure is known, so the caller can end
                        // a waiting state in either case.
                        callback.onFinish();
                    }
                    // A missing extra counts as a failed login.
                    Boolean loginSuccess = intent.getBooleanExtra(ServiceActions.EXTRA_LOGIN_SUCCESS, false);
                    String message = intent.getStringExtra(ServiceActions.EXTRA_MESSAGE);
                    // 进入下一步
                    final int productType = WiseDeviceManager.getProductType();
                    // On failure the caller gets code -1 and the broadcast's message, which may be
                    // null, and the login screen opens; the current activity is not finished here.
                    if (!loginSuccess && callback != null) {
                        callback.onFailure(-1, message);
                        final Intent loginIntent = new Intent(activity, LoginActivity.class);
                        activity.startActivity(loginIntent);
                        return;
                    }

                    // Example: productType 0 opens HubBindSettingActivity with no extras, while
                    // any other value, such as 3, opens MainActivity with isLogin set to true; the
                    // current activity is finished either way.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            final Intent i = productType == 0 ?
                                    new Intent(activity, HubBindSettingActivity.class)
                                    :
                                    new Intent(activity, MainActivity.class);

                            if (productType != 0) {
                                i.putExtra("isLogin", true);
                            }

                            activity.startActivity(i);
                            activity.finish();
                        }
                    });
                }
            }
        };

        return receiver;
    }
}
