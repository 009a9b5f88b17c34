// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.proxy.controller;

import com.baidu.duer.smartmate.protocol.dlp.bean.audioplayer.PlaybackInfoPayload;
import com.baidu.duer.smartmate.proxy.bean.RenderPlayerMessage;

/**
 * 播放器观察者：onDataChanaged 收到的是 AudioplayerStatusPayload。
 */
public interface DCSRenderPlayerObserver {
    void onDataChanaged(String type, Object data);

    void onRenderPlayInfoDataChanged(String type, RenderPlayerMessage message);

    void onPlaybackInfoDataChanged(String type, PlaybackInfoPayload payload);
}
