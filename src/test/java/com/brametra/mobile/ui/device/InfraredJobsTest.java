/*
 * Tests infrared appliances in a signed-in app. TV and fan remote keys are checked against the
 * last key or command the store records for each device. The TV is renamed on its detail page and
 * then renamed back, and a fan and a TV are each added through the IR hub's add row, with the
 * brand picked in a dialog or popup and checked in the saved record. The helpers home, dumb and
 * state read the server's store under its lock, and DoorLockJobsTest uses them too.
 */
package com.brametra.mobile.ui.device;

import static com.brametra.mobile.ui.device.DeviceScreens.*;
import static com.cy_life.mobile.woxi.dev.Device.find;
import static com.cy_life.mobile.woxi.dev.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.cloud.Store;

/** IR appliances: TV remote and its detail page, fan page, adding an appliance to the IR hub. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class InfraredJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    static Store.Home home() {
        // Returns the first home in the store's iteration order.
        return StandIns.server.store.homes.values().iterator().next();
    }

    /** The stand-in's record of the home's device of this name. */
    static Map<String, Object> dumb(String name) {
        synchronized (StandIns.server.store) {
            // Returns the first record whose dev_name matches; an AssertionError is thrown if none
            // does.
            for (Map<String, Object> d : home().dumb.values()) if (name.equals(d.get("dev_name"))) return d;
        }
        throw new AssertionError("no device " + name);
    }

    static Map<String, Object> state(String name) {
        synchronized (StandIns.server.store) {
            // Looks up the device's id, cast to Integer, and returns its entry in the home's
            // state, which is null if the id has no state. dumb takes the same lock again, which
            // Java's reentrant monitors allow.
            return home().state.get((Integer) dumb(name).get("id"));
        }
    }

    /** TV: a remote key reaches the set; 详细信息 renames it; the fan's page sends a key and opens its detail; a fan is added. */
    @Test
    public void tvRemoteKeysAndDetailRename() throws Exception {
        Device device = new Device();
        signIn(device);
        assertTrue(openRow(device, "电视") instanceof InfraredTVControlActivity);
        device.click(R.id.btn_tv_mute);
        settle(device);
        assertEquals("mute", state("电视").get("last_key"));
        menu(device, "详细信息");
        assertTrue(device.top() instanceof InfraredDevDetailActivity);
        // waitText waits up to 10 s for the brand 索尼 to load onto the detail page.
        assertEquals("索尼", waitText(device, R.id.txt_ctl_factory, "索尼", 10000));
        device.click(R.id.rl_dev_name);
        input(device, "客厅电视");
        assertEquals("客厅电视", waitText(device, R.id.tv_dev_name, "客厅电视", 10000));
        device.click(R.id.rl_dev_name);
        input(device, "电视");
        // The name is set back to 电视 so that later lookups by that name still find the set.
        assertEquals("电视", waitText(device, R.id.tv_dev_name, "电视", 10000));
        device.top().finish();
        device.step(500);
        device.top().finish();
        // The two finishes close the detail page and then the TV page.
        device.step(500);

        assertTrue(openRow(device, "风扇") instanceof FanControlActivity);
        device.click(R.id.iv_fan_speed);
        settle(device);
        // The fan's speed key is recorded as last_cmd, not as last_key as the TV's is.
        assertEquals("speed", state("风扇").get("last_cmd"));
        menu(device, "详细信息");
        assertTrue(device.top() instanceof InfraredDevDetailActivity);
        settle(device);
        assertEquals("风扇", text(device, R.id.txt_ctl_type_chosen));
        // a fan: the brand dialog lists the fan brands; the one ticked is saved with its model
        device.top().finish();
        device.step(500);
        device.top().finish();
        device.step(500);
        openRow(device, "+ 添加电器");
        // The add row opens a chooser dialog, and rl_infrared_fan picks a fan.
        dialog().findViewById(R.id.rl_infrared_fan).performClick();
        device.step(1000);
        settle(device);
        device.click(R.id.rl_dev_name);
        input(device, "卧室风扇");
        device.click(R.id.layout_ctl_factory_model);
        android.view.View fans = dialog().getWindow().getDecorView();
        tap(device, fans, "艾美特");
        // The ticked brand is taken when btn_ok is clicked in the brand dialog.
        fans.findViewById(R.id.btn_ok).performClick();
        device.step(500);
        assertEquals("艾美特", text(device, R.id.txt_ctl_factory));
        // The title bar's right action saves the appliance, after which the add screen must close.
        device.click(R.id.tv_title_right);
        settle(device);
        assertTrue("saved and closed", !(device.top() instanceof InfraredDeviceAddActivity));
        Map<String, Object> fan = dumb("卧室风扇");
        assertEquals("风扇", fan.get("ctl_type"));
        // The record holds the brand as Airmate while the screen shows 艾美特.
        assertEquals("Airmate", fan.get("ctl_factory"));
    }

    /** The IR hub's "+ 添加电器": chooser → TV → brand and model → 确定 adds the TV to the home. */
    @Test
    public void applianceIsAddedToTheIrHub() throws Exception {
        Device device = new Device();
        signIn(device);
        openRow(device, "+ 添加电器");
        Dialog chooser = dialog();
        chooser.findViewById(R.id.rl_infrared_tv).performClick();
        device.step(1000);
        assertTrue(device.top() instanceof InfraredDeviceAddActivity);
        settle(device);
        device.click(R.id.rl_dev_name);
        input(device, "卧室电视");
        device.click(R.id.layout_ctl_factory_model);
        settle(device);
        android.view.View brands = popup();
        // The brand popup may fill after a load, so the test waits for 三星 before tapping it.
        until(device, () -> find(brands, "三星") != null);
        tap(device, brands, "三星");
        settle(device);
        // SelectRemoteOk confirms the brand and model, and the chosen brand then shows in
        // txt_ctl_factory.
        brands.findViewById(R.id.SelectRemoteOk).performClick();
        settle(device);
        assertEquals("三星", text(device, R.id.txt_ctl_factory));
        device.click(R.id.tv_title_right);
        settle(device);
        assertTrue("saved and closed", !(device.top() instanceof InfraredDeviceAddActivity));
        Map<String, Object> tv = dumb("卧室电视");
        assertEquals("电视", tv.get("ctl_type"));
        // The saved TV record must hold Samsung as its brand while the screen shows 三星.
        assertEquals("Samsung", tv.get("ctl_factory"));
    }
}
