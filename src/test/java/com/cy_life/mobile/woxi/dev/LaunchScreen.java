package com.cy_life.mobile.woxi.dev;

import android.view.View;

import com.brametra.mobile.ui.newmain.LoginActivity;
import com.brametra.mobile.ui.newmain.MainActivity;
import com.cy_life.mobile.woxi.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Run by {@link LaunchApp} (not a surefire test: the class name does not end in Test). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreen {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void launch() throws Exception {
        String dir = System.getProperty("launch.dir");
        Device device = new Device();
        device.launch();
        device.step(1000);
        show(device, "start", dir);
        // The skip button is only clicked when the start screen shows it; a null or hidden button
        // means the guide did not appear.
        View skip = device.top().findViewById(R.id.btn_skip_guide);
        if (skip != null && skip.isShown()) device.click(R.id.btn_skip_guide);

        device.waitFor(LoginActivity.class, 20000);
        show(device, "login", dir);
        device.click(R.id.btn_sure);

        device.waitFor(MainActivity.class, 30000);
        device.step(2000);
        // tabs and names are parallel arrays: the screen reached through tabs[i] is printed under
        // names[i], so index 2 prints as main-devices.
        int[] tabs = {R.id.rl_tabItemHomePage, R.id.rl_tabItemMusic, R.id.rl_tabItemDevCenter, R.id.rl_tabItemEhome};
        String[] names = {"main-home", "main-music", "main-devices", "main-mine"};
        for (int i = 0; i < tabs.length; i++) {
            if (!device.top().findViewById(tabs[i]).isShown()) continue; // home page tab: only without a hub
            device.click(tabs[i]);
            device.step(2000);
            show(device, names[i], dir);
        }
    }

    private static void show(Device device, String name, String dir) throws Exception {
        List<String> texts = new ArrayList<>();
        // A null path means no PNG is saved; with dir set, the stage named login is saved as
        // DIR/login.png.
        String screen = device.screen(dir == null ? null : dir + "/" + name + ".png", texts);
        System.out.println("== Screen: " + name);
        System.out.print(screen);
        System.out.println("Visible texts: " + texts);
    }
}
