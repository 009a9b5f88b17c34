package com.brametra.mobile.ui.device;

import static com.brametra.mobile.ui.device.DeviceScreens.*;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class DeviceLeftoversJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void probe() throws Exception {
        Device device = new Device();
        signIn(device);
        java.util.List<String> texts = new java.util.ArrayList<>();
        device.click(R.id.rl_tabItemDevCenter);
        device.step(2000);
        device.screen("/tmp/b-tdev3/tab.png", texts);
        System.out.println("TAB " + texts);
        System.out.println("TOP " + openRow(device, "感应开关"));
        texts.clear();
        device.screen("/tmp/b-tdev3/ss.png", texts);
        System.out.println("SS " + texts);
    }
}
