package com.brametra.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.brametra.database.DBManager;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.d.model.CronTask;
import com.brametra.mobile.d.model.DeviceBind;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.home.HomeDataMgr;
import com.brametra.mobile.ui.newmain.MainActivity;
import com.brametra.mobile.ui.newmain.ReLoginActivity;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.ShareMsg;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.cloud.CloudServer;
import stub.cloud.Store;

/** Another member changes the home on the server; the push over the login link updates this app. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * Mobile of the second member; the test reads its user id straight from the store, so an
     * account with this number must already exist there.
     */
    private static final String WIFE = "13900139000";

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** 另一台手机 (按 MOBILE 找帐号) 调用服务器接口 */
    public static JSONObject call(String mobile, String pathAndQuery, String body) throws Exception {
        // pathAndQuery must already contain '?', since MOBILE is appended with '&'; for example
        // "a.php?eventID=x" becomes base + "/a.php?eventID=x&MOBILE=13900139000".
        HttpURLConnection c = (HttpURLConnection) new URL(StandIns.server.baseUrl() + "/" + pathAndQuery
                + "&MOBILE=" + mobile).openConnection();
        // A non-null body is posted as UTF-8 and a null body leaves a GET; an empty string still
        // makes a POST with no content.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            JSONObject r = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // The full reply is the failure message when ret is not 0; an HTTP error status
            // already makes getInputStream throw.
            assertEquals(r.toString(), 0, r.getInt("ret"));
            return r;
        }
    }

    static void await(Device device, Callable<Boolean> done) throws Exception {
        // Polls in 100 ms steps of device time for at most 100 steps (10 s); the final assert
        // calls the condition again, so a timeout fails the test.
        for (int t = 0; t < 10000 && !done.call(); t += 100) device.step(100);
        assertTrue(done.call());
    }

    private static Store.Home home() {
        // The lookup runs under the store lock, but the returned Home is read afterwards without
        // it.
        synchronized (StandIns.server.store) {
            return StandIns.server.store.homeOf(CloudServer.DEMO_MOBILE);
        }
    }

    private static String dumbOfType(int type) {
        // Returns the id of the first dumb device whose dev_type equals type; dev_type must be
        // stored as an Integer because of the cast, and no match throws AssertionError.
        for (Map<String, Object> d : home().dumb.values()) if (((Integer) d.get("dev_type")) == type) return String.valueOf(d.get("id"));
        throw new AssertionError("no device of type " + type);
    }

    @Test
    public void bindingTimerAndSosPushesReachListsMessagesAndNotifications() throws Exception {
        Device device = new Device();
        device.signIn();
        final AppRuntime app = AppRuntime.getInstance();
        // This user id goes into the requests and is also the key for finding the member in the
        // app's lists.
        final String wifeId = StandIns.server.store.users.get(WIFE).userId;
        // 成员列表随登录载入
        assertEquals(WIFE, HomeDataMgr.getHomeMemberById(wifeId).mobile);

        // health.dev_bind_user: 血压计绑定给另一成员 → 绑定列表
        final int bpm = Integer.parseInt(dumbOfType(18));
        call(WIFE, "health/svc_dev_user_bind.php?eventID=bind.modify&DEV_ID=" + bpm + "&USER_ID=" + wifeId, null);
        await(device, () -> {
            // Bindings are looked up in app.sceneList, whose entries are DeviceBind.
            for (DeviceBind b : app.sceneList) if (b.dev_id == bpm && wifeId.equals(b.user_id)) return true;
            return false;
        });

        // cr.sync tcr.add: 新的定时 → 定时列表
        String sceneId = null;
        // The last scene named "回家" wins; its scene_id goes into the timer request.
        for (Map<String, Object> s : home().scenes.values()) if ("回家".equals(s.get("scene_name"))) sceneId = (String) s.get("scene_id");
        call(WIFE, "wise/v5/dump_dev.php?eventID=set.tcr", new JSONObject().put("mobile", WIFE).put("timer_id", "")
                .put("uc_id", "回家").put("uc_scene_id", sceneId).put("param", "").put("cron_tab", "0 22 * * * push").toString());
        await(device, () -> {
            // Timers are looked up in app.deviceList, whose entries are CronTask, and are matched
            // on the cron_tab string.
            for (CronTask t : app.deviceList) if ("0 22 * * * push".equals(t.cron_tab)) return true;
            return false;
        });

        // sos: 含求助动作的场景执行 → 消息入库, 通知 120
        String action = new JSONObject().put("cmd", "sos").put("cmd_type", "mobile").put("dev_type", 20002)
                .put("cmd_content", "{\"user_count\":1,\"user_list\":[{\"mobile\":\"" + WIFE + "\"}]}").toString();
        // The script holds exactly one action and is sent Base64-encoded from its UTF-8 bytes as
        // scene_script.
        String script = "{\"reverse\":0,\"action_count\":1,\"actions\":[" + action + "]}";
        JSONObject added = call(WIFE, "wise/v5/home_scene.php?eventID=set.svc", new JSONObject().put("mobile", WIFE)
                .put("scene_name", "求助").put("scene_type", "1").put("scene_script",
                        java.util.Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8))).toString());
        // Runs the scene that set.svc just created, using the scene_id from its reply; the empty
        // body makes this a POST.
        call(WIFE, "app/v3/scene_cmd.php?eventID=ctl.cmd&SCENE_ID=" + added.getString("scene_id"), "");
        final AccountInfo me = UserManager.getUserInfo();
        await(device, () -> {
            // Messages are read for the signed-in account's home_id and mobile, and the wait ends
            // when one has type "sos".
            for (ShareMsg m : DBManager.getAllMsg(0, 100, me.home_id, me.mobile)) if ("sos".equals(m.type)) return true;
            return false;
        });
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        await(device, () -> shadowOf(nm).getNotification(120) != null);

        // user.sync mod: 成员改名 → 成员列表
        call(WIFE, "user_control.php?eventID=home_user.modify", new JSONObject().put("mobile", WIFE)
                .put("user_id", wifeId).put("name", "小美推送").put("sign", "").put("gender", 2).put("height", 162).toString());
        // The new name is expected to show up as the member's sign_name.
        await(device, () -> "小美推送".equals(HomeDataMgr.getHomeMemberById(wifeId).sign_name));

        // sys.msg: 另一个家的用户邀请本用户 → 系统消息入库
        String friend = "13700137001";
        // Registers a new account first, so the invitation comes from a home other than the demo
        // home.
        call(friend, "du_v1/reg/user_reg.php?eventID=user.reg", new JSONObject().put("mobile", friend)
                .put("password", "x").put("user_name", "邻居").toString());
        call(friend, "app/v2/svc_user_invite.php?eventID=user.invite", new JSONObject().put("mobile", CloudServer.DEMO_MOBILE).toString());
        // The invitation is stored locally under the inviting home's id, so the lookup uses
        // friendHome.id.
        final Store.Home friendHome = StandIns.server.store.homeOf(friend);
        Map<String, Object> sent;
        synchronized (StandIns.server.store) {
            Store.Home mine = home();
            // The invitation is the last entry in the invited home's sysMsgs, read under the lock;
            // its msg_id is the key for the local lookup.
            sent = mine.sysMsgs.get(mine.sysMsgs.size() - 1);
        }
        final String msgId = (String) sent.get("msg_id");
        await(device, () -> DBManager.getSysMsgByMsgId(friendHome.id, msgId) != null);

        // dev.sync wise.add (主机换绑): 另一成员重新绑定主机 → 重新登录页 → 主界面
        call(WIFE, "du_v1/reg/rebind.php?eventID=hub.rebind", new JSONObject().put("chip_id", "CHIP-PUSH-1")
                .put("product_code", "107").put("duer_device_id", "duer_push_1").toString());
        // The order matters: ReLoginActivity must appear within 10 s, then MainActivity within 15
        // s, and the user must still be logged in at the end.
        device.waitFor(ReLoginActivity.class, 10000);
        device.waitFor(MainActivity.class, 15000);
        assertTrue(UserManager.isLoggedIn());
    }
}
