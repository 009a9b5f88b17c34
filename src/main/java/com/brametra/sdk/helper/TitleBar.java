/*
 * Wraps an activity's content view under a title bar inflated from title_bar_base.
 * addTitleBarWithLayout inflates a layout and passes it to addTitleBar, which makes the back area
 * finish the activity and sets the title text. setContentWithTitleBar then builds a vertical
 * container that holds a fixed-height bar slot over a white content slot, and installs that
 * container as the activity's content view. prepareWindow is called first in that build, so any
 * window setup placed there runs before setContentView.
 */
package com.brametra.sdk.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brametra.sdk.R;

public class TitleBar {

    public static void addTitleBarWithLayout(final Activity activity, String title,
                                             int layout) {
        addTitleBar(activity, title, View.inflate(activity, layout, null));
    }

    public static void addTitleBar(final Activity activity, String title, View content) {
        View titleview = View.inflate(activity, R.layout.title_bar_base, null);
        // Tapping the rl_back view finishes the activity.
        titleview.findViewById(R.id.rl_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
        ((TextView) titleview.findViewById(R.id.tv_title)).setText(title);
        setContentWithTitleBar(activity, titleview, content);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void setContentWithTitleBar(final Activity activity, View bar,
                                              View content) {
        prepareWindow(activity);
        LinearLayout parent = new LinearLayout(activity);
        parent.setBackgroundColor(activity.getResources().getColor(R.color.theme_main_color));
        // On API 14 and later the container is set to fit system windows, so the theme color
        // behind it shows in any inset padding it receives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            parent.setFitsSystemWindows(true);
        }
        parent.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams parentParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        parent.setLayoutParams(parentParams);

        // The bar slot is pinned to the title_bar_height dimension, whatever size the inflated bar
        // has.
        FrameLayout barWrap = new FrameLayout(activity);
        ViewGroup.LayoutParams barWrapParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources()
                .getDimensionPixelSize(R.dimen.title_bar_height));
        barWrap.setLayoutParams(barWrapParams);
        barWrap.addView(bar);

        // With match-parent height inside the vertical parent, the content slot takes the space
        // left below the bar.
        FrameLayout contentWrap = new FrameLayout(activity);
        contentWrap.setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentWrap.setLayoutParams(contentParams);
        contentWrap.addView(content);

        parent.addView(barWrap);
        parent.addView(contentWrap);
        activity.setContentView(parent);
    }

    public static void prepareWindow(Activity activity) { // hook run before the content view is built; does nothing
    }

}
