// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.out.oauth;

/**
 * 设备授权结果，onFinished 的参数是授权结束时的地址。
 */
public interface IOauthCallback {
    void onFinished(String url);

    void onError(int errorCode, String errorMsg);
}
