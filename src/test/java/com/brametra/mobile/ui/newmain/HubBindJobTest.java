package com.brametra.mobile.ui.newmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.ui.user.UserHubBiz;
import com.brametra.mobile.ui.newmain.homepage.HubBindHomeActivity;
import com.brametra.mobile.ui.newmain.homepage.HubBindSettingActivity;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stub.cloud.CloudServer;

/** 主机接入（音箱复位、解绑之后）：复位说明 → 扫描音箱热点 → Wi-Fi 名称（空名不收）与密码 → 配网、授权、查芯片id、hub.rebind → 重新登录回主界面。 */
@RunWith(RobolectricTestRunner.class)
public class HubBindJobTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void bindGuideConfiguresAndBindsTheSpeakerHubAfterAReset() throws Exception {
        Device device = new Device();
        device.signIn();
        // 音箱被复位、解除绑定（设备页菜单所用的同一调用）：云端不再有中控，重新登录后走接入流程
        Map<String, Object> hub;
        synchronized (StandIns.server.store) {
            hub = StandIns.server.store.center(StandIns.server.store.homeOf(CloudServer.DEMO_MOBILE));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        UserHubBiz.unbindHub(String.valueOf(hub.get("chip_id")), String.valueOf(hub.get("product_code")), null);
        device.waitFor(ReLoginActivity.class, 10000);

        // 没有中控：登录后直接进入接入流程的第 0 页
        Activity main = device.waitFor(HubBindSettingActivity.class, 30000);
        assertEquals(main.getString(R.string.hub_dev_name), ((TextView) device.top().findViewById(R.id.tv_title)).getText().toString());
        device.click(R.id.tv_next);
        device.step(300);
        ListView aps = device.top().findViewById(R.id.lv_wifi_ap);
        assertTrue(((TextView) aps.getChildAt(0).findViewById(R.id.wifi_name)).getText().toString().contains("DuerOS"));
        aps.getChildAt(0).performClick();
        device.step(300);

        // 未连 Wi-Fi：名称为空，不能继续
        device.click(R.id.tv_next);
        assertEquals("需要设置网络哦", ShadowToast.getTextOfLatestToast());
        ((TextView) device.top().findViewById(R.id.tv_wifi_name)).setText("HomeNet");
        ((EditText) device.top().findViewById(R.id.et_wifi_psw)).setText("secret88");
        device.click(R.id.tv_next);

        HubBindHomeActivity bind = (HubBindHomeActivity) device.waitFor(HubBindHomeActivity.class, 3000);
        device.waitFor(MainActivity.class, 40000);
        assertEquals("正在更新家庭信息 ...", ((TextView) bind.findViewById(R.id.tv_step_info)).getText().toString());
        assertTrue(WiseDeviceManager.isCenterOnline());
        assertEquals(63059, WiseDeviceManager.getProductCode());
        synchronized (StandIns.server.store) {
            Map<String, Object> bound = StandIns.server.store.center(StandIns.server.store.homeOf(CloudServer.DEMO_MOBILE));
            assertEquals(CloudServer.DEMO_SPEAKER_ID, bound.get("dev_desc"));
            assertEquals(hub.get("dev_addr"), bound.get("dev_addr"));
        }
    }
}
