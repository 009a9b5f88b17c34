/*
 * Drives the device tab to a blood pressure monitor's info page and assigns one of the monitor's
 * users to a home member through a popup picker. It then checks both the binding the server's
 * store holds and the member text on the user's row, before and after the page is reopened. It
 * reuses the tab helpers of DeviceCenterJobsTest (openDeviceTab, row, tap, dumb, home). Every wait
 * is a polling loop that steps the device 100 ms at a time up to a limit.
 */
package com.brametra.mobile.ui.device;

import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.dumb;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.home;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.openDeviceTab;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.row;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.cloud.Store;

/** The settings fragments on a device's info page (blood pressure monitor's users). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class BloodPressureUsersJobTest {

    /**
     * Runs once before the class's tests, so StandIns.server and its store exist for the reads
     * below.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * Depth-first search, children in order, for the first TextView whose text equals the argument
     * exactly, or null if none does. A matching view is returned before its own children are
     * searched.
     */
    static View text(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = text(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void bloodPressureUserIsBoundToAMember() throws Exception {
        Device device = openDeviceTab();
        // The monitor's row opens its info page from the rl_device area; the extra second lets the
        // page load what the server holds.
        tap(device, row(device, "血压计").findViewById(R.id.rl_device));
        device.waitFor(DumbDevInfoActivity.class, 5000);
        device.step(1000);
        // the binding the server holds shows right after sign-in
        assertEquals("演示用户", related(device, "用户A"));
        // The label is nested inside its row, so the loop below climbs parents until it reaches
        // the layout_user_control_dev view, which takes the tap.
        View userB = text(device.top().getWindow().getDecorView(), "用户B");
        assertNotNull("用户B row", userB);
        View rowB = userB;
        while (rowB.getId() != R.id.layout_user_control_dev) rowB = (View) rowB.getParent();
        tap(device, rowB);
        PopupWindow popup = null;
        // Polls for up to 10 s (100 rounds of 100 ms) until Robolectric reports a popup window,
        // and takes the latest one as the member picker.
        for (int t = 0; t < 10000 && popup == null; t += 100) {
            device.step(100);
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        assertNotNull("member picker", popup);
        ListView members = popup.getContentView().findViewById(R.id.lv_locate_list);
        View wife = text(members, "小美");
        // performItemClick needs the adapter position of the member's view; the same number is
        // passed as the item id.
        int pos = members.getPositionForView(wife);
        members.performItemClick(wife, pos, pos);
        // devId is a String, so the equals check below matches only if the store keeps dev_id as a
        // String.
        String devId = String.valueOf(dumb("血压计").get("id"));
        Store.User who = StandIns.server.store.users.get("13900139000");
        boolean bound = false;
        // Polls up to 10 s for a udr entry that joins this device, channel "3" and the account's
        // user id. The |= keeps the flag once any entry has matched.
        for (int t = 0; t < 10000 && !bound; t += 100) {
            device.step(100);
            // The store is read under its monitor, the same lock the other store reads in these
            // tests take.
            synchronized (StandIns.server.store) {
                for (Map<String, Object> u : home().udr)
                    bound |= devId.equals(u.get("dev_id")) && "3".equals(String.valueOf(u.get("dev_channel")))
                            && who.userId.equals(u.get("user_id"));
            }
        }
        assertTrue("set.udr for 用户B", bound);
        // The row's text can lag behind the store, so it gets up to 5 s of its own to update.
        for (int t = 0; t < 5000 && !"小美".equals(related(device, "用户B")); t += 100) device.step(100);
        assertEquals("小美", related(device, "用户B"));

        // the saved binding shows again when the page is re-opened
        device.top().finish();
        // Finishing the info page returns to the tab; the reopened page must show the binding
        // again from what the server returns.
        device.step(500);
        tap(device, row(device, "血压计").findViewById(R.id.rl_device));
        device.waitFor(DumbDevInfoActivity.class, 5000);
        device.step(1000);
        assertEquals("小美", related(device, "用户B"));
    }

    /** The member shown on the row of the monitor's user. */
    static String related(Device device, String user) {
        // If the label is absent, text returns null and the getId call below throws; otherwise
        // this climbs to the row and reads its txt_dev_cond_related text.
        View row = text(device.top().getWindow().getDecorView(), user);
        while (row.getId() != R.id.layout_user_control_dev) row = (View) row.getParent();
        return ((TextView) row.findViewById(R.id.txt_dev_cond_related)).getText().toString();
    }
}
