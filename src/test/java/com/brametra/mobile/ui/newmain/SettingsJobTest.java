/*
 * Walks the settings screen in one signed-in session. It opens about, help and user info from list
 * rows and checks the shown name and ID against UserManager. It also toggles the log write level
 * by tapping the avatar, then logs out. Rows are addressed by position, and each child activity is
 * finished before the next row, so settings must be back on top each time. After logout it sends a
 * rebind push for another member through PushJobsTest. It then checks that the app stays on the
 * login page until a fresh launch signs in again.
 */
package com.brametra.mobile.ui.newmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brametra.mobile.service.PushJobsTest;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.feedback.HelpAndFeedbackActivity;
import com.brametra.mobile.ui.user.UserInfoActivity;
import com.brametra.mobile.view.AboutUsActivity;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.miririo.log.LogConfig;
import org.robolectric.RobolectricTestRunner;

/** 设置：关于、帮助、用户信息（名字、ID、10 次点头像切换日志）、退出登录。 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * Clicks the rl_content view of the row at a position in the top activity's list, then steps
     * 300 ms. ListView.getChildAt counts only laid-out children, so the position must be among the
     * rows currently on screen.
     */
    private static void clickRow(Device device, int position) throws Exception {
        ListView list = device.top().findViewById(R.id.v_listview);
        list.getChildAt(position).findViewById(R.id.rl_content).performClick();
        device.step(300);
    }

    /**
     * Reads LogConfig's private writeLevel by reflection. getInt(null) works only for a static
     * field, and it lets the test see a level that is not otherwise exposed.
     */
    private static int writeLevel() throws Exception {
        Field f = LogConfig.class.getDeclaredField("writeLevel");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void settingsAboutHelpUserInfoAndLogout() throws Exception {
        Device device = new Device();
        Activity main = device.signIn();
        device.click(R.id.rl_tabItemEhome);
        device.click(com.brametra.sdk.R.id.rl_menu);
        device.waitFor(SettingsActivity.class, 3000);

        clickRow(device, 1);
        TextView appName = device.waitFor(AboutUsActivity.class, 3000).findViewById(R.id.tv_app_name);
        // The about page must show the app_name string resource, read from the same top activity.
        assertEquals(device.top().getString(R.string.app_name), appName.getText().toString());
        device.top().finish();
        device.waitFor(SettingsActivity.class, 3000);
        clickRow(device, 2);
        device.waitFor(HelpAndFeedbackActivity.class, 3000).finish();
        device.waitFor(SettingsActivity.class, 3000);

        clickRow(device, 0);
        UserInfoActivity info = (UserInfoActivity) device.waitFor(UserInfoActivity.class, 3000);
        device.step(500);
        assertEquals(UserManager.getUserInfo().name, ((TextView) info.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals("ID: " + UserManager.getUserInfo().mobile, ((TextView) info.findViewById(R.id.tv_user_id)).getText().toString());
        // The baseline level is taken before any tap, so the checks below compare against it.
        int level = writeLevel();
        // Nine taps must leave the level unchanged and the tenth must change it, which pins the
        // threshold at exactly ten taps.
        for (int i = 0; i < 9; i++) info.findViewById(R.id.iv_user_head).performClick();
        assertEquals(level, writeLevel());
        info.findViewById(R.id.iv_user_head).performClick();
        assertTrue(writeLevel() != level);

        device.click(R.id.btn_login_out_user);
        device.waitFor(LoginActivity.class, 5000);
        assertTrue(info.isFinishing());
        // 会话已结束：主界面关闭，另一成员换绑主机的推送不再把用户登录回去，再次启动停在登录页
        assertTrue(main.isFinishing());
        // The push is for another member's number and arrives after logout. The loop then steps 10
        // s in 100 ms slices, so any follow-up work has run before the top activity and login flag
        // are checked.
        PushJobsTest.call("13900139000", "du_v1/reg/rebind.php?eventID=hub.rebind", new JSONObject()
                .put("chip_id", "0A1B2C3D4E5F61").put("product_code", "107").put("duer_device_id", "duer_logout_1").toString());
        for (int t = 0; t < 10000; t += 100) device.step(100);
        assertTrue(device.top() instanceof LoginActivity);
        assertFalse(UserManager.isLoggedIn());
        // A fresh launch must again reach login and then main after btn_sure. The long waits of 20
        // s and 30 s leave room for startup and sign-in.
        device.launch();
        device.waitFor(LoginActivity.class, 20000);
        device.click(R.id.btn_sure);
        device.waitFor(MainActivity.class, 30000);
    }
}
