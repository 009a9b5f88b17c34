/*
 * Plays a neighbour from another home who invites the demo user, then accepts the invite from the
 * message list. The neighbour is registered, given a hub and made to send user.invite through
 * PushJobsTest.call. The test then waits for the join_home message, accepts it and follows the app
 * through re-login. Finally it checks that the store lists the demo mobile in the neighbour's home
 * and that the signed-in user's home_id now points there.
 */
package com.brametra.mobile.ui.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brametra.mobile.service.PushJobsTest;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.newmain.MainActivity;
import com.brametra.mobile.ui.newmain.ReLoginActivity;
import com.brametra.mobile.ui.slidelistview.SlideMenuListView;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.CloudServer;
import stub.cloud.Store;

/**
 * 别家的用户邀请本用户，消息里点“接受”：服务器把本用户加入那个家，App 重新登录进入那个家
 * （own class: the user leaves the demo home）。
 */
@RunWith(RobolectricTestRunner.class)
public class MessageInviteJobTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void inviteFromAnotherHomeIsAcceptedAndTheAppMovesThere() throws Exception {
        Store store = StandIns.server.store;
        Device device = new Device();
        SlideMenuListView list = MessageJobsTest.openMessages(device);
        String friend = "13700137002";
        // Registers the neighbour through user.reg so the later calls can be made as that mobile.
        PushJobsTest.call(friend, "du_v1/reg/user_reg.php?eventID=user.reg", new JSONObject().put("mobile", friend)
                .put("password", "x").put("user_name", "邻居").toString());
        // Binds a hub for the neighbour through hub.rebind before the invite is sent.
        PushJobsTest.call(friend, "du_v1/reg/rebind.php?eventID=hub.rebind", new JSONObject().put("chip_id", "CHIP-FRIEND-1")
                .put("product_code", "107").put("duer_device_id", "duer_friend_1").toString());
        PushJobsTest.call(friend, "app/v2/svc_user_invite.php?eventID=user.invite",
                new JSONObject().put("mobile", CloudServer.DEMO_MOBILE).toString());
        // Waits up to about five seconds for a user.join_home message to appear and returns its
        // adapter position.
        int row = MessageJobsTest.find(device, list, m -> "user.join_home".equals(m.type), true);
        assertTrue("invite not listed", row >= 0);
        // ListView children cover only the visible rows, so the first visible position is
        // subtracted to reach the row's view.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.btn_accept).performClick();
        device.waitFor(ReLoginActivity.class, 10000);
        // Accepting triggers re-login, and the main screen that follows is loaded for the new
        // home.
        device.waitFor(MainActivity.class, 15000);
        Store.Home friendHome;
        synchronized (store) {
            friendHome = store.homeOf(friend);
            assertTrue(friendHome.members.contains(CloudServer.DEMO_MOBILE));
        }
        assertEquals(friendHome.id, UserManager.getUserInfo().home_id);
    }
}
