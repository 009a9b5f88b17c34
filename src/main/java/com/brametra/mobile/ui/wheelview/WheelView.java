/*
 * Shows a vertical strip of adapter views centred on the current item. Every change of adapter,
 * data, cyclic flag, visible count or selection rebuilds all children from the adapter. Dragging
 * moves the selection one item per item height of finger travel, and setCurrentItem wraps or
 * clamps the new index. The selected view is opaque and the others are dimmed. In non-cyclic mode,
 * the slots before the first item and after the last are filled with blank views.
 */
package com.brametra.mobile.ui.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 滚动选择控件：竖直排列visibleItems个条目，中间一项为当前选中项；上下拖动逐项切换，
 * 循环模式下首尾相接。
 */
public class WheelView extends LinearLayout {

    /** 未选中条目的透明度 */
    private static final float DIM_ALPHA = 0.4f;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    private boolean isCyclic = false;
    private float lastTouchY;

    /**
     * This observer is registered with the adapter in setViewAdapter, so a data change or an
     * invalidation rebuilds the children.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildItems();
        }

        @Override
        public void onInvalidated() {
            rebuildItems();
        }
    };

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        // The old adapter's observer is removed first, so that adapter can no longer trigger
        // rebuilds of this view.
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = adapter;
        if (this.viewAdapter != null) {
            this.viewAdapter.registerDataSetObserver(dataObserver);
        }
        rebuildItems();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        rebuildItems();
    }

    public void setVisibleItems(int count) {
        this.visibleItems = count;
        rebuildItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 越界的下标：循环模式下取模，否则取最近的端点。
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (isCyclic) {
                // The double modulo keeps negative indexes in range. With 10 items, -1 becomes
                // ((-1 % 10) + 10) % 10 = 9, and 12 becomes 2.
                index = ((index % count) + count) % count;
            } else {
                // In non-cyclic mode, with 10 items, -3 becomes 0 and 15 becomes 9.
                index = Math.max(0, Math.min(count - 1, index));
            }
        }
        // Children are rebuilt only when the index actually changes, so dragging further at an end
        // does nothing.
        if (index != currentItem) {
            currentItem = index;
            rebuildItems();
        }
    }

    /**
     * 以当前项为中心重建可见条目。
     */
    private void rebuildItems() {
        removeAllViews();
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        if (currentItem >= count) {
            currentItem = count - 1;
        }
        // With 5 visible and current item 7, the loop covers positions 5 to 9, which puts item 7
        // in the middle. With an even count such as 4, the current item is the third of the four.
        int first = currentItem - visibleItems / 2;
        for (int i = first; i < first + visibleItems; i++) {
            View item;
            if (isCyclic || (i >= 0 && i < count)) {
                item = viewAdapter.getItem(((i % count) + count) % count, null, this);
                item.setAlpha(i == currentItem ? 1f : DIM_ALPHA);
            } else {
                item = viewAdapter.getEmptyItem(null, this);
                if (item == null) {
                    // 用一个不可见的条目占位，保持与其他条目等高
                    item = viewAdapter.getItem(0, null, this);
                    item.setVisibility(INVISIBLE);
                }
            }
            addView(item, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private int getItemHeight() {
        // Once laid out, the first child's height is used. Before that, the view height is split
        // across visibleItems. The final fallback of 1 matters because a zero height would stop
        // the move loops from ever ending.
        if (getChildCount() > 0 && getChildAt(0).getHeight() > 0) {
            return getChildAt(0).getHeight();
        }
        return getHeight() > 0 && visibleItems > 0 ? getHeight() / visibleItems : 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                if (getParent() != null) {
                    // Stops parents from taking over the gesture, so vertical drags keep reaching
                    // this view.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                int itemHeight = getItemHeight();
                // 手指下移显示前一项，上移显示后一项
                while (event.getY() - lastTouchY >= itemHeight) {
                    setCurrentItem(currentItem - 1);
                    lastTouchY += itemHeight;
                }
                while (lastTouchY - event.getY() >= itemHeight) {
                    setCurrentItem(currentItem + 1);
                    lastTouchY -= itemHeight;
                }
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
