/*
 * Tests later app launches against a dedicated CloudServer. The first test signs in and
 * relaunches, expecting InitActivity's built-in splash. It then waits for the startup picture to
 * sync, relaunches, and expects the downloaded picture, no guide, and automatic entry to
 * MainActivity as the demo user. The second test changes the demo account's password on the
 * server, taps login, and expects the "密码错误" toast while staying on LoginActivity, logged out.
 */
package com.brametra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.newmain.LoginActivity;
import com.brametra.mobile.ui.newmain.MainActivity;
import com.brametra.sdk.devicetype.ServerConfig;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;
import stub.cloud.Store;

/** Later runs (splash: built-in, then the event picture synced after login; last user restored) and a refused login. */
@RunWith(RobolectricTestRunner.class)
public class StartAgainJobTest {
    private static CloudServer cloud;

    @BeforeClass
    public static void server() throws Exception {
        // 本类自己的服务器: 测试会改动帐号状态
        cloud = new CloudServer().start(0, 0, 0, 0, true);
        // Points every app URL and the long connection at this server's ports, replacing the
        // defaults from system properties.
        ServerConfig.use("127.0.0.1", cloud.httpPort(), cloud.connPort());
    }

    @Test
    public void secondRunShowsSplashAndRestoresTheLastUser() throws Exception {
        Device device = new Device();
        device.signIn();

        // 再次启动: 引导页已看过 → 自带的启动图 (assets/bg/bg1.png); 数据库中的上次用户自动登录 → 直接进入主界面
        device.launch();
        assertTrue(device.top() instanceof InitActivity);
        View splash = device.top().findViewById(R.id.init_screen);
        assertTrue(splash.isShown());
        // The splash images are told apart by bitmap width: 180 px for the built-in image and 90
        // px for the synced event picture.
        assertEquals(180, ((BitmapDrawable) splash.getBackground()).getBitmap().getWidth());
        device.waitFor(MainActivity.class, 30000);

        // 登录后同步启动图（登录 60 秒后首次）：服务器的活动图下载到本地，下次启动显示它
        for (int t = 0; t < 80000 && AppSettings.getStartupPicJson("").isEmpty(); t += 500) Thread.sleep(500);
        device.launch();
        splash = device.top().findViewById(R.id.init_screen);
        assertEquals(90, ((BitmapDrawable) splash.getBackground()).getBitmap().getWidth());
        assertFalse(device.top().findViewById(R.id.layout_guide).isShown());
        device.waitFor(MainActivity.class, 30000);
        assertEquals(CloudServer.DEMO_MOBILE, UserManager.getUserInfo().mobile);
    }

    @Test
    public void refusedAccountStaysOnLoginWithTheMessage() throws Exception {
        Store.User demo = cloud.store.users.get(CloudServer.DEMO_MOBILE);
        String pwd = demo.password;
        // Changing the password stored on the server makes the app's saved credentials fail at
        // login.
        demo.password = "changed-elsewhere";
        try {
            Device device = new Device();
            device.launch();
            device.step(1000);
            device.click(R.id.btn_skip_guide);
            device.waitFor(LoginActivity.class, 20000);
            device.click(R.id.btn_sure);
            // Polls in 100 ms steps for up to 15 s until the latest toast shows the expected text;
            // the assertion below then checks it.
            for (int t = 0; t < 15000 && !"密码错误".equals(ShadowToast.getTextOfLatestToast()); t += 100) {
                device.step(100);
            }
            assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
            assertTrue(device.top() instanceof LoginActivity);
            assertFalse(UserManager.isLoggedIn());
        } finally {
            // Restored in finally so that a failed assertion does not leave the shared account
            // changed for any test that runs later.
            demo.password = pwd;
        }
    }
}
