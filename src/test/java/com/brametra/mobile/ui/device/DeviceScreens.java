package com.brametra.mobile.ui.device;

import static com.cy_life.mobile.woxi.dev.Device.find;
import static com.cy_life.mobile.woxi.dev.Device.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on the device screens: tap a row / menu item / dialog button by its text. */
final class DeviceScreens {
    private DeviceScreens() {}

    /** Signs in; a later test of the same JVM finds the user still signed in and lands on the main screen. */
    static Activity signIn(Device device) throws Exception {
        try {
            return device.signIn();
        } catch (AssertionError e) {
            if (device.top() instanceof com.brametra.mobile.ui.newmain.MainActivity) return device.top();
            throw e;
        }
    }

    /** Device tab → tap the row that shows the name. */
    static Activity openRow(Device device, String name) throws Exception {
        device.click(R.id.rl_tabItemDevCenter);
        device.step(2000);
        // the row's name (a group header may show the same text above or below it)
        View row = DeviceCenterJobsTest.row(device, name);
        row = row != null ? row.findViewById(R.id.tv_dev_name) : findLast(device.top().getWindow().getDecorView(), name);
        if (row == null) tap(device, device.top().getWindow().getDecorView(), name);
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) row = (View) row.getParent();
        Activity main = device.top();
        row.performClick();
        device.step(500);
        for (int t = 0; t < 5000 && device.top() == main; t += 100) device.step(100);
        device.step(500);
        return device.top();
    }

    static View findLast(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View f = findLast(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        return null;
    }

    /** Opens the title bar menu and taps an item of the action sheet. */
    static void menu(Device device, String item) throws Exception {
        device.click(R.id.rl_menu);
        device.step(300);
        tap(device, popup(), item);
    }

    static View popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p.getContentView();
    }

    /** A dialog or popup is up (the next choice offered). */
    static boolean chooserShown() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return dialog() != null && dialog().isShowing() || p != null && p.isShowing();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the shown input dialog and presses its OK. */
    static void input(Device device, String text) throws Exception {
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.et_content)).setText(text);
        d.findViewById(R.id.btn_ok).performClick();
        device.step(500);
    }

    static String text(Device device, int id) {
        return String.valueOf(((TextView) device.top().findViewById(id)).getText());
    }

    /** Steps (100 ms each, some real time too) until the condition holds, at most 15 s of app time. */
    static void until(Device device, java.util.function.BooleanSupplier ok) throws Exception {
        for (int t = 0; t < 15000 && !ok.getAsBoolean(); t += 100) device.step(100);
    }

    /** Until the screen's loading overlay is gone again (the command's reply is shown). */
    static void settle(Device device) throws Exception {
        device.step(300);
        until(device, () -> {
            View p = device.top().findViewById(R.id.progress);
            return p == null || !p.isShown();
        });
        device.step(300);
    }

    /** Steps until the view shows the text (up to maxMs). */
    static String waitText(Device device, int id, String want, int maxMs) throws Exception {
        for (int t = 0; t < maxMs && !want.equals(text(device, id)); t += 100) device.step(100);
        return text(device, id);
    }
}
