/*
 * Opens a screen made of a title bar and a layout. It then fills in the app name from resources
 * and a version label built from AppInfo.getVersionName.
 */
package com.brametra.mobile.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.helper.TitleBar;

import org.app.base.AppInfo;

/**
 * 关于我们：显示应用名称和版本号
 */
public class AboutUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitleBar.addTitleBarWithLayout(this, "关于我们", R.layout.activity_about_us);
        TextView tvAppName = findViewById(R.id.tv_app_name);
        TextView tvVersion = findViewById(R.id.tv_version);
        tvAppName.setText(R.string.app_name);
        tvVersion.setText("版本 " + AppInfo.getVersionName(this));
    }
}
