// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.out.oauth;

/**
 * 百度帐号登录结果。
 */
public interface ILoginCallback {
    void onError(int errorCode, String errorMsg);

    void onCancel();

    void onCompleted();
}
