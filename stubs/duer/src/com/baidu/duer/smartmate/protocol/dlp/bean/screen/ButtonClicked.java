// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.protocol.dlp.bean.screen;

/**
 * 播放控制按钮。
 */
public enum ButtonClicked {
    PREVIOUS, NEXT, PLAY_PAUSE
}
