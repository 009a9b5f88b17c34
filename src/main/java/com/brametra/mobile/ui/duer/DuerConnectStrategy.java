/*
 * Contract for one device authorization flow, in which startOauth begins the flow and reports
 * through the callback, and reset tears it down.
 */
package com.brametra.mobile.ui.duer;

import android.app.Activity;

import com.baidu.duer.smartmate.base.NotProguard;
import com.baidu.duer.smartmate.out.DuerDevice;
import com.baidu.duer.smartmate.out.oauth.IResponseCallback;

@NotProguard
public interface DuerConnectStrategy {
    void startOauth(Activity activity, DuerDevice device, IResponseCallback callback);

    void reset();
}
