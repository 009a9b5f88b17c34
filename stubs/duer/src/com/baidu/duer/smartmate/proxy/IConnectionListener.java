// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.proxy;

/**
 * 设备连接状态回调。
 */
public interface IConnectionListener {
    void onConnected();

    void onLocalConnected();

    void onConnectionFailed();

    void onDisconnected();
}
