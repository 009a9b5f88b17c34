/*
 * Drives the main screen through one signed-in session on a simulated device. It checks tab
 * visibility and titles, the device-tab badge raised by a message broadcast, the hub-offline
 * banner, routing of the "tab" extra through onNewIntent, and exit from settings. Every step
 * reuses the same MainActivity and Device, so the order matters. The hub's online flag is restored
 * before the later steps. Each opened list is finished and MainActivity is awaited before the next
 * intent is sent.
 */
package com.brametra.mobile.ui.newmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.ui.msg.MsgListActivity;
import com.brametra.mobile.ui.security.SecurityListActivity;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 主界面：有主机时首页标签隐藏、设备页在前；设备页提示、主机离线提示、按 tab 打开安防/消息、退出。 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once for the class, before the test builds its Device.
        StandIns.start();
    }

    @Test
    public void tabsBadgesOfflineTipTabExtraAndExit() throws Exception {
        Device device = new Device();
        MainActivity main = (MainActivity) device.signIn();
        // Steps the device 1000 ms so the main screen has settled before its tab views are
        // checked.
        device.step(1000);
        TextView title = main.findViewById(R.id.tv_home_name);
        // 绑定了主机（小度音箱）：首页标签隐藏，显示设备页
        assertFalse(main.findViewById(R.id.rl_tabItemHomePage).isShown());
        assertTrue(main.findViewById(R.id.rl_tabItemMusic).isShown());
        assertEquals("设备", title.getText().toString());
        device.click(R.id.rl_tabItemMusic);
        assertEquals("音乐", title.getText().toString());

        // 设备消息：不在设备页时设备标签出现红点，进入设备页后消失
        main.sendBroadcast(new Intent("msg_dispatch_action"));
        // A 100 ms step gives the broadcast time to be handled before the badge is read.
        device.step(100);
        assertTrue(main.findViewById(R.id.view_dev_tip).isShown());
        device.click(R.id.rl_tabItemDevCenter);
        assertFalse(main.findViewById(R.id.view_dev_tip).isShown());

        // 主机离线：10 秒后显示离线提示，可关闭
        WiseDeviceManager.getCenterDev().b_online = false;
        main.sendBroadcast(new Intent("com.brametra.notice.box_offline"));
        // 11000 ms steps past the 10-second delay, so the banner has had time to appear.
        device.step(11000);
        assertTrue(main.findViewById(R.id.ll_hub_offline).isShown());
        assertEquals("[主机离线]", ((TextView) main.findViewById(R.id.tv_offline_state)).getText().toString());
        device.click(R.id.tv_hub_offline_close);
        assertFalse(main.findViewById(R.id.ll_hub_offline).isShown());
        // The center device comes from a static accessor and stays shared, so its online flag must
        // be set back before the following steps.
        WiseDeviceManager.getCenterDev().b_online = true;

        // 通知带 tab：125 打开安防列表，其它打开消息列表
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("tab", "125"));
        // Finishing the opened list and waiting for MainActivity puts main back on top, so the
        // next onNewIntent starts from the same state.
        device.waitFor(SecurityListActivity.class, 3000).finish();
        device.waitFor(MainActivity.class, 3000);
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("tab", "1"));
        device.waitFor(MsgListActivity.class, 3000).finish();
        device.waitFor(MainActivity.class, 3000);

        // 设置 → 退出 → 确定：主界面带 exit 重新打开并结束
        device.click(R.id.rl_tabItemEhome);
        device.click(com.brametra.sdk.R.id.rl_menu);
        ListView rows = device.waitFor(SettingsActivity.class, 3000).findViewById(R.id.v_listview);
        // Row index 3 is fixed here, so reordering the settings rows would send this click to a
        // different entry.
        rows.getChildAt(3).findViewById(R.id.rl_content).performClick();
        // The positive button of the most recent dialog confirms the exit.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        device.step(500);
        // After 500 ms of steps, main must be finishing, which shows the exit reached it.
        assertTrue(main.isFinishing());
    }
}
