/*
 * Chooses an authorization strategy from the device's network-config version, starts it, and keeps
 * it so that reset can tear it down later.
 */
package com.brametra.mobile.ui.duer;

import android.app.Activity;

import com.baidu.duer.smartmate.out.DuerDevice;
import com.baidu.duer.smartmate.out.oauth.IResponseCallback;

public class DuerConnectHelper {
    private DuerConnectStrategy strategy;

    public void connect(Activity activity, DuerOauthType type, DuerDevice device, IResponseCallback callback) {
        // Any null argument turns the call into a silent no-op and leaves the previous strategy in
        // place.
        if (activity == null || type == null || device == null || callback == null) {
            return;
        }

        // Version 3 devices use DuerAuthorizer, and every other version uses
        // DuerPassportConnector.
        if(device.getConfigNetworkVersion() == 3) {
            strategy = new DuerAuthorizer();
        }else {
            strategy = new DuerPassportConnector();
        }
        strategy.startOauth(activity,device,callback);
    }

    public void reset() {
        if(strategy != null) {
            strategy.reset();
        }
    }
}
