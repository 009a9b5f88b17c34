/*
 * Process-wide holder of the current voice device. connectDevice looks the device up by id and
 * starts a LAN discovery that can replace it with the matching discovered instance. It then
 * connects the device with this manager as connection listener and notifies the registered change
 * listeners. Of the connection callbacks, only onConnected does more than log: it marks the device
 * verified. Separately, loadUserAndOauth fetches the signed-in account and runs a third-party
 * authorization, which tries again with the same three-second wait whenever an attempt fails.
 */
package com.brametra.mobile.ui.duer;

import android.content.Context;
import android.location.LocationManager;
import android.support.annotation.Nullable;

import com.baidu.duer.smartmate.duerlink.bean.DuerlinkError;
import com.baidu.duer.smartmate.duerlink.discovery.DuerlinkDiscoveryManager;
import com.baidu.duer.smartmate.duerlink.discovery.IDuerlinkLanDiscoveryListener;
import com.baidu.duer.smartmate.out.BaiduUserInfo;
import com.baidu.duer.smartmate.out.DuerDevice;
import com.baidu.duer.smartmate.out.DuerSDK;
import com.baidu.duer.smartmate.out.oauth.IResponseCallback;
import com.baidu.duer.smartmate.out.oauth.IResponseWithParamCallback;
import com.baidu.duer.smartmate.proxy.IConnectionListener;
import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class DuerDeviceManager implements IConnectionListener {

    /**
     * Notified after each connectDevice call; adding and removing work on a plain list.
     */
    private List<DeviceChangeListener> listeners = new ArrayList<DeviceChangeListener>();
    /**
     * Set by connectDevice and can later be replaced by the matching device found on the LAN.
     */
    private DuerDevice device;
    private static volatile DuerDeviceManager instance;

    /**
     * Created on the first discovery and reused after that.
     */
    DuerlinkDiscoveryManager discoveryManager;

    /**
     * Uses double-checked locking, and the volatile field makes the constructed instance visible
     * to other threads.
     */
    public static DuerDeviceManager getInstance() {
        if (instance == null) {
            synchronized (DuerDeviceManager.class) {
                if (instance == null) {
                    instance = new DuerDeviceManager();
                }
            }
        }
        return instance;
    }

    @Nullable
    public DuerDevice getDevice() {
        return device;
    }

    /**
     * Read from the app's string resources on every call.
     */
    public static String getClientId() {
        return AppRuntime.getInstance().context.getString(R.string.duer_device_client_id);
    }

    /**
     * Returns the looked-up device immediately; a LAN match found later replaces the stored field
     * but not this returned reference.
     */
    public DuerDevice connectDevice(String deviceId) {
        device = DuerSDK.getDuerDevice(deviceId, getClientId());

        discoverLanDevices(AppRuntime.getInstance().context);
        // Connects only when the device is not already connected.
        reconnectDevice();
        for (DeviceChangeListener listener : listeners) {
            listener.onDeviceChanged();
        }
        return device;
    }

    private void discoverLanDevices(Context context) {
        if (discoveryManager == null) {// 创建局域网发现管理对象。
            discoveryManager = new DuerlinkDiscoveryManager(context);
        }

        discoveryManager.startLanDiscovery(new IDuerlinkLanDiscoveryListener() {//发现回调用于传递发现的结果
            @Override
            public void onDiscovery(DuerDevice device) {//发现一个设备
                LogManager.debug("DuerOSApp", "CurrDevID:" + device.getDeviceId() + " devId:" +
                        device.getDeviceId());
                // A discovered device replaces the stored one only when the ids match, and its IP
                // is then logged.
                if(device.getDeviceId().equals(DuerDeviceManager.this.device.getDeviceId())){
                    LogManager.debug("DuerOSApp", " devIp:" + device.getIp());
                    DuerDeviceManager.this.device = device;
                }
            }

            @Override
            public void onDiscoveryComplete(List<DuerDevice> list) {//发现结束时调用。
                LogManager.debug("DuerOSApp", "LanDiscovery onDiscoveryComplete CurrDevID:");
                // Discovery is stopped on both completion and failure, while the manager object is
                // kept for reuse.
                if (discoveryManager != null) {
                    discoveryManager.stopLanDiscovery();
                }
            }

            @Override
            public void onDiscoveryFail(DuerlinkError error) {//发现失败调用。
                LogManager.debug("DuerOSApp", "LanDiscovery onDiscoveryFail ");
                if (discoveryManager != null) {
                    discoveryManager.stopLanDiscovery();
                }
            }
        });
    }

    /**
     * 位置信息是否打开。用于判断发现局域网设备。
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Counts location as on when either the network provider or the GPS provider is enabled.
        return networkProvider || gpsProvider;
    }

    @Override
    public void onConnected() {
        LogManager.debug("DuerOSAPP", "DuerDevice onConnected");
        if(device != null) {
            // Marks the device as verified once a connection succeeds.
            device.setVerifySucc();
        }
    }

    @Override
    public void onLocalConnected() {
        LogManager.debug("DuerOSAPP", "DuerDevice onLocalConnected");
    }

    @Override
    public void onConnectionFailed() {
        LogManager.debug("DuerOSAPP", "DuerDevice onConnectionFailed");
    }

    @Override
    public void onDisconnected() {
        LogManager.debug("DuerOSAPP", "DuerDevice onDisconnected");
    }

    /**
     * Fetches the current account asynchronously; on success it builds the state from the
     * account's user id and starts authorization, and errors are ignored.
     */
    public static void loadUserAndOauth() {
        DuerSDK.asyncGetCurrentBaiduUserInfo(AppRuntime.getInstance().context, new IResponseWithParamCallback() {
            @Override
            public void onSuccess(Object result) {
                BaiduUserInfo userInfo = (BaiduUserInfo) result;
                onUserInfo(userInfo);
            }

            @Override
            public void onError(long code, String message) {

            }

            public void onUserInfo(BaiduUserInfo userInfo) {
                // Example: a user id of 42 gives the state "duerOauth_42".
                String tmpState = "duerOauth_" + userInfo.getDumiUid();
                authorizeToBaidu(tmpState);
            }

        });
    }

    /**
     * Runs on a ThreadUtil worker and waits three seconds before each attempt; every error starts
     * another attempt with the same state.
     */
    private static void authorizeToBaidu(final String state) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interruption only ends the wait early.
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    //nothing
                }

                final String code = "YOUR_AUTH_CODE";// 您应用申请的code
                final String url = "https://xiaodu.baidu.com/saiya/auth/" + code;
                DuerSDK.thirdOauthToBaidu(AppRuntime.getInstance().context, getClientId(), url, state, false,
                        new IResponseCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(long code, String message) {
                                //authorize to baidu fail ,retry after 3 seconds
                                authorizeToBaidu(state);
                            }
                        });
            }
        });
    }

    /**
     * Allows at most three reconnection attempts, with this manager receiving the connection
     * callbacks.
     */
    public void reconnectDevice() {
        if (device != null && !device.isConnected()) {
            device.setMaxReconnectTimes(3);

            device.connect(AppRuntime.getInstance().context, this);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice.
     */
    public void addOnDuerDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DeviceChangeListener listener) {
        listeners.remove(listener);
    }

    public interface DeviceChangeListener {


        void onDeviceChanged();
    }
}
