// Stand-in for the cloud server (and hub), not the real service: the login/push connection (ServerConfig.connHost:connPort).
package stub.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 长连接：0x02 登录 {mobile,password,app_id,channel_id,channel_type} → 0x82（索引字节=0 成功，否则 1；数据为登录应答 JSON，
 * 含 ret、session_id、用户与家庭字段）；0x01 心跳 → 0x81；0x03 注销 → 0x83 后断开；
 * 服务器推送 0x09，数据为 {"cmd_type":频道,"cmd",…,"cmd_content":{…}}，客户端可回 0x89。
 */
class PushServer {
    private final CloudServer cloud;
    private final ServerSocket server;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private int pushSeq = 1;

    static class Conn {
        Socket socket;
        OutputStream out;
        volatile String mobile;

        synchronized void write(byte[] data) {
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    PushServer(CloudServer cloud, String host, int port) throws IOException {
        this.cloud = cloud;
        server = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread t = new Thread(this::acceptLoop, "cloud-conn");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : conns) {
            try {
                c.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Conn c = new Conn();
                c.socket = s;
                c.out = s.getOutputStream();
                conns.add(c);
                Thread t = new Thread(() -> serve(c), "cloud-conn-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Conn c) {
        try {
            Frames.Frame f;
            while ((f = Frames.read(c.socket.getInputStream())) != null) {
                switch (f.cmd) {
                    case 0x01:
                        c.write(Frames.build(0x81, f.seq, 0, null));
                        break;
                    case 0x02: {
                        JsonObject o = f.payload.trim().startsWith("{") ? JsonParser.parseString(f.payload).getAsJsonObject()
                                : new JsonObject();
                        Map<String, Object> res = cloud.login(CloudServer.str(o.get("mobile")),
                                CloudServer.str(o.get("password")), CloudServer.str(o.get("app_id")));
                        int ret = CloudServer.toInt(res.get("ret"));
                        if (ret == 0) c.mobile = CloudServer.str(o.get("mobile"));
                        c.write(Frames.build(0x82, f.seq, ret == 0 ? 0 : 1, CloudServer.GSON.toJson(res)));
                        break;
                    }
                    case 0x03:
                        c.write(Frames.build(0x83, f.seq, 0, null));
                        c.socket.close();
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            conns.remove(c);
            try {
                c.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** 推送给登录帐号在 mobiles 中的所有连接 */
    void send(Collection<String> mobiles, String json) {
        int seq;
        synchronized (this) {
            seq = pushSeq++;
        }
        byte[] data = Frames.build(0x09, seq, 0, json);
        for (Conn c : conns) if (c.mobile != null && mobiles.contains(c.mobile)) c.write(data);
    }
}
