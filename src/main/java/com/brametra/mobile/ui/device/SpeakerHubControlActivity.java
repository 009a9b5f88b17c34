/*
 * Drives a Baidu DuerOS speaker through the smartmate SDK: previous/next/play-pause buttons, a
 * volume bar, a rotating cover and a device menu. onContentChanged takes the DuerDevice from
 * DuerDeviceManager, registers three observers and calls confirmReconfigure. That call reconnects
 * if needed and asks for player, render and speaker status. Observer callbacks store the playback
 * token, the track content and the device fields, then call refreshDevice, which rebuilds every
 * view from that state. Button commands send the last token back to the speaker.
 * reconfigureGeneration lets onPause or a newer request stop an earlier polling loop, and
 * onDestroy unregisters the observers.
 */
package com.brametra.mobile.ui.device;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.duer.smartmate.out.DuerDevice;
import com.baidu.duer.smartmate.out.oauth.IResponseCallback;
import com.baidu.duer.smartmate.protocol.dlp.bean.audioplayer.AudioplayerStatusPayload;
import com.baidu.duer.smartmate.protocol.dlp.bean.audioplayer.PlaybackInfoPayload;
import com.baidu.duer.smartmate.protocol.dlp.bean.screen.ButtonClicked;
import com.baidu.duer.smartmate.proxy.bean.RenderPlayListMessage;
import com.baidu.duer.smartmate.proxy.bean.RenderPlayerMessage;
import com.baidu.duer.smartmate.proxy.bean.SpeakerMessage;
import com.baidu.duer.smartmate.proxy.controller.DCSDataObserver;
import com.baidu.duer.smartmate.proxy.controller.DCSRenderPlayerObserver;
import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.duer.DuerDeviceManager;
import com.brametra.mobile.ui.newmain.ReLoginActivity;
import com.brametra.mobile.view.CircleProgressView;
import com.brametra.sdk.callback.StatusCallback;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.ui.ActionSheet;
import org.app.base.log.LogManager;

/**
 * 音响中心控制界面
 */
@SuppressLint("HandlerLeak")
public class SpeakerHubControlActivity extends AbsWiseDevActivity implements View.OnClickListener {
    private ImageView cdImageView, cdBackgroundView;
    private TextView songNameView, singerView;
    private Button playPauseButton;
    private SeekBar volumeSeekBar;
    /**
     * A single animation instance is shared by both disc views; refreshDevice clears it from both
     * before starting it on one of them.
     */
    private Animation rotateAnimation;

    private DuerDevice duerDevice;
    /**
     * token is the last playback token reported by player or render events, and each button
     * command sends it back; coverUrl keeps the last cover address even when content is null.
     */
    private String token, coverUrl;
    /**
     * Stays null until the first render event arrives, so refreshDevice leaves the title, singer
     * and cover empty until then.
     */
    private RenderPlayerMessage.Content content;
    private boolean userSeeking = false;
    /**
     * Volatile because the UI thread increments it while the polling thread reads it; each
     * confirmReconfigure captures the value it produced, and any later increment makes older loops
     * return.
     */
    private volatile int reconfigureGeneration = 0;

    private DCSRenderPlayerObserver renderPlayerObserver = new DCSRenderPlayerObserver() {

        @Override
        public void onDataChanaged(String type, Object s) {
            // The cast assumes this observer only receives audio player status payloads.
            onPlayerStatus(type, (AudioplayerStatusPayload) s);
        }

        public void onPlayerStatus(String type, AudioplayerStatusPayload s) {
            token = s.getToken();
            // PLAYING maps to play; STOPPED, PAUSED and FINISHED map to pause; IDLE and
            // BUFFER_UNDERRUN map to idle; any other activity keeps the previous status, but the
            // views are still redrawn.
            switch (s.getPlayerActivity()) {
                case PLAYING:
                    device.music_status = DeviceInfo.MUSIC_PLAY;
                    break;
                case STOPPED:
                case PAUSED:
                case FINISHED:
                    device.music_status = DeviceInfo.MUSIC_PAUSE;
                    break;
                case IDLE:
                case BUFFER_UNDERRUN:
                    device.music_status = DeviceInfo.MUSIC_IDLE;
                    break;
                default:
                    break;
            }
            refreshDevice();
        }

        @Override
        public void onRenderPlayInfoDataChanged(String type, RenderPlayerMessage renderPlayerMessage) {
            token = renderPlayerMessage.getToken();
            content = renderPlayerMessage.getContent();
            refreshDevice();
        }

        @Override
        public void onPlaybackInfoDataChanged(String type, PlaybackInfoPayload playbackInfoPayload) {
            // Only these two event types change the status; any other type is ignored without a
            // redraw.
            if ("PlaybackStopped".equals(type)) {
                device.music_status = DeviceInfo.MUSIC_PAUSE;
                refreshDevice();
            } else if ("PlaybackStarted".equals(type)) {
                device.music_status = DeviceInfo.MUSIC_PLAY;
                refreshDevice();
            }
        }
    };

    private DCSDataObserver<RenderPlayListMessage> playListObserver = new DCSDataObserver<RenderPlayListMessage>() {
        @Override
        public void onDataChanaged(String type, RenderPlayListMessage s) {
            onPlayListChanged(type, s);
        }

        public void onPlayListChanged(String type, RenderPlayListMessage renderPlayListMessage) {

        }
    };

    private DCSDataObserver<SpeakerMessage> speakerObserver = new DCSDataObserver<SpeakerMessage>() {
        @Override
        public void onDataChanaged(String type, SpeakerMessage s) {
            onSpeakerChanged(type, s);
        }

        public void onSpeakerChanged(String type, SpeakerMessage speakerMessage) {
            // Volume is treated as a 0 to 100 scale to match the seek bar maximum set in
            // onContentChanged; a programmatic setProgress reports fromUser false, which also
            // clears userSeeking.
            device.max_volumn = 100;
            device.curr_volumn = speakerMessage.getVolume();
            volumeSeekBar.setProgress(device.curr_volumn);
        }
    };

    private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Records whether the latest change came from touch, so only a user drag sends a
            // volume; for example, dragging to 40 and releasing calls setVolume(40), while a
            // speaker-reported volume never echoes back.
            userSeeking = b;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (userSeeking) {
                userSeeking = false;
                // The guard checks device, not duerDevice.
                if (device == null) {
                    ToastUtil2.show("没有可用音箱");
                    return;
                }
                int volume = seekBar.getProgress();
                duerDevice.getControllerManager().setVolume(volume);
            }
        }
    };

    private CircleProgressView.ProgressChangeListener progressChangeListener = new CircleProgressView.ProgressChangeListener() {
        @Override
        public void onProgressChanged(float cur, float total) {
            if (device == null) {
                ToastUtil2.show("没有可用音箱");
                return;
            }
            // Only computes and logs a percentage, for example cur 30 of total 120 gives 25; the
            // view using this listener is hidden in onContentChanged.
            int p = (int) (100 * cur / total);
            LogManager.debug("SpeakerControlActivity", p + "");
        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.activity_speaker_control;
    }

    @Override
    public void onContentChanged() {
        // The speaker is looked up before super.onContentChanged, so a missing speaker finishes
        // the screen before any view or observer is set up; onDestroy relies on duerDevice staying
        // null in that case.
        duerDevice = DuerDeviceManager.getInstance().getDevice();
        if (duerDevice == null) {
            ToastUtil2.show("没有获取到当前音箱设备");
            finish();
            return;
        }
        super.onContentChanged();
        // One full turn every 8 seconds around the view's centre, at constant speed, repeating
        // until cleared.
        rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(8000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatMode(RotateAnimation.RESTART);// 设置循环模式
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        cdImageView = (ImageView) findViewById(R.id.iv_cd);
        cdImageView.setOnClickListener(this);
        cdBackgroundView = (ImageView) findViewById(R.id.iv_cd_bg);
        songNameView = (TextView) findViewById(R.id.tv_song_name);
        singerView = (TextView) findViewById(R.id.tv_singer);
        findViewById(R.id.btn_prev_song).setOnClickListener(this);
        findViewById(R.id.btn_next_song).setOnClickListener(this);
        // 隐藏打开应用
        findViewById(R.id.btn_jump_app).setVisibility(View.GONE);
        findViewById(R.id.btn_jump_xmly).setVisibility(View.GONE);
        playPauseButton = (Button) findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(this);
        Button loveButton = (Button) findViewById(R.id.btn_love_music);
        loveButton.setOnClickListener(this);
        loveButton.setVisibility(View.GONE);
        volumeSeekBar = (SeekBar) findViewById(R.id.seekbar_volume_adjust);
        // The maximum is fixed at 100 so seek bar positions map one to one onto the volume passed
        // to setVolume.
        device.max_volumn = 100;
        volumeSeekBar.setMax(device.max_volumn);
        volumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);
        CircleProgressView playProgressView = (CircleProgressView) findViewById(R.id.cp_song_progress);
        playProgressView.setProgressChangeListener(progressChangeListener);
        playProgressView.setVisibility(View.GONE);
        // The observers are registered before confirmReconfigure so the status replies it triggers
        // are delivered here.
        duerDevice.getControllerManager().registerAudioPlayerObserver(renderPlayerObserver);
        duerDevice.getControllerManager().registerPlayListObserver(playListObserver);
        duerDevice.getControllerManager().registerSpeakerObserver(speakerObserver);
        confirmReconfigure();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When both this call and the one in onContentChanged run, the later one bumps the
        // generation and stops the earlier loop if it is still polling.
        confirmReconfigure();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Bumping the generation makes a polling loop return at its next check instead of
        // requesting status while the screen is paused.
        reconfigureGeneration++;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (duerDevice == null) {
            return;
        }
        duerDevice.getControllerManager().unregisterAudioPlayerObserver(renderPlayerObserver);
        duerDevice.getControllerManager().unregisterPlayListObserver(playListObserver);
        duerDevice.getControllerManager().unregisterSpeakerObserver(speakerObserver);
    }

    @Override
    public void refreshDevice() {
        // A status reply is what ends the progress shown by confirmReconfigure and by the button
        // commands, since all three observers end here.
        hideProgress();
        // Every refresh starts from a blank state (no animation, no text) and then reapplies it,
        // so a stopped or idle player leaves nothing spinning.
        cdImageView.clearAnimation();
        cdBackgroundView.clearAnimation();
        songNameView.setText(null);
        singerView.setText(null);
        volumeSeekBar.setProgress(device.curr_volumn);
        if (device.music_status == DeviceInfo.MUSIC_IDLE) {
            playPauseButton.setBackgroundResource(R.drawable.icon_speaker_play);
        } else if (device.music_status == DeviceInfo.MUSIC_PAUSE) {
            playPauseButton.setBackgroundResource(R.drawable.icon_speaker_play);
        } else if (device.music_status == DeviceInfo.MUSIC_PLAY) {
            playPauseButton.setBackgroundResource(R.drawable.icon_speaker_pause);
            // In the play state the cover is re-read first to choose what spins: a non-empty art
            // source spins the cover, and a missing art or empty source spins the background disc.
            if (content != null) {
                coverUrl = content.getArt() == null ? "" : content.getArt().getSrc();
            }
            // 有封面时旋转封面，否则旋转背景圆盘
            if (!TextUtils.isEmpty(coverUrl)) {
                cdImageView.startAnimation(rotateAnimation);
            } else {
                cdBackgroundView.startAnimation(rotateAnimation);
            }
        }
        // Outside the play state coverUrl is updated only here; without content, the previous
        // cover address and image stay in place.
        if (content != null) {
            coverUrl = content.getArt() == null ? "" : content.getArt().getSrc();
            songNameView.setText(content.getTitle());
            singerView.setText(content.getTitleSubtext1());
            if (!TextUtils.isEmpty(coverUrl)) {
                ImageLoader.loadImage(cdImageView, coverUrl);
            } else {
                // 没有封面时清除之前的图片
                cdImageView.setImageResource(R.drawable.transparent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_prev_song: // 上一首
                playPrevious();
                break;
            case R.id.btn_play_pause: // 播放暂停
                togglePlayPause();
                break;
            case R.id.btn_next_song: // 下一首
                playNext();
                break;
            default:
                break;
        }
    }

    @Override
    protected void showMenu() {
        // The items map to indices 0 to 3 in the click switch below; only the last item,
        // unbinding, gets the semi-transparent red colour.
        int themeColor = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
        new ActionSheet(SpeakerHubControlActivity.this,
                new String[]{"详细信息", "修改名称", "修改位置", "解除绑定"},
                new int[]{themeColor, themeColor, themeColor, Color.parseColor("#88ff0000")}, themeColor,
                new ActionSheet.OnItemClickListener() {

                    @Override
                    public void onItemClick(int which) {
                        switch (which) {
                            case 0: // 详细信息
                                openDetail();
                                break;
                            case 1:
                                renameDevice();
                                break;
                            case 2:
                                editLocation();
                                break;
                            case 3:
                                confirmUnbind();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    /**
     * reconnect the speaker if needed, then request its player and volume status
     */
    private void confirmReconfigure() {
        // The progress shown here is hidden by refreshDevice when the first observer reply
        // arrives.
        showProgress();
        // The pre-increment makes this request the newest one, and the captured value identifies
        // it inside the loop.
        final int generation = ++reconfigureGeneration;
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread because it blocks: it polls isConnected every 500 ms
                // until it returns true, the screen pauses or a newer request starts, or it is
                // interrupted.
                boolean connected = duerDevice.isConnected();
                // Reconnection is requested once; the loop below only polls for its result.
                if (!connected)
                    DuerDeviceManager.getInstance().reconnectDevice();
                while (!connected) {
                    // The check runs before each poll, so a pause or newer request stops the loop
                    // within about one 500 ms sleep.
                    if (generation != reconfigureGeneration) {
                        return;
                    }
                    connected = duerDevice.isConnected();
                    try {
                        // The sleep follows the poll, so even after isConnected turns true, one
                        // more 500 ms pause passes before the status requests go out.
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt flag and gives up without sending any status
                        // request.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // These three requests are answered through the registered observers rather than
                // by return values.
                duerDevice.getControllerManager().getAudioPlayerStatus();
                duerDevice.getControllerManager().getRenderPlayerInfoStatus();
                duerDevice.getControllerManager().getSpeakerStatus();
            }
        });
    }

    private void playPrevious() {
        if (checkControllable()) {
            showProgress();
            // The stored token may still be null if no player or render event has arrived yet.
            duerDevice.getControllerManager().btnClickedCommand(ButtonClicked.PREVIOUS, token);
        }
    }

    private void playNext() {
        if (checkControllable()) {
            showProgress();
            duerDevice.getControllerManager().btnClickedCommand(ButtonClicked.NEXT, token);
        }
    }

    private void togglePlayPause() {
        if (checkControllable()) {
            showProgress();
            duerDevice.getControllerManager().btnClickedCommand(ButtonClicked.PLAY_PAUSE, token);
        }
    }

    /**
     * The checks run in a fixed order: user logged in, hub online (which also asks the main screen
     * to refresh), then speaker online; the first failure shows its message and returns false.
     */
    private boolean checkControllable() {
        if (!UserManager.isOnline()) {
            ToastUtil2.show("用户没有登录");
        } else if (!WiseDeviceManager.isCenterOnline()) {
            WiseDeviceManager.refreshMainActivity();
            ToastUtil2.show("主机不在线");
        } else if (!device.b_online) {
            ToastUtil2.show("音响不在线");
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void unbindDevice() {
        // A fresh lookup from the manager shadows the field, and revoking authorization is
        // fire-and-forget, because both callbacks are empty and the unbind below runs whether it
        // succeeds or not.
        DuerDevice duerDevice = DuerDeviceManager.getInstance().getDevice();
        if (duerDevice != null)
            duerDevice.unoauth(new IResponseCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(long l, String s) {

                }
            });
        // The unbind is done through loginUser with the speaker's chip id and product code; its
        // callbacks report failure with the server code and message, or finish the unbind.
        WiseDeviceManager.loginUser(device.chip_id_str, String.valueOf(device.product_code), new StatusCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onFailure(final int code, final String message) {
                // The callbacks may arrive off the UI thread, so the view and toast work is posted
                // with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        ToastUtil2.show("删除设备失败 code[" + code + "]，" + message);
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // On success the re-login screen is opened with the current user's stored
                        // mobile number and password so home data can reload, and this screen
                        // closes.
                        ReLoginActivity.start(context, "解除绑定成功", "正在更新家庭信息，请稍后...",
                                UserManager.getUserInfo().mobile, UserManager.getUserInfo().password);
                        finish();
                    }
                });
            }
        });

    }

}
