/*
 * Shows a help screen for when the QR code cannot be obtained, under a title bar added by
 * TitleBar, and closes itself when the OK button is tapped.
 */
package com.brametra.mobile.ui.newmain.homepage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.helper.TitleBar;

public class CannotFindQrcodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitleBar.addTitleBarWithLayout(this, "无法获取二维码", R.layout.activity_cannot_find_qrcode);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
