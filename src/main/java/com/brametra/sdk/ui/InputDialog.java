/*
 * Wraps a StyledDialog around an inflated layout that holds a title and a prefilled EditText, and
 * decides on OK whether the text may close it. The OK handler first shows a short toast when any
 * character fails isValidChar. Only after that check passes does it ask the caller's
 * InputValidator. Cancel always dismisses. Call show after construction, and call setMaxLength
 * before the user types.
 */
package com.brametra.sdk.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brametra.sdk.R;

public class InputDialog {
    private StyledDialog dialog;
    private EditText editText;

    public interface InputValidator {
        boolean validate(String input);
    }

    public InputDialog(final Context context, CharSequence title, CharSequence content, final InputValidator validator) {
        View view = View.inflate(context, R.layout.dialog_string_input, null);
        TextView titleView = (TextView) view.findViewById(R.id.tv_title);
        titleView.setText(title);
        editText = (EditText) view.findViewById(R.id.et_content);
        editText.setText(content);
        // TextUtils.isEmpty also covers null content, which would otherwise fail on length(). For
        // non-empty text the cursor lands after the last character.
        if (TextUtils.isEmpty(content) == false) {
            editText.setSelection(content.length());
        }
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (containsInvalidChar(editText.getText().toString())) {
                    Toast.makeText(context, "不能使用表情作为设备名", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog closes only when a validator exists and accepts the text. With a
                    // null validator, OK never closes it.
                    if (validator != null && validator.validate(editText.getText().toString())) {
                        dismiss();
                    }
                }
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        StyledDialog.Builder builder = new StyledDialog.Builder(context);
        builder.setContentView(view);
        dialog = builder.create();
    }

    public static boolean containsInvalidChar(String text) {
        int size = text.length();
        boolean bad = false;
        for (int i = 0; i < size; ++i) {
            if (!isValidChar(text.charAt(i))) {
                bad = true;
                break;
            }
        }
        return bad;
    }

    private static boolean isValidChar(char c) {
        boolean result = false;
        // Each UTF-16 char is tested alone, so a character above 0xFFFF, such as most emoji,
        // arrives as a surrogate pair whose halves lie in the 0xD800–0xDFFF gap and are rejected.
        // Controls below 0x20 other than 0x0, tab, LF and CR are rejected too, as are 0xFFFE and
        // 0xFFFF.
        if (0x0 == (int) c ||
                0x9 == (int) c ||
                0xA == (int) c ||
                0xD == (int) c ||
                (0x20 <= (int) c && (int) c <= 0xD7FF) ||
                (0xE000 <= (int) c && (int) c <= 0xFFFD) ||
                (0x10000 <= (int) c && (int) c <= 0x10FFFF)) {
            result = true;
        }
        return result;
    }

    public void setMaxLength(int maxLength) {
        // Replaces every filter on the field with this one length cap, so filters set elsewhere
        // are dropped.
        InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
        editText.setFilters(filters);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
