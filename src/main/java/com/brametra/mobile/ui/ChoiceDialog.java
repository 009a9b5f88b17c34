/*
 * Shows a two-row pick list in a StyledDialog and reports the tapped row's index to a
 * ChoiceListener. The constructor inflates the layout, wires both rows to one shared click
 * listener and fills only as many rows as options are given. A click moves the check mark between
 * the two state views, calls the listener, then dismisses. The dialog dims the background and
 * closes on back or on an outside touch.
 */
package com.brametra.mobile.ui;

import android.content.Context;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.ui.StyledDialog;

/**
 * 单选对话框。
 */
public class ChoiceDialog {

    /**
     * Receives 0 for the first row or 1 for the second, before the dialog closes.
     */
    public interface ChoiceListener {

        //选项被选中
        void onOptionSelected(int index);
    }

    private ChoiceListener listener;

    /**
     * When false, taps no longer move the check mark; they still call the listener and dismiss.
     */
    private boolean checkable = true;
    /**
     * Id of the state view currently shown as checked; it starts at the first row's mark.
     */
    @IdRes
    private int checkedId = R.id.checke_state_0;
    private View contentView;
    private StyledDialog dialog;

    public ChoiceDialog(Context cxt, ChoiceListener listener, String... options) {
        this.listener = listener;

        contentView = View.inflate(cxt, R.layout.dialog_sex_select, null);

        View select_0 = contentView.findViewById(R.id.select_0);
        select_0.setOnClickListener(optionClickListener);
        View select_1 = contentView.findViewById(R.id.select_1);
        select_1.setOnClickListener(optionClickListener);

        // Case 2 falls through into case 1, so two options fill both rows and one fills only the
        // first. Any other count leaves the rows as the layout defines them, and extra options are
        // ignored.
        switch(options.length) {
            case 2:
                ((TextView) (contentView.findViewById(R.id.tv_1))).setText(options[1]);
                select_1.setVisibility(View.VISIBLE);
            case 1:
                ((TextView) (contentView.findViewById(R.id.tv_0))).setText(options[0]);
                select_0.setVisibility(View.VISIBLE);
        }

        dialog = new StyledDialog.Builder(cxt)
                .setContentView(contentView)
                .setDimBackground(true)
                .setCancelable(true).setCanceledOnTouchOutside(true)
                .create();
    }

    /**
     * Stores the flag in checkable, not on the dialog, and hides the current check mark whatever
     * the value passed.
     */
    public ChoiceDialog setCancelable(boolean checkable) {
        this.checkable = checkable;
        View ck = contentView.findViewById(checkedId);
        if (ck != null) {
            ck.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Hides the old mark before showing the new one and only then records the new id, so tapping
     * the row already checked leaves its mark visible.
     */
    private void updateCheckedState(@IdRes int checkedId) {
        if (checkable) {
            //去掉原来选择
            View ck = contentView.findViewById(this.checkedId);
            if (ck != null) {
                ck.setVisibility(View.GONE);
            }
            //设置新选择
            ck = contentView.findViewById(checkedId);
            if (ck != null) {
                ck.setVisibility(View.VISIBLE);
            }
            this.checkedId = checkedId;
        }
    }

    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids other than the two rows reach dismiss without calling the listener.
            switch (v.getId()) {
                case R.id.select_0:
                    updateCheckedState(R.id.checke_state_0);
                    listener.onOptionSelected(0);
                    break;
                case R.id.select_1:
                    updateCheckedState(R.id.checke_state_1);
                    listener.onOptionSelected(1);
                    break;
            }
            dismiss();
        }
    };

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

}
