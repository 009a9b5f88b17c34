// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.proxy.bean;

/**
 * 播放列表消息。
 */
public class RenderPlayListMessage {
}
