/*
 * Exercises the singleton TipCenter through a listener that records each callback as "+type" or
 * "-type" in events. A second init acts as the restart: it replays the saved tips to the listener.
 * That is why the test first cleans all tips and clears events, so it starts from a known state.
 */
package com.brametra.mobile.ui.newmain;

import static org.junit.Assert.assertEquals;

import com.brametra.mobile.AppRuntime;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** 提示中心：消息/安防提示在重启后恢复；设备页提示（0）不保存；打开消息列表期间不再提示。 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRuntime.class)
public class TipCenterTest {

    private final List<String> events = new ArrayList<>();

    private final TipCenter.TipListener listener = new TipCenter.TipListener() {
        @Override
        public void onTipShown(int tipType) {
            events.add("+" + tipType);
        }

        @Override
        public void onTipCleared(int tipType) {
            events.add("-" + tipType);
        }
    };

    @Test
    public void tipsSurviveARestartExceptTheDeviceTip() {
        TipCenter tips = TipCenter.getInstance();
        tips.init(RuntimeEnvironment.getApplication(), listener);
        tips.cleanAllTips();
        events.clear();

        // Expected trace: 0 and 3 report once each. The repeated showTip(3) adds nothing, and
        // showTip(2) while disabled adds nothing even after enableTip(2), which gives "[+0, +3]".
        tips.showTip(0);
        tips.showTip(3);
        tips.showTip(3);
        tips.disableTip(2);
        tips.showTip(2);
        tips.enableTip(2);
        assertEquals("[+0, +3]", events.toString());

        events.clear();
        // Re-init replays only type 3, so tip 0 was not kept across the restart.
        tips.init(RuntimeEnvironment.getApplication(), listener);
        assertEquals("[+3]", events.toString());
        tips.cleanTip(3);
        assertEquals("[+3, -3]", events.toString());
    }
}
