// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.protocol.dlp.bean.autentication;

/**
 * 设备码配对结果。
 */
public class DeviceCodePairReturnPayload {
}
