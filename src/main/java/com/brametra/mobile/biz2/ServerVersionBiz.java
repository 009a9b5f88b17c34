/*
 * Checks for an app update on a new background thread and reports to the given Handler: what 0
 * with the UpgradeInfo in obj on success, or an empty message with what 3 on failure. Replies go
 * through the Handler, so they are handled on that Handler's thread rather than the worker's.
 */
package com.brametra.mobile.biz2;

import android.os.Handler;
import android.os.Message;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.model.UpgradeInfo;
import com.brametra.mobile.ui.newmain.version.VersionChecker;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;

public class ServerVersionBiz {

    public static void syncServerData(final Handler handler) {
        Thread t=new Thread() {
            public void run() {
                // Runs at background priority so the version check does not compete with the UI
                // thread.
                ThreadUtil.setBackgroundThreadPriority();
                LogManager.debug("SyncServerVerBiz", "syncServerData() \u68c0\u67e5\u7248\u672c\u65b9\u5f0f=" + AppRuntime.mode);
                checkAppVersion(handler);//检查版本
            }
        };
        t.start();

    }

    public static void checkAppVersion(Handler handler) {
        ApiResult result;
        // Asks at most three times while the result is retryable, so an unreachable server ends
        // in the failure message.
        int attempts = 0;
        do {
            result = VersionChecker.queryVersion();
        } while (result.isRetryable() && ++attempts < 3);
        if (result.isSuccess()) {
            // On success, data is expected to hold an UpgradeInfo; any other type fails this cast
            // on the worker thread.
            UpgradeInfo upgradeInfo = (UpgradeInfo) result.data;
            Message msg = new Message();
            msg.obj = upgradeInfo;
            msg.what = 0;
            handler.sendMessage(msg);
        } else {
            // Every failure, retryable or not, reaches the handler as the same code 3; the actual
            // result code goes only to the log.
            handler.sendEmptyMessage(3);
            LogManager.error("SyncServerVerBiz", "checkAppVersion_new() \u8bf7\u6c42\u7248\u672c\u66f4\u65b0\u5f02\u5e38ret=" + result.code);
        }
    }
}
