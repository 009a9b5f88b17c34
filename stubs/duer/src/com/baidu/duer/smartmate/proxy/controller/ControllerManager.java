// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.proxy.controller;

import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.smartmate.out.DuerSDK;
import com.baidu.duer.smartmate.protocol.dlp.bean.audioplayer.AudioplayerStatusPayload;
import com.baidu.duer.smartmate.protocol.dlp.bean.audioplayer.AudioplayerStatusPayload.PlayerActivity;
import com.baidu.duer.smartmate.protocol.dlp.bean.audioplayer.PlaybackInfoPayload;
import com.baidu.duer.smartmate.protocol.dlp.bean.screen.ButtonClicked;
import com.baidu.duer.smartmate.proxy.bean.AuthenticationMessage;
import com.baidu.duer.smartmate.proxy.bean.RenderPlayListMessage;
import com.baidu.duer.smartmate.proxy.bean.RenderPlayerMessage;
import com.baidu.duer.smartmate.proxy.bean.SpeakerMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一台音箱的控制：授权配对、播放器和音量。替身音箱自己保存播放状态，变化通过观察者在主线程送达。
 */
public class ControllerManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** 替身音箱的曲目：标题、副标题 */
    private static final String[][] TRACKS = {
            {"本地曲目一", "本机音箱"}, {"本地曲目二", "本机音箱"}, {"本地曲目三", "本机音箱"}};

    private final List<AuthenticationObserver> authObservers = new CopyOnWriteArrayList<AuthenticationObserver>();
    private final List<DCSRenderPlayerObserver> playerObservers = new CopyOnWriteArrayList<DCSRenderPlayerObserver>();
    private final List<DCSDataObserver<RenderPlayListMessage>> playListObservers =
            new CopyOnWriteArrayList<DCSDataObserver<RenderPlayListMessage>>();
    private final List<DCSDataObserver<SpeakerMessage>> speakerObservers =
            new CopyOnWriteArrayList<DCSDataObserver<SpeakerMessage>>();

    private int volume = 50;
    private int track = 0;
    private PlayerActivity playerActivity = PlayerActivity.IDLE;
    private boolean verifySucc;

    public void registerAuthenticationObserver(AuthenticationObserver observer) {
        authObservers.add(observer);
    }

    public void unregisterAuthenticationObserver(AuthenticationObserver observer) {
        authObservers.remove(observer);
    }

    /** 给设备端 passport 授权：已登录百度帐号时 status 为 0，否则为 1 */
    public void passportPair() {
        // Nothing is sent to the speaker: the status depends only on the local login state.
        final AuthenticationMessage msg = new AuthenticationMessage(DuerSDK.isLogin() ? 0 : 1);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                for (AuthenticationObserver o : authObservers) {
                    o.onDataChanaged("PassportPairReturn", msg);
                }
            }
        });
    }

    public void setVerifySucc(boolean verifySucc) {
        this.verifySucc = verifySucc;
    }

    public void registerAudioPlayerObserver(DCSRenderPlayerObserver observer) {
        playerObservers.add(observer);
    }

    public void unregisterAudioPlayerObserver(DCSRenderPlayerObserver observer) {
        playerObservers.remove(observer);
    }

    public void registerPlayListObserver(DCSDataObserver<RenderPlayListMessage> observer) {
        playListObservers.add(observer);
    }

    public void unregisterPlayListObserver(DCSDataObserver<RenderPlayListMessage> observer) {
        playListObservers.remove(observer);
    }

    public void registerSpeakerObserver(DCSDataObserver<SpeakerMessage> observer) {
        speakerObservers.add(observer);
    }

    public void unregisterSpeakerObserver(DCSDataObserver<SpeakerMessage> observer) {
        speakerObservers.remove(observer);
    }

    public synchronized void setVolume(int volume) {
        this.volume = volume;
        postSpeaker("VolumeChanged", volume);
    }

    public synchronized void getSpeakerStatus() {
        postSpeaker("VolumeState", volume);
    }

    public synchronized void getAudioPlayerStatus() {
        postStatus(token(), playerActivity);
    }

    public synchronized void getRenderPlayerInfoStatus() {
        postRenderInfo(track);
    }

    /** 上一首、下一首从头播放；播放/暂停在两者间切换 */
    public synchronized void btnClickedCommand(ButtonClicked button, String token) {
        // The token argument is ignored and no command reaches a speaker, whereas the SDK sends
        // the press to the speaker; here the change is kept only in this object's fields and
        // echoed to the observers.
        switch (button) {
            case PREVIOUS:
                track = (track + TRACKS.length - 1) % TRACKS.length;
                playerActivity = PlayerActivity.PLAYING;
                postRenderInfo(track);
                break;
            case NEXT:
                track = (track + 1) % TRACKS.length;
                playerActivity = PlayerActivity.PLAYING;
                postRenderInfo(track);
                break;
            case PLAY_PAUSE:
                playerActivity = playerActivity == PlayerActivity.PLAYING
                        ? PlayerActivity.PAUSED : PlayerActivity.PLAYING;
                break;
        }
        postStatus(token(), playerActivity);
        final String event = playerActivity == PlayerActivity.PLAYING ? "PlaybackStarted" : "PlaybackPaused";
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                for (DCSRenderPlayerObserver o : playerObservers) {
                    o.onPlaybackInfoDataChanged(event, new PlaybackInfoPayload());
                }
            }
        });
    }

    private String token() {
        return "local_track_" + track;
    }

    private void postStatus(String token, PlayerActivity activity) {
        final AudioplayerStatusPayload payload = new AudioplayerStatusPayload(token, activity);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                for (DCSRenderPlayerObserver o : playerObservers) {
                    o.onDataChanaged("PlaybackState", payload);
                }
            }
        });
    }

    private void postRenderInfo(int index) {
        // Art is always null, so observers never get a cover here.
        final RenderPlayerMessage msg = new RenderPlayerMessage("local_track_" + index,
                new RenderPlayerMessage.Content(TRACKS[index][0], TRACKS[index][1], null));
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                for (DCSRenderPlayerObserver o : playerObservers) {
                    o.onRenderPlayInfoDataChanged("RenderPlayerInfo", msg);
                }
            }
        });
    }

    private void postSpeaker(final String type, int volume) {
        final SpeakerMessage msg = new SpeakerMessage(volume);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                for (DCSDataObserver<SpeakerMessage> o : speakerObservers) {
                    o.onDataChanaged(type, msg);
                }
            }
        });
    }
}
