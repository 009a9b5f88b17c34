/*
 * Defines the broadcast actions and extra keys used to ask TVBoxService to log in and to report
 * the result, plus a singleton that starts that service. Several constants are aliases that hold
 * the same string as another constant. isDataLoaded reads a flag in the mobile AppRuntime that
 * TVBoxService sets at the end of its post-login loading.
 */
package com.brametra.mobile.service;

import android.content.Intent;

import com.brametra.mobile.AppRuntime;

/**
 * TVBoxService的登录广播和扩展字段定义.
 */
public class ServiceActions {
    /** 登录请求广播(由TVBoxService处理) */
    public static final String LOGIN_ACTION = "com.brametra.service.login";
    /** 登录结果广播 */
    public static final String LOGIN_RESULT_ACTION = "com.brametra.service.login_result";
    public static final String ACTION_LOGIN_RESULT = LOGIN_RESULT_ACTION;
    public static final String ACTION_LOGIN = LOGIN_RESULT_ACTION;
    public static final String loginAction = LOGIN_RESULT_ACTION;
    public static final String BC_LOGIN = LOGIN_RESULT_ACTION;

    /** 应用内广播的接收权限(signature级): 其他应用发来的同名广播不会送达 */
    public static final String BROADCAST_PERMISSION = "com.cy_life.mobile.woxi.permission.BROADCAST";

    /** 登录请求: 手机号(String) */
    public static final String EXTRA_MOBILE = "mobile";
    /** 登录请求: 密码(String) */
    public static final String EXTRA_PASSWORD = "password";
    /** 登录请求: 自动登录(int) */
    public static final String EXTRA_AUTO_LOGIN = "auto_login";
    /** 登录请求: 记住密码(int) */
    public static final String EXTRA_REMEMBER_PASSWORD = "rempsw";
    public static final String EXTRA_REMPSW = EXTRA_REMEMBER_PASSWORD;

    /** 登录结果: 是否成功(boolean) */
    public static final String EXTRA_LOGIN_SUCCESS = "login_success";
    public static final String EXTRA_LOGGED_IN = EXTRA_LOGIN_SUCCESS;
    public static final String EXTRA_SUCCESS = EXTRA_LOGIN_SUCCESS;
    /** 登录结果: 提示信息(String) */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Created eagerly and holds no state, so getInstance always returns this same object.
     */
    private static final ServiceActions instance = new ServiceActions();

    public static ServiceActions getInstance() {
        return instance;
    }

    /**
     * 启动(或保持)TVBoxService.
     */
    public void startService() {
        AppRuntime app = AppRuntime.getInstance();
        if (app != null) {
            // Starting an already running service only delivers another onStartCommand, which
            // TVBoxService uses to start a new link thread if the old one has died.
            app.startService(new Intent(app, TVBoxService.class));
        }
    }

    /**
     * 登录后的数据是否已经加载完成.
     */
    public static boolean isDataLoaded() {
        // TVBoxService sets this to true in onLoggedIn only after all the device, relation and
        // home loads have run.
        return AppRuntime.dataReady;
    }
}
