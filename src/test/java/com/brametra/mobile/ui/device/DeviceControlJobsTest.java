/*
 * Opens each appliance page from the device tab with the DeviceScreens helpers, checks that it
 * shows the device's state, and checks that a control changes it. After each command it waits
 * until the page's loading overlay is gone. A second test sets the hub named 小度音箱 offline in the
 * store, pulls the list down and checks the resource behind the cooker row's picture; it restores
 * the hub in a finally block. A third test toggles two LEDs and adds a mode to the
 * colour-temperature lamp. Device state lives in the store, so later checks see what earlier steps
 * left there.
 */
package com.brametra.mobile.ui.device;

import static com.brametra.mobile.ui.device.DeviceScreens.*;
import static com.cy_life.mobile.woxi.dev.Device.find;
import static com.cy_life.mobile.woxi.dev.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Appliance screens (socket, furnace, smoke stove, purifier, sensor power, temp/hum, touch switch, curtain) and LEDs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class DeviceControlJobsTest {

    /**
     * Runs once before the class's tests, so the store exists for hubOnline and the row lookups.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * Finishes the top activity, and the 500 ms step brings the screen below back on top before
     * the next lookup.
     */
    private static void back(Device device) throws Exception {
        device.top().finish();
        device.step(500);
    }

    /** Each appliance screen from its row: query shows the state, a control changes it. */
    @Test
    public void applianceScreensShowAndChangeState() throws Exception {
        Device device = new Device();
        signIn(device);

        // openRow returns the top activity after the tap, so the instanceof check shows the row
        // led to the expected page.
        assertTrue(openRow(device, "插座") instanceof ElectricitySocketControlActivity);
        String before = text(device, R.id.tv_status);
        device.click(R.id.btn_switch);
        settle(device);
        // The status text must differ after the switch command; the message shows both values when
        // it does not.
        assertTrue(before + " -> " + text(device, R.id.tv_status), !before.equals(text(device, R.id.tv_status)));
        assertTrue(text(device, R.id.text3), text(device, R.id.text3).startsWith("220"));
        menu(device, "详细信息");
        assertTrue(device.top() instanceof DumbDevDetailActivity);
        assertEquals("插座", text(device, R.id.tv_dev_name));
        // Two backs: the first leaves the detail page, the second leaves the socket page.
        back(device);
        back(device);

        assertTrue(openRow(device, "电磁炉") instanceof ElectromagneticFurnaceActivity);
        device.click(R.id.iv_switch);
        settle(device);
        // The switch view's selected state is what shows the furnace as on.
        assertTrue(device.top().findViewById(R.id.iv_switch).isSelected());
        device.click(R.id.iv_adjust_add);
        settle(device);
        // One step up must move the current power off a value starting with "0 ".
        assertTrue(text(device, R.id.tv_curr_power), !text(device, R.id.tv_curr_power).startsWith("0 "));
        back(device);

        assertTrue(openRow(device, "烟灶") instanceof SmokeStoveActivity);
        settle(device);
        View power = device.top().findViewById(R.id.iv_smoke_power);
        // The demo stove starts off in the store, so the first power tap must turn it on.
        assertTrue("demo stove is off", !power.isSelected());
        device.click(R.id.iv_smoke_power);
        settle(device);
        assertTrue(power.isSelected());
        device.click(R.id.iv_smoke_light);
        settle(device);
        assertTrue(device.top().findViewById(R.id.iv_smoke_light).isSelected());
        back(device);

        assertTrue(openRow(device, "净水器") instanceof WaterPurifierActivity);
        settle(device);
        assertEquals("30", text(device, R.id.tv_tds));
        device.click(R.id.iv_rinse);
        settle(device);
        assertEquals("冲洗", text(device, R.id.tv_status));
        back(device);
        // Reopening the purifier checks that the rinse state comes back from the server and is not
        // kept only by the closed page.
        assertTrue(openRow(device, "净水器") instanceof WaterPurifierActivity);
        settle(device);
        assertEquals("still rinsing when opened again", "冲洗", text(device, R.id.tv_status));
        back(device);

        assertTrue(openRow(device, "感应电源") instanceof SensorSwitchPowerActivity);
        String state = text(device, R.id.tv_sensor_state);
        device.click(R.id.iv_sensor_state);
        settle(device);
        assertTrue(state + " -> " + text(device, R.id.tv_sensor_state), !state.equals(text(device, R.id.tv_sensor_state)));
        back(device);
        // After leaving the page, the tab must still list the device; find searches the whole
        // window.
        assertTrue("the tap must not delete the device", find(device.top().getWindow().getDecorView(), "感应电源") != null);

        assertTrue(openRow(device, "温湿度计") instanceof TempAndHumActivity);
        settle(device);
        assertTrue(text(device, R.id.tv_temp_num), text(device, R.id.tv_temp_num).contains("26"));
        back(device);

        assertTrue(openRow(device, "触摸开关") instanceof TouchSwitchControlActivity);
        settle(device);
        assertTrue(text(device, R.id.tv_channel_1_name), text(device, R.id.tv_channel_1_name).startsWith("客厅灯"));
        device.click(R.id.btn_open_all_switch);
        settle(device);
        // Checks the resource id the first channel's background drawable was created from, once
        // all switches are opened.
        assertEquals(R.drawable.img_switch_reverse_on,
                shadowOf(device.top().findViewById(R.id.btn_reverse_switch1).getBackground()).getCreatedFromResId());
        back(device);

        assertTrue(openRow(device, "窗帘") instanceof WiseCurtainControlActivity);
        ((SeekBar) device.top().findViewById(R.id.proportion_seekBar)).setProgress(40);
        menu(device, "窗帘设置");
        assertTrue(device.top() instanceof WiseCurtainSettingsActivity);
        device.click(R.id.btn_reverse_curtain);
        settle(device);
        // Any toast counts; the message shows the toast text, or null if none appeared.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), ShadowToast.getTextOfLatestToast() != null);
    }

    /** The hub goes offline: after a pull-down the cooker's row shows the cooker's own off picture. */
    @Test
    public void offlineCookerRowShowsItsOwnOffPicture() throws Exception {
        Device device = new Device();
        signIn(device);
        try {
            // The hub is set offline before the tab is opened, and the finally block sets it back
            // to "1" so later tests see it online even after a failure.
            hubOnline("0");
            device.click(R.id.rl_tabItemDevCenter);
            DeviceCenterJobsTest.pullDown(device);
            // Polls for up to 15 s, because the row's picture changes only once the reload has
            // reached the list.
            until(device, () -> rowPicture(device, "电磁炉") == R.drawable.icon_dev_electromagnetic_furnace_off);
            assertEquals(R.drawable.icon_dev_electromagnetic_furnace_off, rowPicture(device, "电磁炉"));
        } finally {
            hubOnline("1");
        }
    }

    /**
     * Sets the online value, kept as a string, on each wise map named 小度音箱, under the store's
     * lock.
     */
    private static void hubOnline(String online) {
        synchronized (StandIns.server.store) {
            for (Map<String, Object> w : DeviceCenterJobsTest.home().wise.values())
                if ("小度音箱".equals(w.get("dev_name"))) w.put("online", online);
        }
    }

    /** The resource the picture of the device's row was decoded from (0 while none is shown). */
    private static int rowPicture(Device device, String name) {
        // Returns 0 when the row is not listed, has no iv_dev_type view, or its drawable is not a
        // bitmap.
        View row = DeviceCenterJobsTest.row(device, name);
        ImageView icon = row == null ? null : row.findViewById(R.id.iv_dev_type);
        if (icon == null || !(icon.getDrawable() instanceof BitmapDrawable)) return 0;
        return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** White and colour-temperature LEDs: switch on, the status follows; a mode is added and shown. */
    @Test
    public void whiteAndTempLedsSwitchAndKeepModes() throws Exception {
        Device device = new Device();
        signIn(device);
        assertTrue(openRow(device, "吸顶灯") instanceof WhiteLEDControlActivity);
        settle(device);
        String before = text(device, R.id.tv_switch_status);
        device.click(R.id.btn_switch);
        settle(device);
        assertTrue(before + " -> " + text(device, R.id.tv_switch_status), !before.equals(text(device, R.id.tv_switch_status)));
        back(device);

        // 删除模式 chosen while the server has not yet answered with the lamp's modes: nothing happens
        synchronized (StandIns.server.store) {
            assertTrue(openRow(device, "色温灯") instanceof TempAdjustingLEDControlActivity);
            menu(device, "删除模式");
        }
        // After the lock is released, the page must still switch as usual, showing that the early
        // 删除模式 changed nothing.
        settle(device);
        before = text(device, R.id.tv_switch_status);
        device.click(R.id.btn_switch);
        settle(device);
        assertTrue(before + " -> " + text(device, R.id.tv_switch_status), !before.equals(text(device, R.id.tv_switch_status)));
        View grid = device.top().findViewById(R.id.led_model_gv);
        // 添加 opens the input dialog for the new mode's name.
        tap(device, grid, "添加");
        input(device, "看书");
        until(device, () -> find(grid, "看书") != null);
        // Two more seconds after the mode appears check that it stays in the grid through later
        // updates.
        device.step(2000);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), find(grid, "看书") != null);
    }
}
