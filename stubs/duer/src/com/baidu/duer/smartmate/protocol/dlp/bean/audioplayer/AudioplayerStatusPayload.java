// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.protocol.dlp.bean.audioplayer;

/**
 * 播放器状态。
 */
public class AudioplayerStatusPayload {

    public enum PlayerActivity {
        IDLE, PLAYING, PAUSED, STOPPED, FINISHED, BUFFER_UNDERRUN
    }

    private final String token;
    private final PlayerActivity playerActivity;

    public AudioplayerStatusPayload(String token, PlayerActivity playerActivity) {
        this.token = token;
        this.playerActivity = playerActivity;
    }

    public String getToken() {
        return token;
    }

    public PlayerActivity getPlayerActivity() {
        return playerActivity;
    }
}
