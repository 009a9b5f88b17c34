/*
 * Tests the "我的" room page. After sign-in it must show the living room's temperature and humidity,
 * and pressing optimise flips the button between its two labels. The settings page then saves a
 * 26℃ best temperature, and the test checks the scene range on the server and in SceneCache. Two
 * rounds then set and save a time window, and the server must end with two timers for the scene.
 * The test feeds the edit result back through MainActivity.onActivityResult.
 */
package com.brametra.mobile.ui.newmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.brametra.mobile.biz.BaseServiceBiz;
import com.brametra.mobile.d.model.ClimateScene;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.homeweather.HomeWeatherSceneEditActivity;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.mobile.ui.wheelview.WheelView;
import com.brametra.mobile.view.PickerView;
import com.brametra.sdk.api.ApiResult;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

/** “我的”标签：登录后房间页显示客厅的温湿度，一键优化/停止优化切换家庭天气；房间设置改温度范围、时间段并保存。 */
@RunWith(RobolectricTestRunner.class)
public class EHomeJobTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * Collects the texts that Device.screen reports for the current screen, for use in assertion
     * messages and lookups.
     */
    private static List<String> texts(Device device) throws Exception {
        List<String> texts = new ArrayList<>();
        device.screen(null, texts);
        return texts;
    }

    @Test
    public void roomShowsClimateAndOptimizeTogglesTheScene() throws Exception {
        Device device = new Device();
        device.signIn();
        device.click(R.id.rl_tabItemEhome);
        device.step(3000);
        List<String> texts = texts(device);
        // The list of texts is the failure message, so a mismatch shows everything on screen.
        assertTrue(texts.toString(), texts.contains("客厅") && texts.contains("30℃") && texts.contains("55%"));

        TextView optimize = device.top().findViewById(R.id.tv_auto_optimize);
        String before = optimize.getText().toString();
        // The starting label depends on the scene state left in the server, so either label is
        // accepted.
        assertTrue(before, before.equals("停止优化") || before.equals("一键优化"));
        device.click(R.id.rl_auto_optimize);
        for (int i = 0; i < 50 && before.equals(optimize.getText().toString()); i++) device.step(100);
        // The new label must be the other one. On failure the latest toast text is shown.
        assertTrue(ShadowToast.getTextOfLatestToast(), before.equals("停止优化")
                ? optimize.getText().toString().equals("一键优化") : optimize.getText().toString().equals("停止优化"));

        // 房间设置 → 家庭天气配置：选 26℃ 保存 → 场景温度范围 25..27 存到服务器
        device.click(R.id.iv_setting);
        HomeWeatherSceneEditActivity edit = (HomeWeatherSceneEditActivity) device.waitFor(HomeWeatherSceneEditActivity.class, 3000);
        ((PickerView) edit.findViewById(R.id.best_temp)).setSelectItem("26℃");
        device.click(R.id.sub_title_bar_button_layout12);
        assertTrue(edit.isFinishing());
        MainActivity main = (MainActivity) device.waitFor(MainActivity.class, 3000);
        // Delivers the edit activity's result to MainActivity by hand with request code 101.
        main.onActivityResult(101, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        for (int i = 0; i < 50 && !"场景修改成功".equals(ShadowToast.getTextOfLatestToast()); i++) device.step(100);
        assertEquals("场景修改成功", ShadowToast.getTextOfLatestToast());
        String sceneId = ((ClimateScene) shadowOf(edit).getResultIntent().getSerializableExtra("scene_content")).scene_id;
        ApiResult saved = BaseServiceBiz.getSceneList(UserManager.getUserInfo(), "3", sceneId);
        assertTrue(saved.isSuccess());
        ClimateScene scene = (ClimateScene) SceneCache.getScene(sceneId);
        // A 26℃ pick is saved as one degree either side: 25..27.
        assertEquals(25, scene.temp_low);
        assertEquals(27, scene.temp_high);

        // 时间段：设置并保存（两个定时）→ 再打开显示该时间段 → 改结束时间后保存，服务器上仍是这两个定时
        String window = null;
        for (int round = 0; round < 2; round++) {
            device.click(R.id.iv_setting);
            edit = (HomeWeatherSceneEditActivity) device.waitFor(HomeWeatherSceneEditActivity.class, 3000);
            TextView time = edit.findViewById(R.id.txt_auto_optimize_time);
            // In round 1 the time field must show the window saved in round 0.
            if (window != null) {
                assertEquals(window, time.getText().toString());
            }
            device.click(R.id.ll_auto_optimize_time);
            // With a window already set, a confirm dialog comes first and is accepted before the
            // time picker opens.
            if (window != null) {
                ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
            }
            android.view.Window dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow();
            ((WheelView) dialog.findViewById(R.id.end_time_hour)).setCurrentItem(20 + round);
            dialog.findViewById(R.id.positive_button).performClick();
            window = time.getText().toString();
            // Clearing the last toast makes the wait below see only this save's success toast.
            ShadowToast.reset();
            device.click(R.id.sub_title_bar_button_layout12);
            for (int i = 0; i < 50 && !"场景修改成功".equals(ShadowToast.getTextOfLatestToast()); i++) device.step(100);
            assertEquals("场景修改成功", ShadowToast.getTextOfLatestToast());
            device.step(1000);
        }
        int timers = 0;
        synchronized (StandIns.server.store) {
            for (java.util.Map<String, Object> t : StandIns.server.store.homeOf(CloudServer.DEMO_MOBILE).timers) {
                if (sceneId.equals(t.get("uc_scene_id"))) timers++;
            }
        }
        // Two timers after two saves means the second save replaced the first window's timers
        // rather than adding to them.
        assertEquals(2, timers);
    }
}
