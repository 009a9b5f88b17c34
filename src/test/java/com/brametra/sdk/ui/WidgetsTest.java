/*
 * Checks three SDK widgets inside a plain Activity that JUnit builds afresh for each test through
 * the field initializer. TitleBar.addTitleBar must show the title and make its back view finish
 * the Activity; StyledDialog must show its message, hide the negative button when none is set and
 * call the positive listener; InputDialog must prefill the text and hand the edited text to its
 * validator. The main looper is idled after each show and click, so posted work has run before the
 * dialog is looked up or checked.
 */
package com.brametra.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brametra.sdk.R;
import com.brametra.sdk.helper.TitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Shared widgets the screens are built from: title bar, styled alert, name input dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void titleBarShowsTitleAndBackFinishes() {
        // The TextView passed as the third argument is not checked by this test.
        TitleBar.addTitleBar(activity, "设备详情", new TextView(activity));

        assertEquals("设备详情", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        activity.findViewById(R.id.rl_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void styledDialogPositiveButtonReachesListener() {
        final List<StyledDialog> clicked = new ArrayList<>();
        // Only a positive button is set, which is why rl_negative is expected to be GONE.
        StyledDialog dialog = new StyledDialog.Builder(activity)
                .setTitle("删除设备")
                .setMessage("确定删除台灯吗？")
                .setPositiveButton("删除", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog d) {
                        clicked.add(d);
                        // The dismiss here is what the final isShowing check expects to see.
                        d.dismiss();
                    }
                })
                .create();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        // The shown dialog is taken from ShadowDialog, so the checks look at what was actually put
        // on screen.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("确定删除台灯吗？", ((TextView) shown.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.GONE, shown.findViewById(R.id.rl_negative).getVisibility());
        shown.findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, clicked.size());
        assertFalse(shown.isShowing());
    }

    @Test
    public void inputDialogHandsTypedNameToValidator() {
        final List<String> names = new ArrayList<>();
        // Records every text it receives and accepts any non-empty one.
        InputDialog input = new InputDialog(activity, "修改设备名称", "台灯", new InputDialog.InputValidator() {
            @Override
            public boolean validate(String text) {
                names.add(text);
                return text.length() > 0;
            }
        });
        input.show();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog shown = ShadowDialog.getLatestDialog();
        EditText et = (EditText) shown.findViewById(R.id.et_content);
        assertEquals("台灯", et.getText().toString());
        et.setText("卧室台灯");
        // OK must call the validator with the edited text, and since the text is accepted the
        // dialog is expected to close.
        shown.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The list's string form shows exactly one call, made with the new name.
        assertEquals("[卧室台灯]", names.toString());
        assertFalse(shown.isShowing());
    }
}
