/*
 * Builds a header-only frame with command 0x01 and the given sequence number.
 */
package com.brametra.sdk.packet;

public class HeartbeatPacket extends BasicPacket {

    public byte[] buildHeartbeat(int sequence) {
        return build((byte) 0x01, sequence, null);
    }
}
