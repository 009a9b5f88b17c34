/*
 * Holds one speaker timer entry (time, date, content and a type code) and exposes the fields only
 * through getters.
 */
package com.brametra.mobile.device.vospeaker;

/**
 * 音箱定时提醒.
 */
public class VoSpeakerTimer {
    /** 时间 */
    private String time;
    /** 日期 */
    private String date;
    /** 提醒内容或控制指令 */
    private String content;
    /** 1: 提醒, 2: 发送控制指令 */
    private int type;

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }
}
