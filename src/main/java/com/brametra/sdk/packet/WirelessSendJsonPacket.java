/*
 * Builds command 0x24 frames that carry jsonString as their UTF-8 payload; toString prints the
 * header values but not the content. cmdName has no entry for 0x24, so parse names this command
 * "unknown".
 */
package com.brametra.sdk.packet;

import com.brametra.sdk.devicecatalog.AddressFormatter;

public class WirelessSendJsonPacket extends BasicPacket {

    public byte[] buildWirelessSend(int seq, String jsonString) {
        return build((byte) 0x24, seq, jsonString);
    }

    @Override
    public String toString() {
        String ret = "WirelessSendJsonPacket ( ";
        ret += "|ver : " + version + " |seq : " + seq + " |cmd : "
                + AddressFormatter.format(cmd) + " |ret : " + this.ret + " |len : "
                + length + " )" + " \n ";

        return ret;
    }
}
