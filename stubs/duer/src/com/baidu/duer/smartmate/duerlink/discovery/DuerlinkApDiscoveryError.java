// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.duerlink.discovery;

/**
 * 热点发现的错误（本机替身的发现不会失败）。
 */
public enum DuerlinkApDiscoveryError {
}
