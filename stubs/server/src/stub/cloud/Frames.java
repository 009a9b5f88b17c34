// Stand-in for the cloud server (and hub), not the real service: the 10-byte packet framing of com/brametra/sdk/packet.
package stub.cloud;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** |0 0xFA|1 版本 1|2 命令|3..6 序号(大端)|7..8 数据长度(大端)|9 返回值/索引| 数据(UTF-8) */
final class Frames {
    static final class Frame {
        int cmd, seq, ret;
        String payload = "";
    }

    private Frames() {
    }

    static byte[] build(int cmd, int seq, int ret, String payload) {
        byte[] body = payload == null ? new byte[0] : payload.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[10 + body.length];
        out[0] = (byte) 0xFA;
        out[1] = 1;
        out[2] = (byte) cmd;
        out[3] = (byte) (seq >> 24);
        out[4] = (byte) (seq >> 16);
        out[5] = (byte) (seq >> 8);
        out[6] = (byte) seq;
        out[7] = (byte) (body.length >> 8);
        out[8] = (byte) body.length;
        out[9] = (byte) ret;
        System.arraycopy(body, 0, out, 10, body.length);
        return out;
    }

    static Frame parse(byte[] data, int length) {
        if (length < 10 || data[0] != (byte) 0xFA) return null;
        Frame f = new Frame();
        f.cmd = data[2] & 0xFF;
        f.seq = (data[3] & 0xFF) << 24 | (data[4] & 0xFF) << 16 | (data[5] & 0xFF) << 8 | (data[6] & 0xFF);
        int len = (data[7] & 0xFF) << 8 | (data[8] & 0xFF);
        f.ret = data[9];
        if (len > length - 10) return null;
        f.payload = new String(data, 10, len, StandardCharsets.UTF_8);
        return f;
    }

    /** 从流中读一帧；流结束时返回 null */
    static Frame read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] head = new byte[10];
        try {
            din.readFully(head);
        } catch (java.io.EOFException e) {
            return null;
        }
        int len = (head[7] & 0xFF) << 8 | (head[8] & 0xFF);
        byte[] all = new byte[10 + len];
        System.arraycopy(head, 0, all, 0, 10);
        din.readFully(all, 10, len);
        return parse(all, all.length);
    }
}
