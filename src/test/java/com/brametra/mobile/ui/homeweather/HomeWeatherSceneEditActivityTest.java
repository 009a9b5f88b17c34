/*
 * Opens HomeWeatherSceneEditActivity with a fixed ClimateScene, presses save without touching any
 * picker, and checks that the activity returns RESULT_OK with its change flag false.
 */
package com.brametra.mobile.ui.homeweather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.d.model.ClimateScene;
import com.brametra.mobile.sync.UserManager;
import com.cy_life.mobile.woxi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J7：家庭天气配置，未改动就保存时以 RESULT_OK 返回、不标记改动。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRuntime.class)
public class HomeWeatherSceneEditActivityTest {

    /**
     * The helper needs UserManager initialised before the activity is built, and it passes the
     * scene under the "scene_content" extra.
     */
    private static Activity saveUnscrolled(ClimateScene scene) {
        UserManager.init(RuntimeEnvironment.getApplication());
        Intent intent = new Intent().putExtra("scene_content", scene);
        Activity activity = Robolectric.buildActivity(HomeWeatherSceneEditActivity.class, intent).setup().get();
        // Clicks save at once, so the pickers keep the values derived from the stored ranges.
        activity.findViewById(R.id.sub_title_bar_button_layout12).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return activity;
    }

    @Test
    public void savedRangeKeepsTheStoredOne() {
        ClimateScene scene = new ClimateScene();
        scene.scene_id = "w1";
        scene.temp_low = 24;
        scene.temp_high = 26;
        scene.humi_low = 50;
        scene.humi_high = 70;
        Activity activity = saveUnscrolled(scene);
        Intent result = shadowOf(activity).getResultIntent();
        // The default is true, so false here proves the extra was set to false.
        assertEquals(false, result.getBooleanExtra("b_change", true));
    }
}
