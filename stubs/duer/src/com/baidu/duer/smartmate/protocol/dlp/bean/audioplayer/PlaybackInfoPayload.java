// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.protocol.dlp.bean.audioplayer;

/**
 * 播放事件（PlaybackStarted、PlaybackStopped 等，事件名在回调的 type 里）。
 */
public class PlaybackInfoPayload {
}
