// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.duerlink.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.sdk.R;
import com.baidu.duer.smartmate.duerlink.bean.DuerApDevice;
import com.baidu.duer.smartmate.out.DuerDevice;
import com.baidu.duer.smartmate.out.DuerSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 发现音箱（本机替身）：局域网里和热点中都只有本机的替身音箱。结果在主线程依次送达。
 */
public class DuerlinkDiscoveryManager {
    /** 待配网的替身音箱热点名 */
    static final String LOCAL_AP_SSID = "DuerOS_LOCAL";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DuerlinkDiscoveryManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * No LAN scan happens: the listener gets only the local speaker, then a one-item list, and
     * never onDiscoveryFail; the SDK reports the speakers it actually finds.
     */
    public void startLanDiscovery(final IDuerlinkLanDiscoveryListener listener) {
        DuerlinkLanListenManager.getInstance().add(this);
        final DuerDevice device = DuerSDK.getDuerDevice(DuerSDK.LOCAL_DEVICE_ID,
                context.getString(R.string.duer_device_client_id));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDiscovery(device);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<DuerDevice> list = new ArrayList<DuerDevice>(Collections.singletonList(device));
                listener.onDiscoveryComplete(list);
            }
        });
    }

    public void stopLanDiscovery() {
        handler.removeCallbacksAndMessages(null);
        DuerlinkLanListenManager.getInstance().remove(this);
    }

    public void startApDiscovery(final IDuerlinkApDiscoveryListener listener) {
        // No Wi-Fi scan either: only the fixed LOCAL_AP_SSID hotspot is reported.
        final DuerApDevice ap = new DuerApDevice(LOCAL_AP_SSID, DuerSDK.LOCAL_DEVICE_ID);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDiscovery(ap);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDiscoveryComplete(new ArrayList<DuerApDevice>(Collections.singletonList(ap)));
            }
        });
    }
}
