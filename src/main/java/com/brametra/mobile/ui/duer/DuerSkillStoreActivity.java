/*
 * Screen that hosts the SDK's main skill-store web page under a title bar. onCreate installs a
 * title-bar layout, and onContentChanged, which runs once that content view is set, places the web
 * fragment into its frame.
 */
package com.brametra.mobile.ui.duer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.baidu.duer.smartmate.extension.bean.SkillStoreType;
import com.baidu.duer.smartmate.out.DuerSDK;
import com.baidu.duer.smartmate.web.ui.WebViewFragment;
import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.helper.TitleBar;

public class DuerSkillStoreActivity extends FragmentActivity {

    /**
     * Launches the screen with an explicit intent.
     */
    public static void start(Context context)
    {
        context.startActivity(new Intent(context, DuerSkillStoreActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TitleBar.addTitleBarWithLayout(this, "\u6280\u80fd\u5546\u5e97", R.layout.v_frame_layout);
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();

        // The fragment is added after super.onContentChanged, so the fl_content frame from the
        // title-bar layout already exists when the transaction replaces into it.
        WebViewFragment webFragment = DuerSDK.getSkillStoreWebViewFragment(SkillStoreType.MAIN,this);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, webFragment).commit();
    }

}
