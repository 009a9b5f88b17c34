/*
 * Sends user profile and password changes to the user service as JSON POST bodies, either on a
 * ThreadUtil worker with StatusCallback notifications or synchronously returning an ApiResult. The
 * birth year sent in profile updates is derived as the current calendar year minus an age. The
 * password method encodes both passwords with PasswordEncoder and strips them from the body before
 * logging.
 */
package com.brametra.sdk.device;

import android.support.annotation.NonNull;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.callback.StatusCallback;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.helper.ThreadUtil;

import java.util.Calendar;

import org.app.core.net.http.HttpUtils;
import org.app.date.DateUtils;
import org.app.security.codec.password.PasswordEncoder;
import org.app.base.log.LogManager;
import org.json.JSONObject;

/**
 * User Management business class.
 *
 */
public class UserMgrBiz {

    /**
     * 修改用户信息(异步)
     *
     */
    public static void modifyUserInfoAsync(@NonNull final AccountInfo account, final StatusCallback callback) {
        // The whole request runs inside the Runnable, so callbacks fire from whatever thread
        // ThreadUtil.execute uses; a null callback is allowed and simply skipped.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // onStart comes first, followed by onFailure or onFinish.
                    callback.onStart();
                }

                // This URL carries only the event id; the user's identity travels in the body.
                String url = AppConfig.USER_REG_URL + "?eventID=user.modify";

                try {
                    JSONObject json = new JSONObject();// 请求实体
                    json.put("user_id", account.user_id);
                    json.put("mobile", account.mobile);
                    json.put("name", account.name);
                    json.put("icon_path", account.icon_path);
                    json.put("sign", account.sign);
                    json.put("gender", account.gender);
                    json.put("age_range", account.age_range);
                    json.put("height", account.height);
                    json.put("sport_level", account.sport_level);
                    // An age of 30 gives a birth_year 30 below the current calendar year.
                    json.put("birth_year",  DateUtils.getCalendarField(Calendar.YEAR) - account.age);
                    ApiResult result = HttpUtils.postBizRet(url, json);

                    // Any non-zero code counts as failure and is passed on with the server's
                    // message.
                    if (result.code != 0) {
                        if (callback != null) {
                            callback.onFailure(result.code, result.message);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                } catch (Exception e) {
                    LogManager.errorWithException("com.brametra.mobile.sdk.biz.UserMgrBiz", e);
                    if (callback != null) {
                        // Any exception in the try, whether from building the body or from the
                        // POST, reports -1 with the same fixed message.
                        callback.onFailure(-1, "参数拼接错误");
                    }
                }
            }
        });
    }

    public static ApiResult modifyUserInfo(AccountInfo account, String user_id, String mobile, String name, String sign, int gender, int height, int age) {
        ApiResult result = new ApiResult();
        String tag = "com.brametra.mobile.sdk.biz.UserMgrBiz";

        /*
         * 1.准备请求参数
         * 2.拼凑最终http请求url
         * 3.访问服务器进行网络操作
         */
        String url = AppConfig.MOBILE_USER_URL + "?eventID=home_user.modify";
        url = url + "&MOBILE=" + account.mobile;
        url = url + "&HOME_ID=" + account.home_id;
        url = url + "&APP_ID=" + account.app_id;
        url = url + "&SID=" + account.session_id;
        url = url + "&CID=" + account.channel_id;
        // USER_ID comes from the account while the body's user_id comes from the parameter, so the
        // two can differ.
        url = url + "&USER_ID=" + account.user_id;

        JSONObject json = new JSONObject();// 请求实体
        try {
            json.put("user_id", user_id);
            json.put("mobile", mobile);
            json.put("name", name);
            json.put("sign", sign);
            json.put("gender", gender);
            // age_range and sport_level are always sent as 0 here.
            json.put("age_range", 0);
            json.put("height", height);
            json.put("sport_level", 0);
            json.put("birth_year", DateUtils.getCalendarField(Calendar.YEAR) - age);
        } catch (Exception e) {
            LogManager.errorWithException(tag, e);
            // A body-building failure returns code 601 without contacting the server.
            result.code = 601; // JSON parsing error
            return result;
        }

        result = HttpUtils.postBizRet(url, json);
        LogManager.logHttpResponse(tag, "modifyUserInfo", url, json, result);
        return result;
    }

    /**
     * Function：修改用户密码
     */
    public static ApiResult modifyUserPassword(AccountInfo account,  String old_pwd, String new_pwd) {
        ApiResult result = new ApiResult();
        String tag = "com.brametra.mobile.sdk.biz.UserMgrBiz";

        /*
         * 1.准备请求参数
         * 2.拼凑最终http请求url
         * 3.访问服务器进行网络操作
         */
        String url = AppConfig.MOBILE_USER_URL + "?eventID=user_pwd.mod";
        url = url + "&MOBILE=" + account.mobile;
        url = url + "&HOME_ID=" + account.home_id;
        url = url + "&APP_ID=" + account.app_id;
        url = url + "&SID=" + account.session_id;
        url = url + "&CID=" + account.channel_id;

        JSONObject json = new JSONObject();// 请求实体
        try {
            json.put("mobile", account.mobile);
            // Both passwords pass through PasswordEncoder before sending, and the account's mobile
            // identifies the user in the body.
            json.put("old_pwd", PasswordEncoder.encode(old_pwd));
            json.put("new_pwd", PasswordEncoder.encode(new_pwd));


        } catch (Exception e) {
            LogManager.errorWithException(tag, e);
            result.code = 601; // JSON parsing error
            return result;
        }

        result = HttpUtils.postBizRet(url, json);
        // keep the password fields out of the log
        json.remove("old_pwd");
        json.remove("new_pwd");
        LogManager.logHttpResponse(tag, "modifyUserPassword", url, json, result);
        return result;
    }

}
