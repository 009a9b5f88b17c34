// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.out;

/**
 * 音箱网页的类型。
 */
public enum WebType {
    UNICAST
}
