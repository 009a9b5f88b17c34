package com.cy_life.mobile.woxi.dev;

import static org.junit.Assert.assertTrue;

import com.cy_life.mobile.woxi.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start job: launcher, guide, sign-in, main screen with the home's devices from the server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void launcherSignsInAndShowsTheHomesDevices() throws Exception {
        Device device = new Device();
        device.signIn();
        device.click(R.id.rl_tabItemDevCenter);
        device.step(2000);
        List<String> texts = new ArrayList<>();
        device.screen(null, texts);
        // The collected texts are the failure message, so a miss shows what the screen held.
        assertTrue(texts.toString(), texts.contains("小度音箱") && texts.contains("净水器"));
    }
}
