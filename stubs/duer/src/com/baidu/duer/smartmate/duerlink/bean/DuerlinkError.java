// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.duerlink.bean;

/**
 * 配网、连接和授权的错误。ordinal() 用作错误码。
 */
public enum DuerlinkError {
    OAUTH_FAIL,
    DLP_CONNECT_FAIL,
    DLP_PASSPORT_PAIR_TIMEOUT,
    DLP_PASSPORT_PAIR_FAIL
}
