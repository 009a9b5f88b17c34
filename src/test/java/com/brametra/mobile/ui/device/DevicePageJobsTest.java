/*
 * Runs through the title-bar menu of a sensor's page (rename, move to the kitchen, delete). On the
 * speaker hub it plays the next song, then renames the hub on its detail page and renames it back,
 * so the store keeps the name that other tests look up. Each step waits on the shown text or the
 * top activity through DeviceScreens.until or waitText.
 */
package com.brametra.mobile.ui.device;

import static com.brametra.mobile.ui.device.DeviceScreens.*;
import static com.cy_life.mobile.woxi.dev.Device.find;
import static com.cy_life.mobile.woxi.dev.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dumb and wise device pages' menus (detail, rename, location, delete). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class DevicePageJobsTest {

    /**
     * Runs once before the class's tests, so the store exists for the sign-in and the page loads.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** A sensor's page: rename and move through the menu, then delete it. */
    @Test
    public void dumbDevicePageRenamesMovesAndDeletes() throws Exception {
        Device device = new Device();
        signIn(device);
        assertTrue(openRow(device, "走廊感应") instanceof DumbDevInfoActivity);
        menu(device, "修改名称");
        input(device, "走廊人体");
        // waitText polls up to 5 s and returns the shown title for the assertion.
        assertEquals("走廊人体", waitText(device, R.id.tv_title, "走廊人体", 5000));
        menu(device, "修改位置");
        // The location dialog's kitchen entry is clicked directly; the location text then must
        // come to contain 厨房.
        dialog().findViewById(R.id.rl_kitchen).performClick();
        until(device, () -> text(device, R.id.tv_location).contains("厨房"));
        assertTrue(text(device, R.id.tv_location), text(device, R.id.tv_location).contains("厨房"));
        menu(device, "删除设备");
        // Confirming the delete must close the sensor's page within the wait.
        dialog().findViewById(R.id.btn_positive).performClick();
        until(device, () -> !(device.top() instanceof DumbDevInfoActivity));
        assertTrue(device.top().getClass().getName(), !(device.top() instanceof DumbDevInfoActivity));
    }

    /** The speaker hub's page plays the next song; its 详细信息 page renames the hub (and back). */
    @Test
    public void speakerHubPlaysAndItsDetailPageRenames() throws Exception {
        Device device = new Device();
        signIn(device);
        openRow(device, "小度音箱");
        // If the row opens the control page, the song is tested there and the menu then leads to
        // the detail page; otherwise the row must have opened the detail page directly.
        if (device.top() instanceof SpeakerHubControlActivity) {
            String song = text(device, R.id.tv_song_name);
            device.click(R.id.btn_next_song);
            until(device, () -> !song.equals(text(device, R.id.tv_song_name)));
            assertTrue(song + " -> " + text(device, R.id.tv_song_name) + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
                    !song.equals(text(device, R.id.tv_song_name)) && !text(device, R.id.tv_song_name).isEmpty());
            menu(device, "详细信息");
        }
        assertTrue(device.top().getClass().getName(), device.top() instanceof WiseDevDetailActivity);
        device.click(R.id.rl_dev_name);
        input(device, "客厅音箱");
        assertEquals("客厅音箱", waitText(device, R.id.tv_dev_name, "客厅音箱", 10000));
        // Renames the hub back so the name 小度音箱 that other tests look up holds again.
        device.click(R.id.rl_dev_name);
        input(device, "小度音箱");
        assertEquals("小度音箱", waitText(device, R.id.tv_dev_name, "小度音箱", 10000));
    }
}
