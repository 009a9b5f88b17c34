/*
 * Enumerates the authorization modes: authorization code, device code and privilege OAuth.
 */
package com.brametra.mobile.ui.duer;

import com.baidu.duer.smartmate.base.NotProguard;

@NotProguard
public enum DuerOauthType {
    /** 通过授权码进行授权 */
    AUTHORIZATION_CODE,
    /** 通过设备码进行授权 */
    DEVICE_CODE,
    PRIVILEGE_OAUTH
}
