/*
 * Provides the shared frame for device pages. onCreate installs a title-bar layout, and each time
 * content is set, onContentChanged inflates the subclass layout from getLayoutResId into the
 * show_content container. It also wires up the title, the loading overlay, and the back and menu
 * buttons. onResume calls refreshDevice on every return to the page, so subclasses re-read device
 * state there. The menu hooks are empty so subclasses can override them, and showProgress and
 * hideProgress post to the UI thread so background work can call them directly.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;

/**
 * 设备Activity抽象基类
 */
public abstract class AbsDeviceActivity extends Activity {

    protected Context context;

    protected View progressView;

    protected TextView titleView;

    /** 返回对应的设备布局Resource id */
    public abstract int getLayoutResId();

    /** 刷新设备状态 */
    public abstract void refreshDevice();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field so anonymous listeners and subclasses can pass the activity wherever a
        // Context is needed.
        context = this;
        TitleBar.addTitleBarWithLayout(this, "", R.layout.activity_abs_device_activity);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // 设置内容
        LayoutInflater.from(context).inflate(getLayoutResId(), (ViewGroup) findViewById(R.id.show_content));
        // These views are looked up here rather than in onCreate because they exist only once
        // content is set. Subclass code that uses titleView or progressView must therefore run
        // after super.onContentChanged.
        titleView = (TextView) findViewById(R.id.tv_title);
        //loading视图
        progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
        //点击进度视图时将其隐藏
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressView.setVisibility(View.GONE);
            }
        });
        //点击事件
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(com.brametra.sdk.R.id.rl_menu).setVisibility(View.VISIBLE);
        findViewById(com.brametra.sdk.R.id.rl_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and again after every return, for example when coming back from a
        // detail page.
        refreshDevice();
    }

    protected void showMenu() {

    }

    protected void openDetail() {

    }

    protected void renameDevice() {

    }

    protected void editLocation() {

    }

    protected void updateDeviceInfo(String name, String locate) {

    }

    protected void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
            }
        });
    }

    protected void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
            }
        });
    }
}
