/*
 * Drives the quick controls on the device tab's rows and checks each command's effect in the
 * server's store. It toggles a socket, powers an IR TV and air conditioner, and switches off the
 * wise TV after a direct server call renames it. It also checks that a wrong door lock password is
 * refused, and follows the IR placeholder's add flow. The helpers come from DeviceCenterJobsTest:
 * waitState polls the stored state, and waitReply waits out the loading overlay before the next
 * tap on a row.
 */
package com.brametra.mobile.ui.device;

import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.dumb;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.home;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.inDialog;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.openDeviceTab;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.row;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.tap;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.waitReply;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.waitRow;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.waitState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brametra.mobile.service.PushJobsTest;
import com.brametra.mobile.ui.newmain.customview.SwitchButton;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.Store;

/** The device tab rows' quick controls (own class: the refresh test needs a fresh start). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class DeviceRowControlsJobsTest {

    /**
     * Runs once before the class's tests, so the store exists for waitState and dumb.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void rowQuickControlsCommandTheDevices() throws Exception {
        Device device = openDeviceTab();

        // RC switch: a tap toggles the socket, it does not delete it
        tap(device, row(device, "插座").findViewById(R.id.sbtn_power));
        // The stored status must go to 1 and then back to 0. waitReply between the taps lets the
        // first command's reply finish before the second is sent.
        waitState(device, "插座", "status", 1);
        waitReply(device);
        tap(device, row(device, "插座").findViewById(R.id.sbtn_power));
        waitState(device, "插座", "status", 0);
        // The device must still be in the store after the taps.
        assertNotNull(dumb("插座"));

        // IR TV power and IR air conditioner on/off
        tap(device, row(device, "电视").findViewById(R.id.rl_tv_power));
        // The TV power tap and the air conditioner's on and off controls are each checked through
        // the status stored for that device.
        waitState(device, "电视", "status", 1);
        tap(device, row(device, "空调").findViewById(R.id.view_ac_power_on));
        waitState(device, "空调", "status", 1);
        waitReply(device);
        tap(device, row(device, "空调").findViewById(R.id.view_ac_power_off));
        waitState(device, "空调", "status", 0);

        // wise TV power: the set is on (server status "1"); renamed from another phone, the row still shows on
        // and the first tap turns it off
        Map<String, Object> wiseTv = null;
        // Keeps the last wise map named 智能电视; the later status poll reads this same map.
        for (Map<String, Object> w : home().wise.values()) if ("智能电视".equals(w.get("dev_name"))) wiseTv = w;
        // The rename is sent to the server through PushJobsTest.call for the account, outside the
        // app's own screens, so the app learns the new name from the server.
        PushJobsTest.call("13900139000", "wise/v5/wise_dev.php?eventID=modify.dev", new JSONObject()
                .put("dev_id", wiseTv.get("dev_id")).put("dev_name", "客厅电视").put("dev_locate", "客厅").toString());
        assertNotNull(waitRow(device, "客厅电视", true));
        assertTrue(((SwitchButton) row(device, "客厅电视").findViewById(R.id.sbtn_power)).getSwitchOn());
        tap(device, row(device, "客厅电视").findViewById(R.id.sbtn_power));
        // Polls for up to 5 s for the map's status to equal Integer 0, so the store must keep the
        // status as an Integer.
        for (int t = 0; t < 5000 && !Integer.valueOf(0).equals(wiseTv.get("status")); t += 100) device.step(100);
        assertEquals(0, wiseTv.get("status"));
        waitReply(device);
        assertTrue(!((SwitchButton) row(device, "客厅电视").findViewById(R.id.sbtn_power)).getSwitchOn());

        // door lock: a wrong password is refused
        View lock = row(device, "智能门锁");
        tap(device, lock.findViewById(R.id.iv_door_lock_action));
        ((EditText) inDialog(R.id.et_content)).setText("wrong-password");
        tap(device, inDialog(R.id.btn_ok));
        assertEquals("密码不正确", ShadowToast.getTextOfLatestToast());

        // IR placeholder: + 添加电器 → kind of appliance → the add screen for the hub
        tap(device, row(device, "未知设备").findViewById(R.id.ll_add_ultra_dev_area));
        tap(device, inDialog(R.id.rl_infrared_ac));
        device.waitFor(InfraredDeviceAddActivity.class, 5000);
    }
}
