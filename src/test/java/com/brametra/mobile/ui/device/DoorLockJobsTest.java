/*
 * Tests the door lock's pages in a signed-in app and checks each action against the server's
 * store. The temporary password is created, shown, sent by SMS to one ticked contact and
 * cancelled. A password screen opened for an id no lock has closes during creation. Open ways are
 * added to and removed from a user, a scene is tied to an open way, and a member whose user id
 * sits inside another id is still listed. The ways helper reads a user's open-way count from the
 * store, and it finds the lock and the home through InfraredJobsTest's helpers.
 */
package com.brametra.mobile.ui.device;

import static com.brametra.mobile.ui.device.DeviceScreens.*;
import static com.cy_life.mobile.woxi.dev.Device.find;
import static com.cy_life.mobile.woxi.dev.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brametra.mobile.ui.home.InviteHomeMemberJobTest;

import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import stub.cloud.Store;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The door lock's page: open records, temporary password, users' open ways, scenes on open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class DoorLockJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** The stand-in's open ways of the lock's user of this name. */
    static Object ways(String userName) {
        // The store is locked while the lock's record and its door-way list are read, and the
        // lock's id is turned into a string to key that list.
        synchronized (StandIns.server.store) {
            Object lockId = InfraredJobsTest.dumb("智能门锁").get("id");
            for (Map<String, Object> u : InfraredJobsTest.home().doorWays.get(String.valueOf(lockId)))
                if (userName.equals(u.get("user_name"))) return u.get("door_way_count");
        }
        // Reached only when no entry in the lock's list has this user_name.
        throw new AssertionError("no user " + userName);
    }

    /** Records on the page; 临时密码配置: set a password (shown as 10xxxxxx#, held by the lock), send it to a ticked contact, cancel. */
    @Test
    public void tempPasswordIsSetShownAndCleared() throws Exception {
        // Registers the contacts provider from InviteHomeMemberJobTest under the
        // com.android.contacts authority, so the send screen lists its contacts.
        Robolectric.setupContentProvider(InviteHomeMemberJobTest.Contacts.class, "com.android.contacts");
        Device device = new Device();
        signIn(device);
        assertTrue(openRow(device, "智能门锁") instanceof DumbDevInfoActivity);
        // The settings area fills after the page loads; once 指纹开门 shows, 密码开门 is expected
        // alongside it.
        until(device, () -> find(device.top().findViewById(R.id.fl_setting_area), "指纹开门") != null);
        assertTrue(find(device.top().findViewById(R.id.fl_setting_area), "密码开门") != null);

        menu(device, "临时密码配置");
        assertTrue(device.top() instanceof DoorTempPSWMgrActivity);
        settle(device);
        // With no password set yet, the field shows dashes.
        assertEquals("- - - - - -", text(device, R.id.tv_psw));
        device.click(R.id.tv_reset_psw);
        device.click(R.id.tv_create_psw);
        // The created password is shown only once its text ends with #.
        until(device, () -> text(device, R.id.tv_psw).endsWith("#"));
        String shown = text(device, R.id.tv_psw);
        Map<String, Object> st = InfraredJobsTest.state("智能门锁");
        // The screen adds "10" in front and "#" behind the stored value; a stored 123456 would
        // show as 10123456#.
        assertEquals("10" + st.get("pwd") + "#", shown);
        assertEquals(6, String.valueOf(st.get("pwd")).length());

        // 李四 (the second contact) is ticked: the SMS goes to his number only
        device.click(R.id.tv_send_psw);
        device.step(1000);
        assertTrue(device.top() instanceof DoorSendTempPSWActivity);
        // The second row of the contact list, at index 1, must be 李四, and clicking its add area
        // ticks him.
        View li = ((ListView) device.top().findViewById(R.id.list_view)).getChildAt(1);
        assertEquals("李四", ((TextView) li.findViewById(R.id.name)).getText().toString());
        li.findViewById(R.id.add_friend_Layout).performClick();
        device.click(R.id.tv_send);
        // Waits until the store has recorded an SMS, then checks that the first SMS went to 李四's
        // number.
        until(device, () -> !StandIns.server.store.sms.isEmpty());
        assertEquals("13800138002", StandIns.server.store.sms.get(0).get("mobile"));
        // After sending, the app returns to the password manager, where the cancel button lives.
        until(device, () -> device.top() instanceof DoorTempPSWMgrActivity);

        device.click(R.id.tv_cancel_psw);
        until(device, () -> text(device, R.id.tv_psw).startsWith("-"));
        // st was taken from the home's state before the cancel, and the stored pwd must now be the
        // empty string.
        assertEquals("", st.get("pwd"));
    }

    /** 临时密码 of a lock that is no longer listed: the screen says so and closes, without being resumed. */
    @Test
    public void tempPasswordScreenOfAnUnlistedLockCloses() {
        // No listed lock has the id 987654.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoorTempPSWMgrActivity.class).putExtra("dev_id", 987654);
        // Only create() is run, so the activity must already be finishing by the end of onCreate.
        assertTrue(Robolectric.buildActivity(DoorTempPSWMgrActivity.class, intent).create().get().isFinishing());
    }

    /** 用户管理: a member gets one more way (saved to the lock's server list); 关联场景配置: a way runs a scene. */
    @Test
    public void openWaysAndSceneOnOpen() throws Exception {
        Device device = new Device();
        signIn(device);
        openRow(device, "智能门锁");
        menu(device, "用户管理");
        assertTrue(device.top() instanceof DoorUserOpenDoorMgrActivity);
        settle(device);
        // The user row must exist before it is tapped, because tap works on the text found on
        // screen.
        View row = find(device.top().getWindow().getDecorView(), "演示用户");
        assertTrue(row != null);
        tap(device, device.top().getWindow().getDecorView(), "演示用户");
        // The popup lists the open ways; the check box sits next to the way's label in the same
        // parent, and tv_sure confirms the choice.
        View picker = popup();
        View way = find(picker, "指纹00开锁");
        ((ViewGroup) way.getParent()).findViewById(R.id.iv_checkState).performClick();
        picker.findViewById(R.id.tv_sure).performClick();
        settle(device);
        until(device, () -> text(device, R.id.tv_user_setting).contains("指纹00"));
        assertTrue(text(device, R.id.tv_user_setting), text(device, R.id.tv_user_setting).contains("指纹00"));
        // The user's count in the lock's server list becomes 2 after this one way is added.
        assertEquals(2, ways("演示用户"));
        // the row's swipe menu deletes the user's open ways
        ViewGroup users = (ViewGroup) device.top().findViewById(R.id.v_slideMenu_listview);
        ((ViewGroup) ((ViewGroup) users.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        settle(device);
        until(device, () -> text(device, R.id.tv_user_setting).equals("【未设置】"));
        // Deleting clears every way of the user, so the stored count drops to 0.
        assertEquals(0, ways("演示用户"));
        device.top().finish();
        device.step(500);

        menu(device, "关联场景配置");
        assertTrue(device.top() instanceof DoorAssociationSceneActivity);
        settle(device);
        tap(device, device.top().getWindow().getDecorView(), "＋ 添加关联场景");
        ListView channels = (ListView) popup().findViewById(R.id.lv_locate_list);
        // Picks the first entry of the popup's channel list, and a second popup then offers the
        // scenes.
        channels.getChildAt(0).performClick();
        device.step(500);
        tap(device, popup(), "回家");
        // The page lists the chosen scene 回家 once it has been saved.
        until(device, () -> find(device.top().getWindow().getDecorView(), "回家") != null);
        assertTrue(find(device.top().getWindow().getDecorView(), "回家") != null);
    }

    /** 用户管理: a member whose user_id is part of a listed user's id ("10" in "1001") still gets a row. */
    @Test
    public void memberWithIdInsideListedIdIsShown() throws Exception {
        Store store = StandIns.server.store;
        synchronized (store) {
            Store.Home home = store.homeOf("13900139000");
            Store.User son = store.newUser("13600136002", "小刚");
            // The user id is set by hand to "10" so that it is contained in another listed user's
            // id.
            son.userId = "10";
            son.userType = "0";
            son.homeId = home.id;
            home.members.add(son.mobile);
        }
        Device device = new Device();
        signIn(device);
        openRow(device, "智能门锁");
        menu(device, "用户管理");
        assertTrue(device.top() instanceof DoorUserOpenDoorMgrActivity);
        settle(device);
        assertTrue(find(device.top().getWindow().getDecorView(), "演示用户") != null);
        // The message names 小刚 if his row is missing while 演示用户's row is present.
        assertTrue("member 小刚 listed", find(device.top().getWindow().getDecorView(), "小刚") != null);
    }
}
