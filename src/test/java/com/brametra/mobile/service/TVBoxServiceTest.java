package com.brametra.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.TextUtils;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicetype.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stub.cloud.CloudServer;

/** Login over TVBoxService's link to the stand-in server, and pushes on that link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRuntime.class)
public class TVBoxServiceTest {

    private CloudServer cloud;
    private ServiceController<TVBoxService> service;
    /**
     * Most recent login-result intent, set by the receiver; it is null until a reply arrives, and
     * JUnit's new instance per test starts it at null again.
     */
    private Intent result;

    @Before
    public void setUp() throws Exception {
        // The ports the server actually uses are read back from it and passed to ServerConfig.use.
        cloud = CloudServer.start(0, 0);
        ServerConfig.use("127.0.0.1", cloud.httpPort(), cloud.connPort());
        AppConfig.initUrl();
        // The service is created before any login broadcast is sent, so it is there to receive the
        // request.
        service = Robolectric.buildService(TVBoxService.class).create();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result = intent;
            }
        }, new IntentFilter(ServiceActions.LOGIN_RESULT_ACTION));
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server it is connected to is stopped.
        service.destroy();
        cloud.stop();
    }

    private Intent login(String mobile, String password) throws Exception {
        AccountInfo account = new AccountInfo();
        account.mobile = mobile;
        account.password = password;
        account.auto_login = 1;
        BroadcastHelper.sendLoginBroadcast(account);
        // At most 400 rounds of idling the main looper plus a 50 ms real sleep, about 20 s; the
        // receiver only runs while the main looper is idled, so sleeping alone would not fill
        // result.
        for (int i = 0; i < 400 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no login result", result);
        return result;
    }

    @Test
    public void loginRequestIsAnsweredWithResultAndSession() throws Exception {
        Intent r = login(CloudServer.DEMO_MOBILE, "123456");

        // On failure the service's own message is used as the assertion message.
        assertTrue(r.getStringExtra(ServiceActions.EXTRA_MESSAGE),
                r.getBooleanExtra(ServiceActions.EXTRA_LOGIN_SUCCESS, false));
        assertTrue(UserManager.isLoggedIn());
        assertTrue(UserManager.isOnline());
        assertFalse(TextUtils.isEmpty(UserManager.getSessionId()));
        assertEquals(CloudServer.DEMO_MOBILE, UserManager.getUserInfo().mobile);
        // After a good login the service's channel to the server must be connected.
        assertTrue(TVBoxService.getInstance().getChannel().isConnected());
        // 登录后加载了设备列表: 演示家庭已绑定主机, 进入主界面
        assertTrue(ServiceActions.isDataLoaded());
        assertTrue(WiseDeviceManager.isLoaded());
        assertTrue(WiseDeviceManager.getProductType() != 0);
    }

    @Test
    public void unknownUserGetsFailedResult() throws Exception {
        Intent r = login("19900000000", "x");

        assertFalse(r.getBooleanExtra(ServiceActions.EXTRA_LOGIN_SUCCESS, true));
        assertFalse(UserManager.isLoggedIn());
    }

    @Test
    public void pushedDeviceChangeReachesTheDeviceList() throws Exception {
        login(CloudServer.DEMO_MOBILE, "123456");
        // Takes the first dumb device, so the demo home must have at least one.
        DumbDevice dev = DeviceManager.getDumpDeviceList().get(0);

        // 服务器修改设备后推送 dev.sync dump.modify, 本地列表随之更新
        assertTrue(DumbDeviceApi.modDumbDevice(UserManager.getUserInfo(), dev.dev_id, "推送改名", dev.dev_locate).isSuccess());
        // Polls at most 200 times, 50 ms apart (10 s), for the pushed name to appear in the local
        // list.
        for (int i = 0; i < 200 && !"推送改名".equals(DeviceManager.getDeviceById(dev.dev_id).dev_name); i++) {
            Thread.sleep(50);
        }
        assertEquals("推送改名", DeviceManager.getDeviceById(dev.dev_id).dev_name);
    }
}
