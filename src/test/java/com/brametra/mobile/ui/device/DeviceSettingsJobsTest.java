package com.brametra.mobile.ui.device;

import static com.brametra.mobile.ui.device.DeviceScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J30: the settings fragments on a device's page: gesture panel, body scale's members. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class DeviceSettingsJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void settingFragmentsShowRelationsAndOfferThem() throws Exception {
        Device device = new Device();
        signIn(device);
        assertTrue(openRow(device, "手势面板") instanceof DumbDevInfoActivity);
        assertEquals("未关联", text(device, R.id.txt_gesture_related));
        device.click(R.id.layout_gesture_related);
        assertTrue("relation menu shown", chooserShown());
        device.top().finish();
        device.step(500);

        assertTrue(String.valueOf(device.top()), openRow(device, "体脂秤") instanceof DumbDevInfoActivity);
        ListView members = (ListView) device.top().findViewById(R.id.lv_user_control_related);
        assertTrue(members.getChildCount() > 0);
        members.getChildAt(0).findViewById(R.id.layout_user_control_dev).performClick();
        device.step(500);
        assertTrue("member picker shown", chooserShown());
    }
}
