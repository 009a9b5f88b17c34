// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.out;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.smartmate.extension.bean.SkillStoreType;
import com.baidu.duer.smartmate.out.bean.DeviceBean;
import com.baidu.duer.smartmate.out.oauth.ILoginCallback;
import com.baidu.duer.smartmate.out.oauth.IResponseCallback;
import com.baidu.duer.smartmate.out.oauth.IResponseWithParamCallback;
import com.baidu.duer.smartmate.out.oauth.LogoutAccountCallback;
import com.baidu.duer.smartmate.web.ui.WebViewFragment;
import com.brametra.sdk.devicetype.ServerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对话SDK入口（本机替身）：百度帐号是本机测试帐号，音箱是替身云服务器认识的本机音箱。
 * 所有回调都在主线程异步送达。
 */
public class DuerSDK {

    /** 本机替身音箱的设备id，替身云服务器用同一个id（系统属性 woxi.duer.device.id 可改写） */
    public static final String LOCAL_DEVICE_ID = System.getProperty("woxi.duer.device.id", "duer_local_speaker");
    /** 本机测试帐号的 dumi uid（系统属性 woxi.duer.uid 可改写） */
    static final String LOCAL_UID = System.getProperty("woxi.duer.uid", "100001");
    static final String LOCAL_USER_NAME = "本机测试帐号";

    private static final String PREFS = "duer_stand_in";
    private static final String KEY_UID = "dumi_uid";
    private static final String KEY_AUTHORIZED = "authorized";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, DuerDevice> devices = new HashMap<String, DuerDevice>();

    private static Context appContext;
    private static BaiduUserInfo user;
    /** 已授权的设备，每项为 clientId + "\n" + deviceId */
    private static final Set<String> authorized = new HashSet<String>();

    public static synchronized void initialize(Application application) {
        appContext = application.getApplicationContext();
        SharedPreferences sp = prefs();
        String uid = sp.getString(KEY_UID, null);
        user = uid == null ? null : new BaiduUserInfo(uid, LOCAL_USER_NAME, "");
        devices.clear();
        authorized.clear();
        authorized.addAll(sp.getStringSet(KEY_AUTHORIZED, new HashSet<String>()));
    }

    public static synchronized void uninitialize(Context context) {
        for (DuerDevice device : devices.values()) {
            device.disconnect();
        }
    }

    public static synchronized boolean isLogin() {
        return user != null;
    }

    /** 登录本机测试帐号 */
    public static void login(Activity activity, final ILoginCallback callback) {
        // No account page opens: login always succeeds at once with the fixed local account and
        // never calls onError or onCancel, while the SDK lets the user sign in to a Baidu account.
        synchronized (DuerSDK.class) {
            if (appContext == null) {
                appContext = activity.getApplicationContext();
            }
            user = new BaiduUserInfo(LOCAL_UID, LOCAL_USER_NAME, "");
            prefs().edit().putString(KEY_UID, user.getDumiUid()).apply();
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted();
            }
        });
    }

    public static void logout(Activity activity, final LogoutAccountCallback callback) {
        synchronized (DuerSDK.class) {
            user = null;
            if (appContext != null) {
                prefs().edit().remove(KEY_UID).apply();
            }
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
    }

    public static void asyncGetCurrentBaiduUserInfo(Context context, final IResponseWithParamCallback callback) {
        final BaiduUserInfo info;
        synchronized (DuerSDK.class) {
            info = user;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (info == null) {
                    callback.onError(-1, "未登录百度帐号");
                } else {
                    callback.onSuccess(info);
                }
            }
        });
    }

    /** 同一个设备id总是返回同一个对象 */
    public static synchronized DuerDevice getDuerDevice(String deviceId, String clientId) {
        DuerDevice device = devices.get(deviceId);
        if (device == null) {
            device = new DuerDevice(deviceId, clientId);
            devices.put(deviceId, device);
        }
        return device;
    }

    /** 当前帐号下已授权设备，结果为 List&lt;DeviceBean&gt; */
    public static void getDeviceListByClientId(Context context, String[] clientIds,
                                               final IResponseWithParamCallback callback) {
        // The list comes from the authorizations saved on this phone, not from the Baidu cloud,
        // and every entry gets the stub server's host as its IP.
        final boolean login;
        final List<DeviceBean> list = new ArrayList<DeviceBean>();
        synchronized (DuerSDK.class) {
            login = user != null;
            List<String> ids = Arrays.asList(clientIds);
            for (String entry : authorized) {
                String[] pair = entry.split("\n", 2);
                if (ids.contains(pair[0])) {
                    list.add(new DeviceBean(pair[1], ServerConfig.connHost, pair[1], pair[0]));
                }
            }
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!login) {
                    callback.onError(-1, "未登录百度帐号");
                } else {
                    callback.onSuccess(list);
                }
            }
        });
    }

    public static void thirdOauthToBaidu(Context context, String clientId, String url, String state,
                                         boolean b, IResponseCallback callback) {
        // Every argument is ignored; only the login state decides between onSuccess and onError.
        respond(callback);
    }

    /** 解除该 clientId 下所有设备的授权 */
    public static void unoauth(Context context, String clientId, IResponseCallback callback) {
        synchronized (DuerSDK.class) {
            if (user != null) {
                for (String entry : new ArrayList<String>(authorized)) {
                    if (entry.startsWith(clientId + "\n")) {
                        authorized.remove(entry);
                    }
                }
                saveAuthorized();
            }
        }
        respond(callback);
    }

    /** 音箱网页：显示替身云服务器上的地址 */
    public static WebViewFragment getDuerWebViewFragment(WebType type, Activity activity, DuerDevice device) {
        // Pages load from the stub server under baseUrl instead of Baidu's own pages.
        String url = ServerConfig.baseUrl + "/duer/web/" + type.name().toLowerCase();
        if (device != null) {
            url += "?device_id=" + device.getDeviceId() + "&client_id=" + device.getClientId();
        }
        return WebViewFragment.newInstance(url);
    }

    public static WebViewFragment getSkillStoreWebViewFragment(SkillStoreType type, Activity activity) {
        return WebViewFragment.newInstance(ServerConfig.baseUrl + "/duer/skillstore/" + type.name().toLowerCase());
    }

    static synchronized void setAuthorized(DuerDevice device, boolean value) {
        String entry = device.getClientId() + "\n" + device.getDeviceId();
        if (value) {
            authorized.add(entry);
        } else {
            authorized.remove(entry);
        }
        saveAuthorized();
    }

    /** 已登录时 onSuccess，否则 onError */
    static void respond(final IResponseCallback callback) {
        final boolean login = isLogin();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (login) {
                    callback.onSuccess();
                } else {
                    callback.onError(-1, "未登录百度帐号");
                }
            }
        });
    }

    private static void saveAuthorized() {
        if (appContext != null) {
            prefs().edit().putStringSet(KEY_AUTHORIZED, new HashSet<String>(authorized)).apply();
        }
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
