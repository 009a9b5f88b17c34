// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.proxy.bean;

/**
 * 音量状态，范围 0-100。
 */
public class SpeakerMessage {
    private final int volume;

    public SpeakerMessage(int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }
}
