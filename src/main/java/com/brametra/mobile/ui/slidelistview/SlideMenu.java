/*
 * Ordered list of the swipe menu items for one row, plus the context the menu was created with. An
 * item's list index is the index passed to menu click callbacks. Only code in the same package can
 * construct a menu or read its items.
 */
package com.brametra.mobile.ui.slidelistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧滑菜单：按加入顺序保存菜单项，菜单项下标即加入顺序
 */
public class SlideMenu {

    private final Context context;
    private final List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

    SlideMenu(Context context) {
        this.context = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    Context getContext() {
        return context;
    }

    List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
