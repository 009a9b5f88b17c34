/*
 * Base class for wheel adapters that holds registered DataSetObserver instances; getEmptyItem
 * returns null by default.
 */
package com.brametra.mobile.ui.wheelview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

/**
 * 滚动选择模式 基本抽象类
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {

    /**
     * Stays null until the first registration, so unregistering before that does nothing.
     * LinkedList accepts an observer twice, and remove drops only its first occurrence.
     */
    private List<DataSetObserver> datasets;

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (datasets == null) {
            datasets = new LinkedList<>();
        }
        datasets.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (datasets != null) {
            datasets.remove(observer);
        }
    }
}
