/*
 * Drives the "我的" → "消息" list against the server store. A pushed blood measurement is accepted
 * into the wife's record through the member popup, a pushed blood-pressure message is deleted with
 * its slide menu, and an SOS from the super key is confirmed. After each step the store is
 * checked. openMessages signs in and opens the list. find polls the adapter for a ShareMsg
 * predicate, and the other tests in this package share both helpers.
 */
package com.brametra.mobile.ui.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brametra.mobile.ui.slidelistview.SlideMenuListView;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.device2.ShareMsg;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.Store;

/** “我的”→“消息”：推送来的测量数据加入某成员的档案；左滑删除一条消息。 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void msgGridListsAPushedMeasurementAcceptsItIntoAMemberDeletesAndConfirmsSos() throws Exception {
        Store store = StandIns.server.store;
        Store.User wife;
        String homeId;
        synchronized (store) {
            // The user at 13900139000 provides both the member to pick in the popup and the home
            // the measurements are reported to.
            wife = store.users.get("13900139000");
            homeId = wife.homeId;
        }
        Device device = new Device();
        SlideMenuListView list = openMessages(device);

        // The returned id is the trans_id that the message row for this measurement carries.
        String id = StandIns.server.reportMeasurement(homeId, "0000000A01", "blood", Store.m("blood", 6.3));
        int row = find(device, list, m -> id.equals(m.trans_id), true);
        assertTrue("measurement not listed", row >= 0);
        // Pressing the health button on the row opens the member popup.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.health_button_layout).performClick();
        PopupWindow popup = null;
        for (int t = 0; t < 50 && popup == null; t++) {
            device.step(100);
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        assertNotNull(ShadowToast.getTextOfLatestToast(), popup);
        ListView members = (ListView) popup.getContentView().findViewById(R.id.lv_locate_list);
        int pos = -1;
        // Finds the wife's position by user_id. If she is not listed, pos stays -1.
        for (int i = 0; i < members.getAdapter().getCount(); i++)
            if (wife.userId.equals(((FamilyMemberInfo) members.getAdapter().getItem(i)).user_id)) pos = i;
        members.performItemClick(null, pos, pos);
        // Waits up to 100 steps of 100 ms, about ten seconds, for any toast to appear.
        for (int t = 0; t < 100 && ShadowToast.getTextOfLatestToast() == null; t++) device.step(100);

        assertEquals("血糖数据已成功加入到小美 的档案", ShadowToast.getTextOfLatestToast());
        synchronized (store) {
            boolean added = false;
            // Uses OR so that a single matching id in the blood records is enough.
            for (Map<String, Object> r : wife.blood) added |= id.equals(r.get("id"));
            assertTrue(added);
        }
        // Accepting the measurement removes its message, so find waits for it to disappear.
        assertEquals(-1, find(device, list, m -> id.equals(m.trans_id), false));

        // 左滑删除一条消息
        String bpId = StandIns.server.reportMeasurement(homeId, "0000000A01", "bp", Store.m("bpm", 70, "sbp", 120, "dbp", 80));
        row = find(device, list, m -> bpId.equals(m.trans_id), true);
        // Child 1 of the row is its slide menu. Its first child is the button clicked here, and
        // the message is then expected to disappear.
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(row - list.getFirstVisiblePosition())).getChildAt(1);
        menu.getChildAt(0).performClick();
        assertEquals(-1, find(device, list, m -> bpId.equals(m.trans_id), false));

        // 超级按键求助：SOS 行闪烁的“确认接收”经 confirm.sos 交给服务器，行随之消失
        String keyId = null, keyAddr = null;
        synchronized (store) {
            // Scans the home's dumb devices for the super key. If several match, the last one
            // wins.
            for (Map<String, Object> d : store.homes.get(homeId).dumb.values())
                if ("超级按键".equals(d.get("dev_name"))) { keyId = String.valueOf(d.get("id")); keyAddr = String.valueOf(d.get("dev_addr")); }
        }
        // 行上按钮无限闪烁：帧只随假时间的 vsync（约 16 ms 一帧）走，而不是每加一次帧回调就推进时钟
        ShadowChoreographer.setPaused(true);
        // keySos returns the message id that must be gone from sysMsgs after the confirm.
        String sosId = StandIns.server.keySos(homeId, keyId);
        String addr = keyAddr;
        // The SOS row is matched by type and by a dev_addr that contains the key's address.
        row = find(device, list, m -> "sos".equals(m.type) && m.dev_addr != null && m.dev_addr.contains(addr), true);
        assertTrue("sos not listed", row >= 0);
        // Pressing the device button confirms receipt, after which the SOS row should leave the
        // list.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.device_button_layout).performClick();
        assertEquals(-1, find(device, list, m -> "sos".equals(m.type), false));
        synchronized (store) {
            for (Map<String, Object> x : store.homes.get(homeId).sysMsgs) assertNotEquals(sosId, x.get("msg_id"));
        }
    }

    /** 登录后“我的”→“消息”：返回消息列表 */
    static SlideMenuListView openMessages(Device device) throws Exception {
        device.signIn();
        device.click(R.id.rl_tabItemEhome);
        device.step(500);
        ((GridView) device.top().findViewById(R.id.gv_modules)).performItemClick(null, 0, 0);
        MsgListActivity msgs = (MsgListActivity) device.waitFor(MsgListActivity.class, 5000);
        device.step(1000);
        return (SlideMenuListView) msgs.findViewById(R.id.my_msg_list);
    }

    /** 等（至多 5 秒）列表里出现（present）或不再有（!present）符合条件的消息；返回其行号，没有为 -1 */
    static int find(Device device, ListView list, Predicate<ShareMsg> which, boolean present) throws Exception {
        int row = -1;
        for (int t = 0; t < 50; t++) {
            device.step(100);
            // The row is reset on each pass, so a message that has gone since the last pass reads
            // as -1.
            row = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                // If several items match, the last match is kept.
                if (item instanceof ShareMsg && which.test((ShareMsg) item)) row = i;
            }
            // Stops as soon as the presence matches what was asked for. On timeout the last pass's
            // row is returned anyway.
            if ((row >= 0) == present) break;
        }
        // Two extra steps of 100 ms let the list settle before the caller touches its views.
        device.step(200);
        return row;
    }
}
