/*
 * Runs HomeApi and HealthBiz calls against an in-process HttpServer that answers each request by
 * its path from the replies map. setUp binds a free port, points ServerConfig at it before
 * AppConfig.initUrl is called, and fills a fixed AccountInfo with the session fields the calls
 * send. Each test registers the body for the path it expects and then checks how the SDK turns
 * that body into an ApiResult.
 */
package com.brametra.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.HomeInfo;
import com.brametra.sdk.devicetype.ServerConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** sdk/device cloud calls against a local server: home query and health records. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudApiTest {

    private HttpServer server;
    /** path -> reply body */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private AccountInfo account;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks any free port, read back later with getAddress().getPort(); backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A path with no registered reply gets 404; a response length of -1 sends no body,
            // which also covers an empty registered reply.
            String body = replies.get(ex.getRequestURI().getPath());
            byte[] data = (body == null ? "" : body).getBytes("UTF-8");
            ex.sendResponseHeaders(body == null ? 404 : 200, data.length == 0 ? -1 : data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        });
        server.start();
        ServerConfig.use("127.0.0.1", server.getAddress().getPort(), 0);
        AppConfig.init(RuntimeEnvironment.getApplication(), 1, "product");
        AppConfig.initUrl();

        account = new AccountInfo();
        account.mobile = "13800000000";
        account.home_id = "h1";
        account.user_id = "u1";
        account.app_id = "1";
        account.session_id = "s1";
        account.channel_id = "c1";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void homeInfoIsParsed() {
        replies.put("/user_control.php", "{\"ret\":0,\"home_id\":\"h1\",\"home_name\":\"我的家\",\"sign\":\"s\","
                + "\"home_type\":\"1\",\"icon_path\":\"i.png\",\"member_count\":1,\"member_list\":[{\"user_id\":\"u1\","
                + "\"mobile\":\"13800000000\",\"user_name\":\"张三\",\"sign\":\"\",\"user_type\":\"1\",\"icon_path\":\"\","
                + "\"gender\":1,\"height\":170,\"age\":30}],\"dump_device_count\":1,\"dump_device_list\":[{\"id\":5,"
                + "\"dev_name\":\"台灯\",\"dev_type\":21,\"dev_locate\":\"客厅\",\"dev_addr\":\"0A1B2C3D4E\","
                + "\"dev_pic_url\":\"\"}],\"room_count\":1,\"room_list\":[{\"room_id\":3,\"room_name\":\"客厅\"}]}");

        // The reply holds one member, one device and one room, so every list below is read at
        // index 0.
        ApiResult r = HomeApi.queryHomeInfo(account);

        assertEquals(0, r.code);
        HomeInfo home = (HomeInfo) r.data;
        assertEquals("h1", home.homeId);
        assertEquals("我的家", home.homeName);
        assertEquals(1, home.type);
        // The member's home_name is filled from the home's own name, and sign_name carries the
        // reply's user_name value.
        assertEquals("我的家", home.members.get(0).home_name);
        assertEquals("张三", home.members.get(0).sign_name);
        assertEquals("台灯", home.devices.get(0).dev_name);
        // The room_list entries are what end up in scenes, so the room name is read from there.
        assertEquals("客厅", home.scenes.get(0).room_name);
    }

    @Test
    public void healthRecordsServerErrorIsNotSuccess() {
        replies.put("/health/health_query.php", "{\"ret\":4001,\"msg\":\"无权限\"}");

        ApiResult r = HealthBiz.queryHealthRecords(account);

        // A nonzero ret is passed through as the code with msg as the message and no data.
        assertEquals(4001, r.code);
        assertEquals("无权限", r.message);
        assertNull(r.data);
    }

    @Test
    public void badDeleteReplyReports652() {
        replies.put("/health/home_health.php", "not json");

        // A body that is not JSON gives code 652 instead of throwing.
        assertEquals(652, HealthBiz.deleteBpData(account, "9").code);
    }
}
