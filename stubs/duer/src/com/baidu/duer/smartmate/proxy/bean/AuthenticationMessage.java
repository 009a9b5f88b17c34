// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.proxy.bean;

/**
 * 设备端 passport 授权结果，status 为 0 表示成功。
 */
public class AuthenticationMessage {
    private final int status;

    public AuthenticationMessage(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
