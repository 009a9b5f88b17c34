/*
 * Serializable record that links a user_id to one channel of one device; toString prints all three
 * fields inside a UserControlDev [...] label.
 */
package com.brametra.mobile.d.model;

import java.io.Serializable;

public class DeviceBind implements Serializable {
    private static final long serialVersionUID = -4624938224548201675L;

    /** 用户标识 */
    public String user_id = "";
    /** 设备编号 */
    public int dev_id;
    /** 设备通道 */
    public int dev_channel;

    @Override
    public String toString() {
        String ret = "UserControlDev [";
        ret += "user_id=" + user_id + ", dev_id=" + dev_id + ", dev_channel=" + dev_channel;
        ret += "]";
        return ret;
    }
}
