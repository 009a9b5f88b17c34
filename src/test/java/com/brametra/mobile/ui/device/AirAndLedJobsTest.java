package com.brametra.mobile.ui.device;

import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.dumb;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.home;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.inDialog;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.openDeviceTab;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.row;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.tap;
import static com.brametra.mobile.ui.device.DeviceCenterJobsTest.waitState;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Air cleaner, IR air conditioner, colour and dimming LEDs: each reached by its row on the device tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class AirAndLedJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * Waits up to 5 s for the page, then steps 1500 ms so it can load before the caller reads it.
     */
    static Activity open(Device device, String row, Class<? extends Activity> page) throws Exception {
        tap(device, row(device, row).findViewById(R.id.rl_device));
        Activity a = device.waitFor(page, 5000);
        device.step(1500);
        return a;
    }

    static void waitText(Device device, int id, String text) throws Exception {
        // The view is looked up once on the current top activity and polled in 100 ms steps for up
        // to 10 s; a page change during the wait is not followed.
        TextView v = device.top().findViewById(id);
        for (int t = 0; t < 10000 && !text.equals(v.getText().toString()); t += 100) device.step(100);
        assertEquals(text, v.getText().toString());
    }

    @Test
    public void airCleanerIsSwitchedAndItsModeCycled() throws Exception {
        Device device = openDeviceTab();
        open(device, "空气净化器", AirCleanerActivity.class);
        waitText(device, R.id.tv_aircleaner_switch, "关");
        // Functions are reached by child index: 0 is the mode cell and 2 is the timer cell, as
        // used below.
        GridView grid = device.top().findViewById(R.id.gridView);
        // while off, a function is refused
        tap(device, grid.getChildAt(0).findViewById(R.id.tv_funcName));
        assertEquals("空气净化器没有打开", ShadowToast.getTextOfLatestToast());
        device.click(R.id.ll_click_power);
        waitState(device, "空气净化器", "status", 1);
        waitText(device, R.id.tv_aircleaner_switch, "开");
        // mode 1 (auto) → 2 (manual), sent with the whole state
        tap(device, grid.getChildAt(0).findViewById(R.id.tv_funcName));
        waitState(device, "空气净化器", "mode", 2);
        waitText(device, R.id.tv_funcName, "手动模式");
        // the timer doubles from the hour the device reports: 1 → 2
        tap(device, grid.getChildAt(2).findViewById(R.id.tv_funcName));
        waitState(device, "空气净化器", "shut_time", 2);
    }

    @Test
    public void airConditionerIsSwitchedAndItsTemperatureRaised() throws Exception {
        Device device = openDeviceTab();
        open(device, "空调", AirConditionerControlActivity.class);
        device.click(R.id.btn_air_open);
        waitState(device, "空调", "status", 1);
        device.step(1000);
        // The shown temperature is read after the set is on; it must parse as an integer, and the
        // expected value is one higher.
        String before = ((TextView) device.top().findViewById(R.id.tv_temperature)).getText().toString();
        device.click(R.id.btn_temp_up);
        int expected = Integer.parseInt(before) + 1;
        waitState(device, "空调", "ac_temp", expected);
        waitText(device, R.id.tv_temperature, String.valueOf(expected));

        // re-opened, the page shows the temperature the set is at
        device.top().finish();
        device.step(500);
        open(device, "空调", AirConditionerControlActivity.class);
        waitText(device, R.id.tv_temperature, String.valueOf(expected));
        // the row's power button sends the values the set is at
        device.top().finish();
        device.step(500);
        tap(device, row(device, "空调").findViewById(R.id.view_ac_power_off));
        waitState(device, "空调", "status", 0);
        // Turning the set off through the row must keep ac_temp at the raised value.
        assertEquals(String.valueOf(expected), String.valueOf(DeviceCenterJobsTest.state("空调", "ac_temp")));
    }

    @Test
    public void ledsAreSwitchedSetToAModeAndAModeAdded() throws Exception {
        Device device = openDeviceTab();
        open(device, "彩灯", ColorLEDControlActivity.class);
        device.click(R.id.btn_switch);
        waitState(device, "彩灯", "status", 1);
        waitText(device, R.id.tv_switch_status, "已打开");
        GridView modes = device.top().findViewById(R.id.led_model_gv);
        // the home's "浪漫" mode (255,60,120,0) is sent as one adjust
        tap(device, modes.getChildAt(1));
        waitState(device, "彩灯", "g", 60);
        // the last cell adds the bars' values as a new mode on the server
        tap(device, modes.getChildAt(modes.getChildCount() - 1));
        ((EditText) inDialog(R.id.et_content)).setText("晚餐");
        tap(device, inDialog(R.id.btn_ok));
        // saved is the server's live LED mode list for this device, keyed by its id; the wait ends
        // once it has three entries, and the new mode must then be the last one.
        List<Map<String, Object>> saved = home().led.get((Integer) dumb("彩灯").get("id"));
        for (int t = 0; t < 10000 && saved.size() < 3; t += 100) device.step(100);
        assertEquals("晚餐", saved.get(saved.size() - 1).get("name"));

        // the dimming LED: on, then off again
        device.top().finish();
        device.step(500);
        open(device, "书房调光灯", DimmingLEDControlActivity.class);
        DeviceScreens.settle(device);
        device.click(R.id.btn_switch);
        waitState(device, "书房调光灯", "status", 1);
        waitText(device, R.id.tv_switch_status, "已打开");
        // A second click on the same switch must turn the light off again.
        device.click(R.id.btn_switch);
        waitState(device, "书房调光灯", "status", 0);
    }
}
