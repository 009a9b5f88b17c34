/*
 * Covers two web-backed pages after sign-in. The "+" on the device page opens MallActivity, whose
 * WebView must load the voice-list URL under ServerConfig.baseUrl. The skill-store grid item opens
 * DuerSkillStoreActivity, and its fragment's WebView URL is then fetched over real HTTP to confirm
 * it answers 200 with a page that names the store.
 */
package com.brametra.mobile.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.brametra.mobile.ui.duer.DuerSkillStoreActivity;
import com.brametra.sdk.devicetype.ServerConfig;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** 网页类界面：设备页“+”打开语音指令页；“我的”技能商店。 */
@RunWith(RobolectricTestRunner.class)
public class StorePagesJobTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void voiceGuideAndSkillStorePages() throws Exception {
        Device device = new Device();
        Activity main = device.signIn();
        device.click(R.id.rl_add);
        device.waitFor(MallActivity.class, 3000);
        device.step(500);
        WebView web = device.top().findViewById(R.id.webview);
        assertEquals(ServerConfig.baseUrl + "/product/voice_list.php", shadowOf(web).getLastLoadedUrl());
        // Finishing the page returns to the main activity, so the tab and grid clicks that follow
        // act on it.
        device.top().finish();
        device.waitFor(main.getClass(), 3000);

        device.click(R.id.rl_tabItemEhome);
        GridView grid = main.findViewById(R.id.gv_modules);
        // Only the grid's child views are scanned, so the "技能商店" item has to be laid out to be
        // found and clicked.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("技能商店".equals(((TextView) grid.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        FragmentActivity store = (FragmentActivity) device.waitFor(DuerSkillStoreActivity.class, 3000);
        View page = store.getSupportFragmentManager().findFragmentById(R.id.fl_content).getView();
        // Child 1 of the fragment's root is taken to be the WebView. Its last loaded URL is the
        // one the store page requested.
        String url = shadowOf((WebView) ((ViewGroup) page).getChildAt(1)).getLastLoadedUrl();
        // Opens a real HTTP connection to that URL, so the test needs the URL's server to be
        // reachable.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("技能商店"));
    }
}
