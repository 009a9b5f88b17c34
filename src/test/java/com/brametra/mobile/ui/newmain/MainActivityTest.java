package com.brametra.mobile.ui.newmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.ui.newmain.customview.TabItemView;
import com.cy_life.mobile.woxi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** 主界面：四个标签，点“我的”显示家庭页。 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRuntime.class)
public class MainActivityTest {

    @Test
    public void ehomeTabShowsTheHomeFragment() {
        WiseDeviceManager.setProductType2(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull((TabItemView) activity.findViewById(R.id.tabItemHomePage));
        assertNotNull((TabItemView) activity.findViewById(R.id.tabItemMusic));
        assertNotNull((TabItemView) activity.findViewById(R.id.tabItemDevCenter));
        assertNotNull((TabItemView) activity.findViewById(R.id.tabItemEhome));
        activity.findViewById(R.id.rl_tabItemEhome).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();

        assertEquals("我的", ((TextView) activity.findViewById(R.id.tv_home_name)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof EHomeFragment);
    }
}
