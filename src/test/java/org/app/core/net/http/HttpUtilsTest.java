/*
 * Exercises HttpUtils.getBizRet and postBizRet against a local JDK HttpServer with three paths.
 * ok.php records the raw query and body and answers ret 0 with a name. fail.php answers ret 5201
 * with a message, and missing.php answers 404. The tests check that the reply becomes the data,
 * that a posted JSON object arrives as the body, that ret and msg become code and message, that an
 * HTTP status becomes the code, and that a closed port gives a retryable result.
 */
package org.app.core.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brametra.sdk.api.ApiResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** HttpUtils/HttpClient against a local HTTP server: the cloud API path every screen rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtilsTest {

    private HttpServer server;
    private String base;
    /**
     * These are volatile because the server's handler thread writes them and the test thread reads
     * them after the call returns.
     */
    private volatile String lastBody;
    private volatile String lastQuery;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok.php", ex -> {
            lastQuery = ex.getRequestURI().getRawQuery();
            lastBody = read(ex.getRequestBody());
            reply(ex, 200, "{\"ret\":0,\"name\":\"客厅\"}");
        });
        server.createContext("/fail.php", ex -> reply(ex, 200, "{\"ret\":5201,\"msg\":\"设备不存在\"}"));
        server.createContext("/missing.php", ex -> reply(ex, 404, "not here"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getBizRetReturnsWholeReplyAsData() throws Exception {
        ApiResult r = HttpUtils.getBizRet(base + "/ok.php?eventID=qry.home&MOBILE=13800000000");
        assertEquals(0, r.code);
        assertEquals("客厅", ((JSONObject) r.data).getString("name"));
        // The query must arrive raw and in the order given, with nothing added or re-encoded.
        assertEquals("eventID=qry.home&MOBILE=13800000000", lastQuery);
    }

    @Test
    public void postBizRetSendsRawJsonBody() throws Exception {
        JSONObject body = new JSONObject().put("dev_name", "台灯").put("dev_id", 7);
        ApiResult r = HttpUtils.postBizRet(base + "/ok.php?eventID=modify.dev", body);
        assertEquals(0, r.code);
        JSONObject sent = new JSONObject(lastBody);
        assertEquals("台灯", sent.getString("dev_name"));
        assertEquals(7, sent.getInt("dev_id"));
    }

    @Test
    public void serverErrorCodeAndMessageArePassedOn() {
        ApiResult r = HttpUtils.getBizRet(base + "/fail.php");
        assertEquals(5201, r.code);
        assertEquals("设备不存在", r.message);
    }

    @Test
    public void httpStatusBecomesCode() {
        assertEquals(404, HttpUtils.getBizRet(base + "/missing.php").code);
    }

    @Test
    public void unreachableServerIsRetryable() throws Exception {
        int port;
        // Binding to port 0 and then closing the socket leaves a port that has no listener, so the
        // connection fails.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        ApiResult r = HttpUtils.getBizRet("http://127.0.0.1:" + port + "/ok.php", 2000);
        assertTrue("code " + r.code, r.isRetryable());
    }

    /**
     * The length is taken from the UTF-8 bytes, not the characters: 客厅 is 2 chars but 6 bytes, so
     * a char count would cut the body short.
     */
    private static void reply(HttpExchange ex, int status, String text) throws java.io.IOException {
        byte[] data = text.getBytes("UTF-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /**
     * Collects the whole body in 1024-byte chunks and decodes it as UTF-8 only once, so a
     * multi-byte character split across two chunks still decodes correctly.
     */
    private static String read(InputStream is) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toString("UTF-8");
    }
}
