// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.out;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.smartmate.out.oauth.IOauthCallback;
import com.baidu.duer.smartmate.out.oauth.IResponseCallback;
import com.baidu.duer.smartmate.proxy.IConnectionListener;
import com.baidu.duer.smartmate.proxy.controller.ControllerManager;
import com.brametra.sdk.devicetype.ServerConfig;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一台音箱（本机替身）。地址是 ServerConfig.connHost，即替身服务器所在的本机。
 */
public class DuerDevice {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String deviceId;
    private final String clientId;
    private final List<IConnectionListener> listeners = new CopyOnWriteArrayList<IConnectionListener>();
    private final ControllerManager controllerManager = new ControllerManager();
    private volatile boolean connected;
    private int maxReconnectTimes;
    private boolean verifySucc;

    DuerDevice(String deviceId, String clientId) {
        this.deviceId = deviceId;
        this.clientId = clientId;
    }

    /** 替身音箱使用第3版配网（授权后再连接） */
    public int getConfigNetworkVersion() {
        return 3;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getIp() {
        // Always the stub server's host, not the speaker's own LAN address.
        return ServerConfig.connHost;
    }

    /**
     * 用当前百度帐号授权设备，结束时回调 dueros://close?result=结果json（code 为 0 表示成功）。
     * 未登录时回调 onError。
     */
    public void oauthDevice(Activity activity, OauthParam param, final IOauthCallback callback) {
        // activity and param are ignored and no authorization page opens; the result depends only
        // on whether the local account is logged in.
        final boolean login = DuerSDK.isLogin();
        if (login) {
            DuerSDK.setAuthorized(this, true);
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!login) {
                    callback.onError(-1, "未登录百度帐号");
                    return;
                }
                String result;
                try {
                    result = URLEncoder.encode("{\"code\":0}", "utf-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                callback.onFinished("dueros://close?result=" + result);
            }
        });
    }

    public void unoauth(IResponseCallback callback) {
        if (DuerSDK.isLogin()) {
            DuerSDK.setAuthorized(this, false);
        }
        DuerSDK.respond(callback);
    }

    public void connect(Context context, IConnectionListener listener) {
        connect(context, listener, 0);
    }

    /**
     * 连接设备。未连接时连接成功后通知所有监听者；已连接时只通知本次的监听者。
     */
    public void connect(Context context, final IConnectionListener listener, int timeoutMillis) {
        // context and timeoutMillis are ignored, and onConnectionFailed and onLocalConnected are
        // never called, so connecting always succeeds.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    listener.onConnected();
                    return;
                }
                connected = true;
                for (IConnectionListener l : listeners) {
                    l.onConnected();
                }
            }
        });
    }

    public void unregisterConnectionListener(IConnectionListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setMaxReconnectTimes(int times) {
        // Stored but never read, so it has no effect here.
        maxReconnectTimes = times;
    }

    public void setVerifySucc() {
        verifySucc = true;
    }

    public void disconnect() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    return;
                }
                connected = false;
                for (IConnectionListener l : listeners) {
                    l.onDisconnected();
                }
            }
        });
    }

    public ControllerManager getControllerManager() {
        return controllerManager;
    }
}
