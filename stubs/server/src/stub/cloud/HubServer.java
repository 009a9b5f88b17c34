// Stand-in for the cloud server (and hub), not the real service: the hub's LAN ports (UDP 22112 commands, TCP 22333 query).
package stub.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

/**
 * 网关在局域网里的两个口：UDP（0x0A 命令 {"json_data":b64{cmd_type,cmd,addr,dev_id,dest_sid,src_sid,cmd_content,…}}
 * → 0x8A {"json_data":b64{ret,ret_msg,…状态}}；cmd_type sid_valid 只校验 src_sid，无效为 120；0x01 心跳 → 0x81），
 * TCP（0x24 {"cmd_type":"hub","cmd":"get_all"} → 0xA4 {ret,chip_id,product_code}）。端口被占用时该口不开。
 */
class HubServer {
    private final CloudServer cloud;
    private DatagramSocket udp;
    private ServerSocket tcp;

    HubServer(CloudServer cloud, String host, int udpPort, int tcpPort) {
        this.cloud = cloud;
        try {
            udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), udpPort));
            start(this::udpLoop, "hub-udp");
        } catch (IOException e) {
            System.err.println("hub stand-in: UDP " + udpPort + " not opened: " + e.getMessage());
        }
        try {
            tcp = new ServerSocket(tcpPort, 10, InetAddress.getByName(host));
            start(this::tcpLoop, "hub-tcp");
        } catch (IOException e) {
            System.err.println("hub stand-in: TCP " + tcpPort + " not opened: " + e.getMessage());
        }
    }

    private static void start(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    int udpPort() {
        return udp == null ? -1 : udp.getLocalPort();
    }

    int tcpPort() {
        return tcp == null ? -1 : tcp.getLocalPort();
    }

    void close() {
        if (udp != null) udp.close();
        try {
            if (tcp != null) tcp.close();
        } catch (IOException ignored) {
        }
    }

    private void udpLoop() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                Frames.Frame f = Frames.parse(p.getData(), p.getLength());
                if (f == null) continue;
                byte[] reply;
                if (f.cmd == 0x01) {
                    reply = Frames.build(0x81, f.seq, 0, null);
                } else if (f.cmd == 0x0A) {
                    JsonObject outer = JsonParser.parseString(f.payload).getAsJsonObject();
                    JsonObject inner = JsonParser.parseString(Store.unb64(CloudServer.str(outer.get("json_data"))))
                            .getAsJsonObject();
                    Map<String, Object> res = handle(inner);
                    reply = Frames.build(0x8A, f.seq, 0, "{\"json_data\":\"" + Store.b64(CloudServer.GSON.toJson(res)) + "\"}");
                } else {
                    continue;
                }
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                if (udp.isClosed()) return;
            }
        }
    }

    private Map<String, Object> handle(JsonObject inner) {
        synchronized (cloud.store) {
            String mobile = cloud.store.sessions.get(CloudServer.str(inner.get("src_sid")));
            Store.Home h = mobile == null ? null : cloud.store.homeOf(mobile);
            if (h == null) return Store.m("ret", 120, "ret_msg", "session ID 不合法");
            if ("sid_valid".equals(CloudServer.str(inner.get("cmd_type")))) return Store.m("ret", 0, "ret_msg", "");
            Map<String, Object> res = cloud.command(h, inner);
            res.remove("msg");
            res.remove("cmd");
            return res;
        }
    }

    private void tcpLoop() {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                s.setSoTimeout(5000);
                Frames.Frame f = Frames.read(s.getInputStream());
                if (f == null) continue;
                JsonObject q = JsonParser.parseString(f.payload).getAsJsonObject();
                Map<String, Object> res;
                synchronized (cloud.store) {
                    Map<String, Object> hubDev = null;
                    for (Map.Entry<String, Map<String, Object>> e : cloud.store.pendingWise.entrySet())
                        if (hubDev == null) hubDev = Store.m("chip_id", e.getKey(), "product_code", e.getValue().get("product_code"));
                    for (Store.Home h : cloud.store.homes.values())
                        if (hubDev == null && cloud.store.center(h) != null) hubDev = cloud.store.center(h);
                    if (!"get_all".equals(CloudServer.str(q.get("cmd"))) || hubDev == null)
                        res = Store.m("ret", 1, "msg", "不支持的命令");
                    else res = Store.m("ret", 0, "chip_id", hubDev.get("chip_id"), "product_code", hubDev.get("product_code"));
                }
                s.getOutputStream().write(Frames.build(f.cmd | 0x80, f.seq, 0, CloudServer.GSON.toJson(res)));
                s.getOutputStream().flush();
            } catch (IOException | RuntimeException e) {
                if (tcp.isClosed()) return;
            }
        }
    }
}
