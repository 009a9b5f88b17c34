/*
 * Drives the app through Device against the server from StandIns, walking home security in one
 * scenario: open the security list, arm, raise a sensor alarm and follow its notification, clear
 * the alarm from the trigger history, disarm, and bind a super key in the settings. The checks
 * read the server's Store and not only the screen, so each change is seen on both sides. The
 * helpers assume a single home in the store and read it under a lock on StandIns.server.store.
 * Each step relies on the screen and server state the step before it left.
 */
package com.brametra.mobile.ui.security;

import static com.cy_life.mobile.woxi.dev.Device.find;
import static com.cy_life.mobile.woxi.dev.Device.tap;
import static com.cy_life.mobile.woxi.dev.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Callable;

import stub.cloud.Store;

/** 家庭安全：布防/撤防、告警推送与通知、触发记录与清除告警。结果以替身服务器的状态为准。 */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {

    /**
     * The server is started once, before the test method, and keeps its store for the whole run.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * Takes the first home in the store's map; with no home the iterator throws
     * NoSuchElementException.
     */
    static Store.Home home() {
        synchronized (StandIns.server.store) {
            return StandIns.server.store.homes.values().iterator().next();
        }
    }

    /**
     * Matches dev_name exactly and fails with an AssertionError that names the device instead of
     * returning null, so callers can chain get("id") directly.
     */
    static Map<String, Object> dumb(String name) {
        for (Map<String, Object> d : home().dumb.values()) if (name.equals(d.get("dev_name"))) return d;
        throw new AssertionError("no device " + name);
    }

    /**
     * Status of the first scene whose scene_type is "9", which the checks below expect to be "1"
     * once armed and "0" once disarmed; null when the home has no such scene. String.valueOf on
     * both fields lets numeric and string values compare alike.
     */
    static String armed() {
        for (Map<String, Object> s : home().scenes.values())
            if ("9".equals(String.valueOf(s.get("scene_type")))) return String.valueOf(s.get("scene_status"));
        return null;
    }

    /**
     * dev_id is compared as a string, so an Integer id taken from a device map matches a string
     * dev_id in an alarm; status must be a Number or the cast throws.
     */
    static boolean alarmed(Object devId, int status) {
        synchronized (StandIns.server.store) {
            for (Map<String, Object> a : home().alarms)
                if (String.valueOf(devId).equals(a.get("dev_id")) && status == ((Number) a.get("status")).intValue()) return true;
        }
        return false;
    }

    /**
     * Reads the title from whatever Activity is on top, so it only works while the security list
     * is the top screen; otherwise findViewById returns null and this throws.
     */
    static String title(Device device) {
        return ((TextView) device.top().findViewById(R.id.securty_set_title)).getText().toString();
    }

    /**
     * One ordered scenario: for example, the history screen is reached from the list that the
     * notification opened, and disarming uses the list left after history is finished.
     */
    @Test
    public void armAlarmHistoryClearDisarmAndSuperKey() throws Exception {
        synchronized (StandIns.server.store) { // 一个空闲的两键超键（演示家里的键都已关联）
            // Created before sign-in, so the home data the app loads already holds the key that
            // the picker dialog lists later.
            StandIns.server.store.newDumb(home(), 3, "安防超键", "书房", 0);
        }
        Device device = new Device();
        device.signIn();
        device.click(R.id.rl_tabItemEhome);
        device.step(1000);
        GridView grid = (GridView) device.top().findViewById(R.id.gv_modules);
        View cell = find(grid, "家庭安全");
        // The module grid is an AdapterView, so the cell is opened as an item click at its
        // position and not as a click on its text.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        device.waitFor(SecurityListActivity.class, 5000);
        Object pir = dumb("人体感应").get("id"), door = dumb("门磁").get("id");
        // 撤防状态下打开：已触发的门磁告警被清除
        waitUntil(device, () -> !alarmed(door, 1) && "安保已关闭".equals(title(device)), 8000);
        // waitUntil returns quietly on timeout, so each awaited condition is asserted again
        // afterwards to fail the test if it never held.
        assertEquals("安保已关闭", title(device));
        assertTrue(!alarmed(door, 1));
        assertNotNull(find(device.top().findViewById(R.id.gv_induction_dev_list), "人体感应"));
        assertNotNull(find(device.top().findViewById(R.id.gv_door_lock_dev_list), "智能门锁"));

        // 布防
        device.click(R.id.sbtn_security_on_off);
        // Arming must show on both sides: the server's type-"9" scene status turns "1" and the
        // title text changes.
        waitUntil(device, () -> "1".equals(armed()) && "安保已打开".equals(title(device)), 5000);
        assertEquals("1", armed());
        assertEquals("安保已打开", title(device));

        // 人体感应被触发：推送告警 → 通知 125，点通知打开安保列表
        assertTrue(StandIns.server.sensorAlarm(home().id, String.valueOf(pir)));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(device, () -> shadowOf(nm).getNotification(125) != null, 5000);
        Notification n = shadowOf(nm).getNotification(125);
        assertNotNull(n);
        Activity before = device.top();
        // Sending the notification's PendingIntent must open a new SecurityListActivity instance,
        // checked by identity against the Activity on top before.
        n.contentIntent.send();
        device.step(1000);
        Activity list = device.waitFor(SecurityListActivity.class, 3000);
        assertTrue(list != before);
        device.step(2000);

        // 触发记录与清除告警
        tap(device, list.findViewById(R.id.gv_induction_dev_list), "人体感应");
        // The preceding tap picked the sensor's cell in the induction grid of the newly opened
        // list, which opens its trigger history.
        Activity history = device.waitFor(SecurityDevHistoryActivity.class, 3000);
        waitUntil(device, () -> ((ListView) history.findViewById(R.id.safety_info_list)).getCount() > 0, 5000);
        assertTrue(((ListView) history.findViewById(R.id.safety_info_list)).getCount() > 0);
        assertEquals(View.VISIBLE, history.findViewById(R.id.btn_clear_alarm).getVisibility());
        // Clearing must both hide the button and remove the sensor's status-1 alarm from the
        // store; the test waits on the button and then checks the store.
        device.click(R.id.btn_clear_alarm);
        waitUntil(device, () -> history.findViewById(R.id.btn_clear_alarm).getVisibility() == View.GONE, 5000);
        assertTrue(!alarmed(pir, 1));
        assertEquals(View.GONE, history.findViewById(R.id.btn_clear_alarm).getVisibility());

        // 撤防
        history.finish();
        // The step lets Device pop the finished history screen and resume the list below it, so
        // the switch click lands on the list.
        device.step(500);
        device.click(R.id.sbtn_security_on_off);
        waitUntil(device, () -> "0".equals(armed()) && "安保已关闭".equals(title(device)), 5000);
        assertEquals("0", armed());
        assertEquals("安保已关闭", title(device));

        // 标题栏菜单 → 超键联动设置：关联一个空闲超键的 1 号键，服务器记在安防场景下
        device.click(com.brametra.sdk.R.id.rl_menu);
        Activity set = device.waitFor(SecuritySetActivity.class, 3000);
        device.click(R.id.ll_super_key_control);
        // The key picker is a dialog, not an Activity, so it is fetched through ShadowDialog and
        // not from the Device stack.
        android.app.Dialog keys = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView rows = (ListView) keys.findViewById(R.id.listview);
        int key = 0;
        while (!"安防超键".equals(((TextView) rows.getAdapter().getView(key, null, rows).findViewById(R.id.home_name)).getText().toString())) key++;
        // Rows are scanned from the top until the one showing the super key's name, and the row
        // after it is taken as that device's key 1; position and id are both key + 1.
        rows.performItemClick(rows.getAdapter().getView(key + 1, null, rows), key + 1, key + 1);
        keys.findViewById(R.id.positive_button).performClick();
        assertEquals("安防超键 1号键", ((TextView) set.findViewById(R.id.txt_releative_super_key)).getText().toString());
        // After leaving through the title bar logo, the binding is polled on the server by
        // securityKey until it appears.
        device.click(R.id.sub_title_bar_logo);
        String keyId = String.valueOf(dumb("安防超键").get("id"));
        waitUntil(device, () -> securityKey(keyId) != null, 5000);
        // dev_channel must be "1", the key number chosen in the dialog.
        assertEquals("1", String.valueOf(securityKey(keyId).get("dev_channel")));
    }

    /**
     * Returns a relation whose uc_scene_id equals the scene_id of a type-"9" scene and whose
     * dev_id equals devId, all compared as strings; null when there is none, which is what
     * waitUntil polls on.
     */
    static Map<String, Object> securityKey(String devId) {
        synchronized (StandIns.server.store) {
            for (Map<String, Object> s : home().scenes.values())
                if ("9".equals(String.valueOf(s.get("scene_type"))))
                    for (Map<String, Object> r : home().relations)
                        if (String.valueOf(s.get("scene_id")).equals(String.valueOf(r.get("uc_scene_id")))
                                && devId.equals(String.valueOf(r.get("dev_id")))) return r;
        }
        return null;
    }
}
