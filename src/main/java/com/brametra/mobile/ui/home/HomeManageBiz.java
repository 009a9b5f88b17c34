/*
 * Runs account and home server calls on new background threads and reports back from that same
 * thread. changePassword posts its outcome to a Handler. getHomeMemberInfo reports through a
 * ResultCallback, after first loading the queried home into HomeDataMgr's cache, so the cache is
 * ready when onSuccess runs.
 */
package com.brametra.mobile.ui.home;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.brametra.database.CacheDatabase;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device.HomeApi;
import com.brametra.sdk.device.UserMgrBiz;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.HomeInfo;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;

/**
 * @类名 HomeManageBiz
 * @用途 家庭业务处理类
 */
public class HomeManageBiz {
    /**
     * 修改用户密码
     *
     * @param handler 业务处理后的消息
     */
    public static void changePassword(final Handler handler, final String oldWord, final String newWord) {
        new Thread() {
            @Override
            public void run() {
                // Both methods lower their new thread's priority first so the network call
                // competes less with foreground work.
                ThreadUtil.setBackgroundThreadPriority();
                ApiResult result = UserMgrBiz.modifyUserPassword(UserManager.getUserInfo(), oldWord, newWord);
                if (result.isSuccess()) {
                    Message message = new Message();
                    // what 1 carries the new password as obj, and what 2 carries an error text
                    // from ErrorCodes, falling back to the given message. The handler must be
                    // non-null, and it receives the message on its own looper thread.
                    message.what = 1;
                    message.obj = newWord;
                    handler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 2;
                    message.obj = ErrorCodes.getMessage(result.code,"修改用户密码失败");
                    handler.sendMessage(message);
                }
            }
        }.start();
    }


    /**
     * @方法 getHomeMemberInfo
     * @功能 查询家庭信息并初始化家庭数据
     */
    public static void getHomeMemberInfo(final String home_id, final HomeDataMgr.ResultCallback<HomeInfo> callback) {
        new Thread() {
            @Override
            public void run() {
                ThreadUtil.setBackgroundThreadPriority();
                AccountInfo accountInfo = UserManager.getUserInfo();
                // A null callback only gets a log entry, and no query is made.
                if (callback == null) {
                    LogManager.error("HomeManageBiz", "getHomeMemberInfo() 输入参数为空callback=" + callback);
                } else if (TextUtils.isEmpty(home_id)) {
                    LogManager.error("HomeManageBiz", "getHomeMemberInfo() 输入参数为空home_id=" + home_id);
                    // Error 116 covers both an empty home_id and a missing account.
                    callback.onFailure(116,"查询家庭信息异常");
                } else if (accountInfo == null) {
                    LogManager.error("HomeManageBiz", "getHomeMemberInfo() 当前用户信息为空");
                    callback.onFailure(116,"查询家庭信息异常");
                } else {
                    // home_id is only checked for emptiness. The query uses the current account,
                    // and the cache rows are keyed by accountInfo.home_id.
                    ApiResult result = HomeApi.queryHomeInfo(accountInfo);
                    if (!result.isSuccess()) {
                        callback.onFailure(result.code,"查询家庭信息异常");
                        return;
                    }
                    HomeInfo home = null;
                    // Any payload that is not a HomeInfo is treated like an empty one and reported
                    // as error 651.
                    if (result.data != null && result.data instanceof HomeInfo) {
                        home = (HomeInfo) result.data;
                    }
                    if (home == null) {
                        LogManager.error("HomeManageBiz", "getHomeMemberInfo() 查询家庭信息返回结果为空");
                        callback.onFailure(651,"查询家庭信息返回结果为空");
                    } else {
                        // The cache is filled before onSuccess, and initHomeInfo clears scenes
                        // and devices on this same home object.
                        HomeDataMgr.initHomeInfo(CacheDatabase.primaryModelInfo,CacheDatabase.secondaryModelInfo ,home, accountInfo.home_id);
                        callback.onSuccess(home);
                    }
                }
            }
        }.start();
    }

}
