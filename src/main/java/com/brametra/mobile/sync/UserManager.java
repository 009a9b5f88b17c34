package com.brametra.mobile.sync;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brametra.database.DBManager;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.service.ServiceActions;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.FamilyMemberInfo;

import java.util.List;

import org.app.date.DateUtils;
import org.app.base.log.LogManager;

/** 管理当前登录用户的类 */
public class UserManager {

    /**
     * volatile is needed for the double-checked locking in init, so another thread never sees a
     * partly built instance.
     */
    private static volatile UserManager instance;
    private Context context = null;
    /** 是否已经登陆 */
    private boolean loggedIn = false;
    /** 是否已经成功连接服务器 */
    private boolean online = false;
    /** 连接服务器成功后返回的sessionId */
    private String sessionId = "";

    private boolean hasMobileFlag = false;
    /** 当前登录用户信息 */
    private AccountInfo userInfo;

    private UserManager(Context context) {
        this.context = context;
        userInfo = new AccountInfo();
    }

    /**
     * Every static method dereferences instance, so init must run first or they throw
     * NullPointerException. Later calls are ignored, and the first context is kept.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new NullPointerException(
                    "UserMgr.createInstance(Context context) context不能为 null.");
        }
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager(context);
                }
            }
        }
    }

    /**
     * Returns the live object, so callers that modify it change the current user directly.
     */
    public static AccountInfo getUserInfo() {
        return instance.userInfo;
    }

    public static void resetUserInfo() {
        instance.userInfo = new AccountInfo();
    }

    /**
     * Deletes one user per round until getLastLoginUser returns null. Each round must remove the
     * row just returned, or the loop keeps getting it back. Deleting by mobile removes every row
     * with that mobile.
     */
    public static void deleteAllUsers() {
        AccountInfo userInfo = null;
        boolean deleted = true;
        while (deleted) {
            userInfo = DBManager.getLastLoginUser();
            if (userInfo == null) {
                deleted = false;
            } else {
                DBManager.deleteUserInfoByMobile(userInfo.mobile);
            }
        }

    }

    /**
     * 设置当前登录用户信息<br/>
     * 传入null时替换为空用户信息
     * 
     * @param info
     *            当前登录用户信息
     */
    public synchronized static void setUserInfo(AccountInfo info) {
        LogManager.info("UserMgr", "setUserInfo() info="
                + (info == null ? "null" : info.toJson().toString()));
        if (info == null) {
            instance.userInfo = new AccountInfo();
        } else {
            instance.userInfo = info;
        }

        // hasMobileFlag is recomputed only here. Changes made directly to userInfo.mobile, or
        // through resetUserInfo, are not reflected until setUserInfo runs again.
        if (TextUtils.isEmpty(instance.userInfo.mobile)) {
            instance.hasMobileFlag = false;
        } else {
            instance.hasMobileFlag = true;
        }
    }

    /**
     * A later setUserInfo or resetUserInfo replaces userInfo and drops this list.
     */
    public static void setFamilyList(List<FamilyMemberInfo> family_list) {
        instance.userInfo.family_list = family_list;
    }

    /**
     * 设置用户连接服务器的状态并发送广播 com.brametra.notice.user_online / com.brametra.notice.user_offline
     * 
     * @param online
     *            当前用户是否已经在线
     */
    public static void setLogon(boolean online) {
        // State is set before the broadcast, so receivers calling isOnline see the new value. A
        // broadcast is sent on every call, even if the state did not change.
        instance.online = online;
        if (online) {
            Intent intent = new Intent("com.brametra.notice.user_online");
            instance.context.sendBroadcast(intent);
            LogManager.info("UserMgr", "setLogon() 发送广播com.brametra.notice.user_online");
        } else {// 用户掉线
            Intent intent = new Intent("com.brametra.notice.user_offline");
            instance.context.sendBroadcast(intent);
            LogManager.info("UserMgr", "setLogon() 发送广播com.brametra.notice.user_offline");
        }
    }

    /**
     * 设置用户是否已经登陆
     * 
     * @param logged
     *            true 已经登录
     */
    public static void setLoggedIn(boolean logged) {
        instance.loggedIn = logged;
    }

    /** 当前用户信息中是否有手机号 */
    public static boolean hasMobile() {
        return instance.hasMobileFlag;
    }

    /** 查询用户是否已经成功连接服务器并登陆在线 */
    public static boolean isOnline() {
        return instance.online;
    }

    /**
     * 判断当前账户有没有有效识别表绑定在该账户 当面账户有识别表绑定：homeId不是 (null 、""、"9999")
     * 且ProductForm不为0
     * 
     * @return 如果homeId为null则返回false
     */
    public static boolean hasValidHome() {
        // A home_id of "9999" counts the same as an empty one.
        return instance.userInfo != null
                && !TextUtils.isEmpty(instance.userInfo.home_id)
                && !instance.userInfo.home_id.equals("9999")
                && WiseDeviceManager.getProductCode() != 0;
    }

    /**
     * 获取用户是否已经成功登录
     * 
     * @return 当前用户是否已经登录
     */
    public static boolean isLoggedIn() {
        return instance.loggedIn;
    }

    public static String getSessionId() {
        return instance.sessionId;
    }

    /**
     * 设置连接服务器后返回的SessionId
     */
    public static void setSessionId(String sessionID) {
        // The id is kept in two places. Replacing userInfo through resetUserInfo or setUserInfo
        // drops userInfo.session_id, while getSessionId still returns the old value.
        instance.sessionId = sessionID;
        instance.userInfo.session_id = sessionID;
    }

    /**
     * 存储用户信息到数据库
     * <p/>
     * mem 不为空调用 copyMemberToUser 用家庭成员信息替换当前用户信息
     * 用user_id和mobile在数据库中查找用户，没有则添加用户信息，有则替换
     * 
     * 之后发送广播com.brametra.notice.user_info_replenish
     * 
     * @param user
     *            当前用户信息
     * @param mem
     *            用该家庭成员信息替换当前用户信息
     * 
     */
    public static void saveLoginUser(
            AccountInfo user, FamilyMemberInfo mem) {
        // copyMemberToUser writes into the object from getUserInfo, which is the user argument
        // only if the caller passed that same object.
        if (mem != null) {
            // mem 不为空则用家庭成员信息替换用户信息
            copyMemberToUser(mem);
            // 用户登录返回登录状态和自动登录，记住密码状态不变化
            user.auto_login = user.auto_login;
            user.rempsw = user.rempsw;
        }
        // 设置当前用户登录时间
        user.login_time = DateUtils.formatCurrentDateTime();
        // 存储当前用户信息到数据库(覆盖)
        if (DBManager.getUserByIdOrMobile(user.user_id, user.mobile) != null) {
            DBManager.replaceUserInfo(user);
        } else {
            DBManager.insertUserInfo(user);
        }
        // Sent after the database write, so receivers looking up this mobile find the saved row.
        Intent intent = new Intent("com.brametra.notice.user_info_replenish");
        intent.setPackage(instance.context.getPackageName());
        intent.putExtra("mobile", user.mobile);
        instance.context.sendBroadcast(intent);
    }

    /** 用FamilyMemberInfo中信息替换userInfo(AccountInfo)中 属性 */
    private static void copyMemberToUser(FamilyMemberInfo mem) {
        // user
        AccountInfo user = UserManager.getUserInfo();
        // Copies only profile and home display fields. mobile, password, home_id and session stay
        // as they were.
        user.user_id = mem.user_id;
        user.name = mem.sign_name;
        user.sign = mem.sign;
        user.icon_path = mem.icon_path;
        user.user_type = mem.user_type;
        user.age = mem.age;
        user.age_range = mem.age_range;
        user.height = mem.height;
        user.gender = mem.gender;
        user.sport_level = mem.sport_level;
        // home
        user.home_name = mem.home_name;
        user.home_sign = mem.home_sign;
        user.home_icon = mem.home_icon;
    }

    /**
     * 发送登录广播ServiceActions.LOGIN_ACTION <br/>
     * 带上扩展信息
     * ServiceActions.EXTRA_MOBILE：mobile,ServiceActions.EXTRA_PASSWORD：user.password
     * ,ServiceActions.EXTRA_AUTO_LOGIN ,ServiceActions.EXTRA_REMPSW
     * 
     * @param context
     *            上下文
     * @param user
     *            要登录的用户对象
     */
    public static void sendLoginBroadcast(Context context,
            AccountInfo user) {
        if (user == null) {
            LogManager.error("UserMgr", "sendLoginBroadcast() 发送登录广播，输入用户对象为空");
            return;
        }
        Intent intent = new Intent(ServiceActions.LOGIN_ACTION);
        // Limits delivery to receivers in this package, since the intent carries the password.
        intent.setPackage(context.getPackageName());
        intent.putExtra(ServiceActions.EXTRA_MOBILE, user.mobile);
        intent.putExtra(ServiceActions.EXTRA_PASSWORD, user.password);
        intent.putExtra(ServiceActions.EXTRA_AUTO_LOGIN, user.auto_login);
        intent.putExtra(ServiceActions.EXTRA_REMPSW, user.rempsw);
        context.sendBroadcast(intent);
    }
}
