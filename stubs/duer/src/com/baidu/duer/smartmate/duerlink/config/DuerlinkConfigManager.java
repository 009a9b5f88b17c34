// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.duerlink.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.sdk.R;
import com.baidu.duer.smartmate.duerlink.bean.DuerApDevice;
import com.baidu.duer.smartmate.out.DuerDevice;
import com.baidu.duer.smartmate.out.DuerSDK;
import com.brametra.sdk.devicetype.ServerConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 配网（本机替身）：依次报告 WIFI_CONFIGURED、CONNECTED_TO_TARGET_AP、FOUND_TARGET_DEVICE，
 * 音箱向替身云服务器报到（net.configured）后，以热点对应的音箱回调 onSuccess。都在主线程送达，stopConfig 取消未送达的部分。
 */
public class DuerlinkConfigManager {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DuerlinkConfigManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * ssid and password are ignored and nothing is sent to a speaker; the SDK passes them on so
     * the speaker can join that network.
     */
    public void startConfig(DuerApDevice apDevice, String ssid, String password,
                            final IDuerlinkConfigListener listener) {
        final DuerDevice device = DuerSDK.getDuerDevice(apDevice.getDeviceId(),
                context.getString(R.string.duer_device_client_id));
        for (final DuerlinkConfigState state : DuerlinkConfigState.values()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(state);
                }
            });
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 音箱连上 Wi-Fi 后向云端报到：替身云服务器（stubs/server）此后报它在线
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(ServerConfig.baseUrl
                            + "/duer/device.php?eventID=net.configured&DEVICE_ID=" + device.getDeviceId()).openConnection();
                    c.getResponseCode();
                    c.disconnect();
                } catch (IOException ignored) {
                }
                // Success is posted even if the check-in request failed, and onFail is never
                // called.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(device);
                    }
                });
            }
        }).start();
    }

    public void stopConfig() {
        handler.removeCallbacksAndMessages(null);
    }
}
