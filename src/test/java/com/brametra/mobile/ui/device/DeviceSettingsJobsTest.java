/*
 * Drives one signed-in app through the settings pages of several devices and checks them against
 * the server's store. Relations the server already holds must show when a page first opens, a long
 * press on a related key must clear that relation without leaving a menu open, the remote's bound
 * member must change and be saved, and the body scale must offer a member picker. Before sign-in,
 * the test adds a member to the home under the store's lock so that the sign-in data includes him.
 * Each page is opened by its row name and closed with back, and the longPress and after helpers
 * drive and read single rows.
 */
package com.brametra.mobile.ui.device;

import static com.brametra.mobile.ui.device.DeviceScreens.*;
import static com.cy_life.mobile.woxi.dev.Device.find;
import static com.cy_life.mobile.woxi.dev.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.cloud.Store;

/** The settings fragments on a device's page: gesture panel, sensor switch, keys, panel, distance sensor, RC, body scale's members. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class DeviceSettingsJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once per class before any test, so every test shares the same server and store.
        StandIns.start();
    }

    @Test
    public void settingFragmentsShowRelationsAndOfferThem() throws Exception {
        Store store = StandIns.server.store;
        // The store is locked while it is changed; the same lock is taken when the store is read
        // later in the test.
        synchronized (store) {
            Store.Home home = store.homeOf("13900139000");
            Store.User son = store.newUser("13600136001", "小明");
            son.userType = "0";
            son.homeId = home.id;
            // Adding the mobile number to members makes 小明 part of home 13900139000, which is the
            // home read back when the remote binding is checked.
            home.members.add(son.mobile);
        }
        Device device = new Device();
        signIn(device);
        assertTrue(openRow(device, "手势面板") instanceof DumbDevInfoActivity);
        assertEquals("未关联", text(device, R.id.txt_gesture_related));
        device.click(R.id.layout_gesture_related);
        assertTrue("relation menu shown", chooserShown());
        // Closes the relation menu's screen; the 500 ms step lets the finish run before the next
        // row is opened.
        device.top().finish();
        device.step(500);

        // relations the server holds show without a pull-down: they load with the sign-in
        assertTrue(openRow(device, "感应开关") instanceof DumbDevInfoActivity);
        assertEquals("吸顶灯", text(device, R.id.txt_sensor_related));
        back(device);
        assertTrue(openRow(device, "超级按键") instanceof DumbDevInfoActivity);
        assertEquals("回家", after(device, "1号键"));
        // a long press on the related key deletes the relation; lifting the finger opens no 编辑/删除 menu over it
        View key1 = findLast(device.top().getWindow().getDecorView(), "1号键");
        while (key1.getId() != R.id.layout_superkey_relation) key1 = (View) key1.getParent();
        // The shown-dialog count is taken before the press, so the assertion below fails if the
        // press or the lift added any dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        longPress(device, key1);
        // Polls in 100 ms steps for at most 10 000 ms (100 rounds) and stops as soon as the row
        // reads 未关联.
        for (int t = 0; t < 10000 && !"未关联".equals(after(device, "1号键")); t += 100) device.step(100);
        assertEquals("未关联", after(device, "1号键"));
        assertEquals("编辑/删除 menu opened on lifting the finger", dialogs, ShadowDialog.getShownDialogs().size());
        back(device);
        assertTrue(openRow(device, "卧室面板") instanceof DumbDevInfoActivity);
        assertEquals("回家", after(device, "3号键"));
        assertEquals("未关联", after(device, "4号键"));
        back(device);
        assertTrue(openRow(device, "近身感应") instanceof DumbDevInfoActivity);
        assertEquals("回家", after(device, "添加关联设备"));
        back(device);
        assertTrue(openRow(device, "床头遥控") instanceof DumbDevInfoActivity);
        // bound to 小美 (the members are loaded with the sign-in data); the picker offers the members with a mobile number
        assertEquals("小美", text(device, R.id.tv_rc_bind_user));
        device.click(R.id.rl_rc_bind_user);
        // The member list is shown in a popup, which may fill only after a load, so the test waits
        // for 小明 before tapping him.
        until(device, () -> find(popup(), "小明") != null);
        tap(device, popup(), "小明");
        assertEquals("小明", waitText(device, R.id.tv_rc_bind_user, "小明", 5000));
        synchronized (store) {
            // The first smart remote entry in the home must now carry the new member's mobile
            // number, which shows the binding reached the server.
            assertEquals("13600136001", store.homeOf("13900139000").smartRc.get(0).get("mobile"));
        }
        back(device);

        // The top activity is used as the message, so a failure names the screen that opened
        // instead.
        assertTrue(String.valueOf(device.top()), openRow(device, "体脂秤") instanceof DumbDevInfoActivity);
        ListView members = (ListView) device.top().findViewById(R.id.lv_user_control_related);
        assertTrue(members.getChildCount() > 0);
        // Clicks the control area of the first member row; a member picker is expected in
        // response.
        members.getChildAt(0).findViewById(R.id.layout_user_control_dev).performClick();
        device.step(500);
        assertTrue("member picker shown", chooserShown());
    }

    /**
     * Finishes whatever activity is on top and steps 500 ms, so the screen below resumes before
     * the next call.
     */
    static void back(Device device) throws Exception {
        device.top().finish();
        device.step(500);
    }

    /** A finger held on the view past the long-press timeout, lifted right after the press turned long. */
    static void longPress(Device device, View v) throws Exception {
        // The up time lies 10 ms past the long-press timeout; with a 500 ms timeout, down is at t0
        // and up is at t0 + 510.
        long t0 = SystemClock.uptimeMillis(), up = t0 + ViewConfiguration.getLongPressTimeout() + 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The lift is posted at uptime up, so it runs only when the device clock is stepped past
        // that time; step(1000) covers any timeout below 990 ms.
        new Handler(Looper.getMainLooper()).postAtTime(
                () -> v.dispatchTouchEvent(MotionEvent.obtain(t0, up, MotionEvent.ACTION_UP, 10, 10, 0)), up);
        device.step(1000);
    }

    /** The text shown right after the given one (a settings row's relation). */
    static String after(Device device, String label) throws Exception {
        // Collects every text on screen in order, and returns the text that follows the first
        // match of label.
        java.util.List<String> texts = new java.util.ArrayList<>();
        device.screen(null, texts);
        int i = texts.indexOf(label);
        // If the label is missing or is the last text, a message listing all texts is returned
        // instead, so a failed assertEquals shows the whole screen.
        return i < 0 || i + 1 >= texts.size() ? "no " + label + " in " + texts : texts.get(i + 1);
    }
}
