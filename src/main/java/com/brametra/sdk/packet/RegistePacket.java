/*
 * Extends the base frame with four registration strings that only toString reads; nothing here
 * fills them. buildMobileCmd sends its sessionId argument as the UTF-8 payload of a command 0x0a
 * frame, and that argument does not set the sessionId field.
 */
package com.brametra.sdk.packet;

import com.brametra.sdk.devicecatalog.AddressFormatter;

public class RegistePacket extends BasicPacket {
    public String channelId = "";
    public String channelType = "";
    public String appId = "";
    public String sessionId = "";

    public byte[] buildMobileCmd(String sessionId, int seq) {
        return build((byte) 0x0a, seq, sessionId);
    }

    @Override
    public String toString() {
        String ret = "RegistePacket ( ";
        ret += "|ver : " + version + " |seq : " + seq + " |cmd : "
                + AddressFormatter.format(cmd) + " |ret : " + this.ret + " |len : "
                + length + " |data: " + content;
        ret += "\n |===========  |channel_id : " + channelId + " |channel_type : "
                + channelType + " |app_id : " + appId + " |session_id : "
                + sessionId + " )";


        return ret;
    }
}
