/*
 * Holds how one swipe-menu entry looks: a background drawable, a width and an icon. Public setters
 * fill these values, and only code in the same package reads them back.
 */
package com.brametra.mobile.ui.slidelistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单项：背景、宽度(px)、图标
 */
public class SwipeMenuItem {

    private final Context context;
    private Drawable background;
    private int width;
    private Drawable icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int resId) {
        // The icon is resolved from the resource id at once, using the context kept from the
        // constructor, so a later change to that resource is not picked up.
        this.icon = context.getResources().getDrawable(resId);
    }

    Drawable getBackground() {
        return background;
    }

    int getWidth() {
        return width;
    }

    Drawable getIcon() {
        return icon;
    }
}
