package com.brametra.mobile.service;

import static org.junit.Assert.assertNotNull;

import com.brametra.database.DBManager;
import com.brametra.mobile.ui.home.HomeDataMgr;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.CloudServer;
import stub.cloud.Store;

/** J16 members: user.sync and sys.msg pushes (one sign-in per class: the app's statics outlive a test). */
@RunWith(RobolectricTestRunner.class)
public class MemberPushJobsTest {
    private static final String WIFE = "13900139000";

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    private static Store.Home home() {
        synchronized (StandIns.server.store) {
            return StandIns.server.store.homeOf(CloudServer.DEMO_MOBILE);
        }
    }

    @Test
    public void memberChangeAndFriendInvitePushesReachMembersAndSystemMessages() throws Exception {
        Device device = new Device();
        device.signIn();
        device.step(2000);
        final String wifeId = StandIns.server.store.users.get(WIFE).userId;
        assertNotNull(HomeDataMgr.getHomeMemberById2(wifeId));

        // user.sync mod: 成员改名 → 成员列表
        PushJobsTest.call(WIFE, "user_control.php?eventID=home_user.modify", new JSONObject().put("mobile", WIFE)
                .put("user_id", wifeId).put("name", "小美推送").put("sign", "").put("gender", 2).put("height", 162).toString());
        PushJobsTest.await(device, () -> "小美推送".equals(HomeDataMgr.getHomeMemberById2(wifeId).sign_name));

        // sys.msg: 另一个家的用户邀请本用户 → 系统消息入库
        String friend = "13700137001";
        PushJobsTest.call(friend, "du_v1/reg/user_reg.php?eventID=user.reg", new JSONObject().put("mobile", friend)
                .put("password", "x").put("user_name", "邻居").toString());
        PushJobsTest.call(friend, "app/v2/svc_user_invite.php?eventID=user.invite", new JSONObject().put("mobile", CloudServer.DEMO_MOBILE).toString());
        final Store.Home friendHome = StandIns.server.store.homeOf(friend);
        Map<String, Object> sent;
        synchronized (StandIns.server.store) {
            Store.Home mine = home();
            sent = mine.sysMsgs.get(mine.sysMsgs.size() - 1);
        }
        final String msgId = (String) sent.get("msg_id");
        PushJobsTest.await(device, () -> DBManager.getSysMsgByMsgId2(friendHome.id, msgId) != null);
    }
}
