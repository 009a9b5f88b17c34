/*
 * Checks UserHubBiz.queryChipIdFromHub against a one-shot TCP listener on loopback port 22333.
 * When the listener replies with a JSON body framed by WirelessSendJsonPacket, the query returns
 * chip_id and product_code in that order; when it closes without a reply, the query returns null.
 * Each test binds its own ServerSocket and tearDown closes it, so the fixed port is free again for
 * the next test.
 */
package com.brametra.mobile.ui.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.brametra.mobile.AppRuntime;
import com.brametra.sdk.packet.WirelessSendJsonPacket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** 主机 TCP 22333 查询芯片id：有应答时取 chip_id/product_code，对端关闭时结束并返回 null。 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRuntime.class)
public class UserHubBizTest {

    private ServerSocket server;

    @After
    public void tearDown() throws Exception {
        // The null check covers a test that failed before serveOnce bound the socket.
        if (server != null) {
            server.close();
        }
    }

    /** 在 22333 上接一次连接，读请求后回 reply（null 则不回），然后关闭。 */
    private void serveOnce(final String reply) throws Exception {
        // Backlog 1 and bound to loopback only; binding throws if the port is still in use.
        server = new ServerSocket(22333, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Accepts one connection and reads one request of up to 1024 bytes without parsing
                // it before answering; closing the socket through try-with-resources is what ends
                // the query in the no-reply test.
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    in.read(new byte[1024]);
                    if (reply != null) {
                        OutputStream out = s.getOutputStream();
                        out.write(new WirelessSendJsonPacket().buildWirelessSend(1, reply));
                        out.flush();
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * The timeout turns a query that never returns into a failure instead of a hung build.
     */
    @Test(timeout = 10000)
    public void hubReplyGivesChipIdAndProductCode() throws Exception {
        serveOnce("{\"ret\":0,\"chip_id\":\"CHIP01\",\"product_code\":\"63060\"}");
        assertArrayEquals(new String[] {"CHIP01", "63060"}, UserHubBiz.queryChipIdFromHub("127.0.0.1"));
    }

    @Test(timeout = 10000)
    public void hubClosingWithoutReplyEndsTheQuery() throws Exception {
        serveOnce(null);
        assertNull(UserHubBiz.queryChipIdFromHub("127.0.0.1"));
    }
}
