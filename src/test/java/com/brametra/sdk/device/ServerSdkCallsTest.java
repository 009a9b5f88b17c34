/*
 * Signs in to a CloudServer over its TCP connection port, then calls the SDK's HTTP APIs with the
 * session from that login and checks each change by querying it back. setUp starts the server,
 * points ServerConfig at its HTTP and connection ports, initializes AppConfig, sends the login
 * packet and builds the AccountInfo from the reply. The login socket stays open for the whole
 * test, so packets the server pushes later can be read with readPacket; tearDown closes it before
 * stopping the server. Devices are picked from the server's demo home by dev_type.
 */
package com.brametra.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.BloodPressureRecord;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.HomeInfo;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.devicecatalog.LedMode;
import com.brametra.sdk.devicecatalog.LedModeList;
import com.brametra.sdk.devicetype.ServerConfig;
import com.brametra.sdk.packet.BasicPacket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.List;

import stub.cloud.CloudServer;

/** sdk/device calls against the running stand-in server, signed in over its login link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerSdkCallsTest {

    private CloudServer server;
    private Socket link;
    private AccountInfo account;

    @Before
    public void setUp() throws Exception {
        // The ports are read back from the server and not fixed in the test.
        server = new CloudServer().start(0, 0, 0, 0, true);
        ServerConfig.use("127.0.0.1", server.httpPort(), server.connPort());
        AppConfig.init(RuntimeEnvironment.getApplication(), 1, "product");
        AppConfig.initUrl();

        // ServerConfig keeps the port as a string, hence parseInt; the 5-second read timeout makes
        // readPacket fail with a SocketTimeoutException instead of blocking when no packet comes.
        link = new Socket(ServerConfig.connHost, Integer.parseInt(ServerConfig.connPort));
        link.setSoTimeout(5000);
        // Login is command 0x02 with sequence 1; the reply must carry command 0x82 and a JSON body
        // with session_id, home_id and user_id.
        link.getOutputStream().write(new BasicPacket().build((byte) 0x02, 1,
                "{\"mobile\":\"" + CloudServer.DEMO_MOBILE + "\",\"password\":\"pw\",\"app_id\":\"1\"}"));
        BasicPacket reply = readPacket();
        assertEquals((byte) 0x82, reply.cmd);
        JSONObject login = new JSONObject(reply.content);
        account = new AccountInfo();
        account.mobile = CloudServer.DEMO_MOBILE;
        account.session_id = login.getString("session_id");
        account.home_id = login.getString("home_id");
        account.user_id = login.getString("user_id");
        account.app_id = "1";
        account.channel_id = "c1";
    }

    @After
    public void tearDown() throws Exception {
        link.close();
        server.stop();
    }

    /**
     * A frame is a 10-byte header followed by a body whose length is the big-endian 16-bit value
     * in header bytes 7 and 8; bytes 0x01 and 0x2C, for example, give 10 + 300 = 310 bytes in all.
     * The header is copied into the full buffer so parse sees the whole frame, and a frame that
     * parse rejects fails the test.
     */
    private BasicPacket readPacket() throws Exception {
        DataInputStream in = new DataInputStream(link.getInputStream());
        byte[] head = new byte[10];
        in.readFully(head);
        byte[] all = new byte[10 + (((head[7] & 0xFF) << 8) | (head[8] & 0xFF))];
        System.arraycopy(head, 0, all, 0, 10);
        in.readFully(all, 10, all.length - 10);
        BasicPacket p = new BasicPacket();
        assertTrue(p.parse(all));
        return p;
    }

    /**
     * Queries the list afresh on each call, so it reflects adds and deletes; returns the first
     * device of that type, or null.
     */
    private DumbDevice dumb(int type) {
        for (DumbDevice d : (List<DumbDevice>) DumbDeviceApi.queryDumbDeviceList(account).data) {
            if (d.dev_type == type) return d;
        }
        return null;
    }

    @Test
    public void confirmedNewDeviceIsListed() {
        // The confirmed device is found again by chip_id_str, which must equal the address string
        // passed here.
        ApiResult r = DumbDeviceApi.confirmNewDumbDevice(account, "0A0B0C0D0E0F10", "书房", "台灯");
        assertEquals(0, r.code);

        DumbDevice d = null;
        for (DumbDevice x : (List<DumbDevice>) DumbDeviceApi.queryDumbDeviceList(account).data) {
            if ("0A0B0C0D0E0F10".equals(x.chip_id_str)) d = x;
        }
        assertEquals("台灯", d.dev_name);
        assertEquals("书房", d.dev_locate);
    }

    @Test
    public void deviceCommandChangesStateThatQueryReturns() throws Exception {
        DumbDevice led = dumb(26);
        // The first wise device in the list serves as the center id that each device command is
        // sent through.
        String center = ((List<DeviceInfo>) WiseDeviceApi.queryWiseDevices(account).data).get(0).dev_id;

        assertEquals(0, DeviceControl.sendDeviceCommand(account, center, "general", "adjust", "10,20,30,40",
                led.addr_str, "" + led.dev_id, led.product_code).code);
        ApiResult q = DeviceControl.sendDeviceCommand(account, center, "general", "query", "", led.addr_str,
                "" + led.dev_id, led.product_code);

        JSONObject state = (JSONObject) q.data;
        // After the adjust, the query must report status 1 and g equal to 20, the second of the
        // four values sent.
        assertEquals(1, state.getInt("status"));
        assertEquals(20, state.getInt("g"));
    }

    @Test
    public void base64CommandReachesDeviceAndHubIsOnline() throws Exception {
        DumbDevice socket = dumb(23);
        String center = ((List<DeviceInfo>) WiseDeviceApi.queryWiseDevices(account).data).get(0).dev_id;

        assertEquals(0, DeviceCommandBiz.commitBase64(account, center, "general", "open", "", socket.addr_str,
                "" + socket.dev_id, 0).code);
        ApiResult q = DeviceCommandBiz.commitBase64(account, center, "general", "query", "", socket.addr_str,
                "" + socket.dev_id, 0);

        assertEquals(1, ((JSONObject) q.data).getInt("status"));
        // The center's status query must return data 0.
        assertEquals(0, CenterDevStatusBiz.getCenterDevStatus(account, center).data);
    }

    @Test
    public void confirmedBloodPressureIsInHistory() {
        // The "121" reading must come back as systolic_pressure, and the new record is expected
        // last in the list queryBpData returns.
        assertEquals(0, HealthBiz.confirmBpData(account, account.user_id, account.mobile, "t1", "0000000001",
                "75", "121", "81", "2026-12-16 08:00:00").code);

        List<BloodPressureRecord> list = (List<BloodPressureRecord>) HealthBiz.queryBpData(account, account.user_id).data;
        BloodPressureRecord last = list.get(list.size() - 1);
        assertEquals(121, last.systolic_pressure);
        assertEquals("2026-12-16 08:00:00", last.time);
    }

    @Test
    public void renamedWiseDeviceIsSeen() {
        DeviceInfo hub = ((List<DeviceInfo>) WiseDeviceApi.queryWiseDevices(account).data).get(0);
        assertEquals(0, WiseDeviceApi.modifyWiseDevice(account, hub.dev_id, "书房音箱", "书房").code);

        // The first wise device must keep its place in the list after the rename, since the check
        // reads index 0 again.
        assertEquals("书房音箱", ((List<DeviceInfo>) WiseDeviceApi.queryWiseDevices(account).data).get(0).dev_name);
    }

    @Test
    public void relationIsListedAndPushed() throws Exception {
        DumbDevice key = dumb(2);
        DumbDevice socket = dumb(23);

        // Binds channel 3 of the key device to the socket; the relation list must then show
        // uc_cate 1 and the socket's name.
        assertEquals(0, RelationDevBiz.modRelationDev(account, "" + key.dev_id, "3", "" + socket.dev_id, "").code);

        RelationDevice found = null;
        for (RelationDevice r : (List<RelationDevice>) RelationDevBiz.qryRelationDev(account).data) {
            if (r.dev_id.equals("" + key.dev_id) && r.dev_channel == 3) found = r;
        }
        assertEquals(1, found.uc_cate);
        assertEquals(socket.dev_name, found.uc_name);
        // The login reply has already been read, so the push must be the next frame on the link:
        // command 0x09 with cmd "cr.add".
        BasicPacket push = readPacket();
        assertEquals((byte) 0x09, push.cmd);
        assertEquals("cr.add", new JSONObject(push.content).getString("cmd"));
    }

    @Test
    public void addedLedModeIsListed() {
        DumbDevice led = dumb(26);
        LedMode mode = new LedMode();
        mode.name = "夜灯";
        mode.led_r = 12;

        // The added mode is expected last in the device's mode list with its name and led_r
        // unchanged.
        assertEquals(0, LEDBiz.addLEDMode(account, led.dev_id, mode).code);

        List<LedMode> modes = ((LedModeList) LEDBiz.qrySingleLEDModes(account, led.dev_id).data).led_mode_list;
        assertEquals("夜灯", modes.get(modes.size() - 1).name);
        assertEquals(12, modes.get(modes.size() - 1).led_r);
    }

    @Test
    public void memberRenameShowsInHomeInfo() {
        assertEquals(0, UserMgrBiz.modifyUserInfo(account, account.user_id, account.mobile, "老王", "", 1, 175, 40).code);

        HomeInfo home = (HomeInfo) HomeApi.queryHomeInfo(account).data;
        // The new name must show as sign_name of the first member, so the signed-in user is
        // expected first in member_list.
        assertEquals("老王", home.members.get(0).sign_name);
    }

    @Test
    public void deletedDeviceIsGone() {
        DumbDevice socket = dumb(23);

        assertEquals(0, DumbDeviceApi.delDumbDevice(account, socket.dev_id).code);
        // This only holds if the home had a single type-23 device, since dumb returns the first of
        // that type still listed.
        assertEquals(null, dumb(23));
    }
}
