/*
 * Hosts a MallFragment as a full-screen page. launch() starts it with an integer actionCode extra;
 * onCreate reads it (default 1), picks the title from it and passes it to the fragment. Back-key
 * presses go to the fragment first, so the web page can step back before the activity closes.
 */
package com.brametra.mobile.ui.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.helper.TitleBar;

public class MallActivity extends FragmentActivity {

    private MallFragment fragment;

    public static void launch(Context context, int actionCode) {
        Intent intent = new Intent(context, MallActivity.class);
        intent.putExtra("actionCode", actionCode);
        // The new-task flag lets launch() be called with a non-Activity context, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int actionCode = getIntent().getIntExtra("actionCode", 1);
        // titleForAction throws for any code other than 1 or 2, so an unknown code stops onCreate
        // before the layout or fragment is set up.
        TitleBar.addTitleBarWithLayout(this, titleForAction(actionCode), R.layout.activity_mall);

        fragment = MallFragment.newInstance(actionCode);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fragment).commit();
    }

    private String titleForAction(int actionCode) {
        switch (actionCode) {
            case 1:
                return "网上商城";
            case 2:
                return "设备接入引导";
            default:
                throw new RuntimeException("请检查传递的actionCode");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the fragment's WebView has history, the key is consumed here; otherwise the default
        // handling closes the activity.
        if (fragment.handleBackKey(event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
