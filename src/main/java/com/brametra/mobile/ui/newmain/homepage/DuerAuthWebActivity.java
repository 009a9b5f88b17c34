/*
 * Shows an authorization result page inside a web fragment. The user_code extra from the launching
 * intent is put into the page address, and the fragment replaces whatever is in the content area.
 */
package com.brametra.mobile.ui.newmain.homepage;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.helper.TitleBar;

public class DuerAuthWebActivity extends FragmentActivity {

    private WebviewDemoFragment webviewFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TitleBar.addTitleBarWithLayout(this, "授权结果", R.layout.activity_mall);

        String userCode = getIntent().getStringExtra("user_code");

        webviewFragment = WebviewDemoFragment.newInstance("http://openapi.baidu.com/device?code=" + userCode + "&display=mobile");
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, webviewFragment).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to the fragment first; only those it reports as unhandled reach the
        // activity's default key handling.
        boolean consumed = webviewFragment.handleBackKey(event);
        return consumed ? true : super.onKeyDown(keyCode, event);
    }
}
