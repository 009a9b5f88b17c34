/*
 * Contract the wheel uses to count items, get an item view by index, get filler views for blank
 * slots, and register for change notices.
 */
package com.brametra.mobile.ui.wheelview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚动选择控件的数据适配器接口
 */
public interface WheelViewAdapter {

    /** 条目总数 */
    int getItemsCount();

    /** 取下标为index的条目视图，convertView可复用 */
    View getItem(int index, View convertView, ViewGroup parent);

    /** 非循环模式下首尾空白位置的视图，返回null时由WheelView自行填充 */
    View getEmptyItem(View convertView, ViewGroup parent);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
