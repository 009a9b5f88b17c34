/*
 * Round-trips BasicPacket frames: building and then parsing must restore the command, its name,
 * sequence, content, body length and response flag. An empty payload leaves just the 10-byte
 * header starting with 0xFA, and changing byte 0 or byte 1 makes parse return false.
 */
package com.brametra.sdk.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hub packet framing: what the UDP client builds must parse back, and foreign data is refused. */
public class BasicPacketTest {

    @Test
    public void builtPacketParsesBack() {
        // Sequence 258 needs both bytes of a 16-bit field, and the content has a non-ASCII
        // character, so length equal to raw.length - 10 shows it counts encoded bytes, not
        // characters.
        byte[] raw = new BasicPacket().build((byte) 0x8a, 258, "{\"ret\":0,\"名\":1}");

        BasicPacket p = new BasicPacket();
        assertTrue(p.parse(raw));
        assertEquals((byte) 0x8a, p.cmd);
        assertEquals("mobile_cmd_resp", p.cmdName);
        assertEquals(258, p.seq);
        assertEquals("{\"ret\":0,\"名\":1}", p.content);
        assertEquals(raw.length - 10, p.length);
        assertTrue(p.isResponse());
    }

    @Test
    public void packetWithoutPayloadKeepsHeader() {
        // buildWithIndex also sets ret, here 3, and a null content leaves no body.
        byte[] raw = new BasicPacket().buildWithIndex((byte) 0x01, 5, 3, null);
        assertEquals(10, raw.length);
        assertEquals((byte) 0xFA, raw[0]);

        BasicPacket p = new BasicPacket();
        assertTrue(p.parse(raw));
        assertEquals(5, p.seq);
        assertEquals(3, p.ret);
    }

    @Test
    public void wrongMarkerOrVersionIsRejected() {
        byte[] raw = new BasicPacket().build((byte) 0x01, 1, "x");
        byte[] badVersion = raw.clone();
        // Each bad byte goes into its own copy, so each rejection has a single cause.
        badVersion[1] = 2;
        assertFalse(new BasicPacket().parse(badVersion));

        byte[] badMarker = raw.clone();
        badMarker[0] = 0x00;
        assertFalse(new BasicPacket().parse(badMarker));
    }
}
