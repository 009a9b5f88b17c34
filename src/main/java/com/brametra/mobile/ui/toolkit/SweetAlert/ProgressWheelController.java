/*
 * Keeps a context given at construction and a ProgressWheel set later. No other behaviour is
 * defined here.
 */
package com.brametra.mobile.ui.toolkit.SweetAlert;

import android.content.Context;

/**
 * 持有对话框中的ProgressWheel。
 */
public class ProgressWheelController {

    private Context context;
    private ProgressWheel progressWheel;

    public ProgressWheelController(Context context) {
        this.context = context;
    }

    public void setProgressWheel(ProgressWheel progressWheel) {
        this.progressWheel = progressWheel;
    }
}
