/*
 * Holds the device tab's end-to-end test and the helpers that the other device test classes
 * import. The helpers read the server's store for the signed-in account's home, find list rows by
 * text, and poll the device until a row, a stored state or a reply shows up. The test has the
 * server announce new devices, ignores one, and confirms two into the study, one of which then
 * also gets Wi-Fi settings. It then renames a device in the store and pulls the list down to
 * reload it. Every store read holds the store's monitor.
 */
package com.brametra.mobile.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brametra.mobile.sync.UserManager;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.Store;

/** The device center tab (list, pull-down refresh), confirming a new device; helpers for the tab's other tests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class DeviceCenterJobsTest {

    /**
     * Runs once before the class's tests, so StandIns.server exists before any store read.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * Keys the store's homes by the mobile number the app holds as signed in, so a sign-in must
     * come first.
     */
    static Store.Home home() {
        return StandIns.server.store.homeOf(UserManager.getUserInfo().mobile);
    }

    /**
     * Returns the first map in the home's dumb collection whose dev_name equals the name, or null.
     * The loop holds the store's monitor while it iterates.
     */
    static Map<String, Object> dumb(String name) {
        synchronized (StandIns.server.store) {
            for (Map<String, Object> d : home().dumb.values()) if (name.equals(d.get("dev_name"))) return d;
        }
        return null;
    }

    /**
     * Finds the device's id in its dumb map, then the key in the home's state entry for that id.
     * The cast requires the id to be stored as an Integer, and an unknown name throws a
     * NullPointerException.
     */
    static Object state(String name, String key) {
        synchronized (StandIns.server.store) {
            return home().state.get((Integer) dumb(name).get("id")).get(key);
        }
    }

    /** The list row (a child of the RecyclerView) whose device name or request text holds the given text. */
    static View row(Device device, String text) {
        // Only the children the RecyclerView has attached are searched, so a row outside them is
        // reported as absent.
        ViewGroup list = device.top().findViewById(R.id.arv_content);
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            TextView name = c.findViewById(R.id.tv_dev_name), request = c.findViewById(R.id.device_content);
            // The name must match exactly, but the request text only has to contain the argument.
            // For example "发现 “多余的灯” 设备" is found both by its full text and by any part of it.
            if (name != null && name.getText().toString().equals(text)) return c;
            if (request != null && request.getText().toString().contains(text)) return c;
        }
        return null;
    }

    static View waitRow(Device device, String text, boolean present) throws Exception {
        // Waits up to 15 s until a row's presence equals present, then looks it up once more. When
        // present is false, a null result is the success case.
        for (int t = 0; t < 15000 && (row(device, text) != null) != present; t += 100) device.step(100);
        return row(device, text);
    }

    static void waitState(Device device, String name, String key, int value) throws Exception {
        // Both sides are compared as strings, so a stored Integer 1 and a stored "1" both meet
        // value 1. The message carries the latest toast, so a failure the app reported shows in
        // the assertion.
        for (int t = 0; t < 10000 && !String.valueOf(value).equals(String.valueOf(state(name, key))); t += 100) device.step(100);
        assertEquals(name + " " + key + " (toast: " + ShadowToast.getTextOfLatestToast() + ")", String.valueOf(value),
                String.valueOf(state(name, key)));
    }

    static void tap(Device device, View v) throws Exception {
        // Asserts the view is shown before clicking, so a hidden control fails the test instead of
        // being clicked silently; the 200 ms step then runs the click's work.
        assertTrue(v.isShown());
        v.performClick();
        device.step(200);
    }

    /** Until the command's reply is shown: the tab's loading overlay is gone again. */
    static void waitReply(Device device) throws Exception {
        // Looks up the overlay from the root of the list's window. If there is none, nothing is
        // awaited; otherwise it polls up to 10 s.
        View progress = device.top().findViewById(R.id.arv_content).getRootView().findViewById(R.id.progress);
        for (int t = 0; t < 10000 && progress != null && progress.isShown(); t += 100) device.step(100);
    }

    static View inDialog(int id) {
        // The latest dialog must still be showing, but the id lookup inside it may return null.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", d != null && d.isShowing());
        return d.findViewById(id);
    }

    static Device openDeviceTab() throws Exception {
        Device device = new Device();
        try {
            device.signIn();
        } catch (AssertionError e) {
            // a later test of the same JVM: the start finds the user still signed in
            device.waitFor(com.brametra.mobile.ui.newmain.MainActivity.class, 30000);
        }
        // Waits for the 净水器 row as the sign that the list has loaded from the server.
        device.click(R.id.rl_tabItemDevCenter);
        waitRow(device, "净水器", true);
        return device;
    }

    @Test
    public void newDeviceIsConfirmedIntoTheListAndPullDownReloads() throws Exception {
        Device device = openDeviceTab();
        View tv = row(device, "电视");
        assertNotNull("demo devices listed", tv);
        // The demo TV row is expected to show 客厅 as its location.
        assertEquals("客厅", ((TextView) tv.findViewById(R.id.tv_location)).getText().toString());

        // the hub finds two devices: one is ignored, one confirmed into the study
        StandIns.server.announceNewDevice(home().id, "0A0B0C0D0E0F21", 38, "新调光灯", 0);
        // A second announcement gives a request row that is cancelled, and its row must then
        // disappear.
        StandIns.server.announceNewDevice(home().id, "0A0B0C0D0E0F22", 24, "多余的灯", 0);
        assertNotNull(waitRow(device, "发现 “多余的灯” 设备", true));
        tap(device, row(device, "发现 “多余的灯” 设备").findViewById(R.id.btn_device_cancel));
        assertNull(waitRow(device, "发现 “多余的灯” 设备", false));

        // Confirming opens the location dialog, where the study choice completes the add.
        tap(device, waitRow(device, "发现 “新调光灯” 设备", true).findViewById(R.id.btn_device_ok));
        tap(device, inDialog(R.id.rl_study));
        View added = waitRow(device, "新调光灯", true);
        assertNull(waitRow(device, "发现 “新调光灯” 设备", false));
        // The stored dev_locate, the toast and the row's location must all show the study.
        assertEquals("书房", dumb("新调光灯").get("dev_locate"));
        assertEquals("添加新设备成功", ShadowToast.getTextOfLatestToast());
        assertEquals("书房", ((TextView) waitRow(device, "新调光灯", true).findViewById(R.id.tv_location)).getText().toString());

        // the hub announces a new Wi-Fi speaker: confirmed into the study, its Wi-Fi set at the address it reported
        StandIns.server.announceNewWise(home().id, "0A0B0C0D0E0F31", 27, "书房音箱", 0, "00000A0B31");
        tap(device, waitRow(device, "发现 “书房音箱” 设备", true).findViewById(R.id.btn_device_ok));
        tap(device, inDialog(R.id.rl_study));
        assertNull(waitRow(device, "发现 “书房音箱” 设备", false));
        // Gives the Wi-Fi dialog up to 5 s to replace the location dialog as the latest one before
        // its fields are filled.
        for (int t = 0; t < 5000 && ShadowDialog.getLatestDialog().findViewById(R.id.edt_wifi_name) == null; t += 100) device.step(100);
        ((EditText) inDialog(R.id.edt_wifi_name)).setText("study-5g");
        ((EditText) inDialog(R.id.edt_wifi_pswd)).setText("12345678");
        // Pressing OK sends the settings. The loop then polls the store's wise maps for the
        // speaker, keeping the last map with that name, until its ssid is study-5g.
        inDialog(R.id.btn_ok).performClick();
        Map<String, Object> speaker = null;
        for (int t = 0; t < 10000 && (speaker == null || !"study-5g".equals(speaker.get("ssid"))); t += 100) {
            device.step(100);
            synchronized (StandIns.server.store) {
                for (Map<String, Object> w : home().wise.values()) if ("书房音箱".equals(w.get("dev_name"))) speaker = w;
            }
        }
        assertEquals("study-5g", speaker.get("ssid"));

        // a change the app was not told of shows after a pull-down
        synchronized (StandIns.server.store) {
            // The rename is made in the store under its lock without notifying the app, so only
            // the pull-down refresh below can show it.
            dumb("净水器").put("dev_name", "厨房净水器");
        }
        pullDown(device);
        assertNotNull("after pull-down (toast: " + ShadowToast.getTextOfLatestToast() + ")", waitRow(device, "厨房净水器", true));
    }

    static void pullDown(Device device) throws Exception {
        // Synthesizes a drag on the refresh layout: a down at y 100, moves in 20 px steps from 120
        // to 900 over 900 ms of event time, and an up at y 900 at 1000 ms.
        View list = device.top().findViewById(R.id.pullToRefreshLayout);
        long t0 = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 900; y += 20)
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0 + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0 + 1000, android.view.MotionEvent.ACTION_UP, 100, 900, 0));
        // the layout's ViewFlinger re-posts itself until its Scroller is done: one task per 10 ms frame
        for (int i = 0; i < 300; i++) {
            // Each of the 300 rounds moves the clock 10 ms and runs one main-looper task, giving
            // up to 3 s for the release animation.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        // A further 500 ms lets the reload that the refresh started run.
        device.step(500);
    }
}
