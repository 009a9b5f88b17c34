package com.brametra.mobile.ui.newmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.feedback.HelpAndFeedbackActivity;
import com.brametra.mobile.ui.user.ChangePasswordActivity;
import com.brametra.mobile.ui.user.UserInfoActivity;
import com.brametra.mobile.view.AboutUsActivity;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.miririo.log.LogConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;
import stub.cloud.Store;

/** 设置：关于、帮助、用户信息（名字、ID、10 次点头像切换日志）、修改密码、退出登录。 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    private static void clickRow(Device device, int position) throws Exception {
        ListView list = device.top().findViewById(R.id.v_listview);
        list.getChildAt(position).findViewById(R.id.rl_content).performClick();
        device.step(300);
    }

    private static int writeLevel() throws Exception {
        Field f = LogConfig.class.getDeclaredField("writeLevel");
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static void type(Device device, int id, String text) {
        ((EditText) device.top().findViewById(id)).setText(text);
    }

    @Test
    public void settingsAboutHelpUserInfoPasswordAndLogout() throws Exception {
        Device device = new Device();
        device.signIn();
        device.click(R.id.rl_tabItemEhome);
        device.click(com.brametra.sdk.R.id.rl_menu);
        device.waitFor(SettingsActivity.class, 3000);

        clickRow(device, 1);
        TextView appName = device.waitFor(AboutUsActivity.class, 3000).findViewById(R.id.tv_app_name);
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
        int level = writeLevel();
        for (int i = 0; i < 9; i++) info.findViewById(R.id.iv_user_head).performClick();
        assertEquals(level, writeLevel());
        info.findViewById(R.id.iv_user_head).performClick();
        assertTrue(writeLevel() != level);

        // 修改密码（没有入口的界面，按其 Intent 打开）；云端的当前密码设为可输入的 123456
        Store.User user = StandIns.server.store.users.get(CloudServer.DEMO_MOBILE);
        synchronized (StandIns.server.store) {
            user.password = Store.md5("123456");
        }
        info.startActivity(new Intent(info, ChangePasswordActivity.class));
        device.waitFor(ChangePasswordActivity.class, 3000);
        type(device, R.id.edt_reg_pswd, "111111");
        type(device, R.id.edt_new_pswd, "654321");
        type(device, R.id.edt_new_pswd2, "654320");
        device.click(R.id.btn_ok);
        assertEquals("两次输入的密码不一致,请重新输入重复确认密码！", ShadowToast.getTextOfLatestToast());
        type(device, R.id.edt_new_pswd2, "654321");
        device.click(R.id.btn_ok);
        device.step(2000);
        assertTrue("wrong old password refused", device.top() instanceof ChangePasswordActivity);
        type(device, R.id.edt_reg_pswd, "123456");
        device.click(R.id.btn_ok);
        device.waitFor(UserInfoActivity.class, 5000);
        assertEquals("修改用户密码成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("654321", UserManager.getUserInfo().password);
        // 再次登录（ReLoginActivity 用的正是这个保存的密码）时云端认它
        assertEquals(0, StandIns.server.login(CloudServer.DEMO_MOBILE, UserManager.getUserInfo().password, "1").get("ret"));

        device.click(R.id.btn_login_out_user);
        device.waitFor(LoginActivity.class, 5000);
        assertTrue(info.isFinishing());
    }
}
