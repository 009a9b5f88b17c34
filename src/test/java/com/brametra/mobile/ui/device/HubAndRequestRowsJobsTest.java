package com.brametra.mobile.ui.device;

import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.home;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.openDeviceTab;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.row;
import static com.brametra.mobile.ui.device.DeviceScreens.*;
import static com.cy_life.mobile.woxi.dev.Device.find;
import static com.cy_life.mobile.woxi.dev.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.ui.newmain.ReLoginActivity;
import com.brametra.sdk.device2.DeviceInfo;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The IR placeholder row, a request row at the push, renaming and unbinding the hub. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class HubAndRequestRowsJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void placeholderRequestRenameAndUnbind() throws Exception {
        Device device = openDeviceTab();

        // The IR hub's own placeholder row (the app makes it; the server holds none)
        List<String> texts = new ArrayList<>();
        device.screen(null, texts);
        assertEquals(texts.toString(), 1, Collections.frequency(texts, "+ 添加电器"));
        assertTrue(row(device, "未知设备").findViewById(R.id.ll_add_ultra_dev_area).isShown());

        // The request row comes with the new_dev push, not with the list's 30 s timer
        StandIns.server.announceNewDevice(home().id, "0A0B0C0D0E0F41", 24, "新白灯", 0);
        for (int t = 0; t < 3000 && row(device, "发现 “新白灯” 设备") == null; t += 100) device.step(100);
        assertNotNull(row(device, "发现 “新白灯” 设备"));

        // The hub's page menu: renamed (the push rebuilds its record), re-opened, unbind (last) removes the hub and signs in again
        openRow(device, "小度音箱");
        menu(device, "修改名称");
        input(device, "客厅主机");
        DeviceInfo hub = WiseDeviceManager.getCenterDev();
        until(device, () -> WiseDeviceManager.getCenterDev() != hub);
        back(device);
        openRow(device, "客厅主机");
        menu(device, "解除绑定");
        dialog().findViewById(R.id.btn_positive).performClick();
        device.waitFor(ReLoginActivity.class, 10000);
        synchronized (StandIns.server.store) {
            assertTrue(StandIns.server.store.center(home()) == null);
        }
    }

    static void back(Device device) throws Exception {
        device.top().finish();
        device.step(500);
    }
}
