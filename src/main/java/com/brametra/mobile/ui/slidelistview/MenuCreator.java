/*
 * Callback that fills a new SlideMenu with items; SlideMenuListView calls it once for each new row
 * layout.
 */
package com.brametra.mobile.ui.slidelistview;

/**
 * 侧滑菜单生成器：每个列表行创建时调用一次，向菜单中加入菜单项
 */
public interface MenuCreator {

    void create(SlideMenu menu);
}
