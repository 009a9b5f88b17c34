package com.brametra.mobile.ui.newmain;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.device.WiseDeviceManager;
import com.cy_life.mobile.woxi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppRuntime.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewmainShotTmpTest {
    static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/nm-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test public void main() throws Exception {
        WiseDeviceManager.setProductType2(1);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.rl_tabItemEhome).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        shot(a, "main-ehome");
    }
    @Test public void login() throws Exception {
        shot(Robolectric.buildActivity(LoginActivity.class).setup().get(), "login");
    }
    @Test public void settings() throws Exception {
        shot(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "settings");
    }
}
