// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.proxy.controller;

import com.baidu.duer.smartmate.protocol.dlp.bean.autentication.DeviceCodePairReturnPayload;

/**
 * 授权观察者：onDataChanaged 收到 "PassportPairReturn" 和 AuthenticationMessage。
 */
public interface AuthenticationObserver {
    void onDataChanaged(String type, Object data);

    void onDeviceCodePairReturn(DeviceCodePairReturnPayload payload);
}
