/*
 * Wraps any adapter so that each row becomes a SlideItemLayout holding the adapter's view plus a
 * horizontal menu placed just past its right edge; swiping a row scrolls that layout sideways to
 * reveal the menu. A swipe starts when horizontal movement passes the touch slop and exceeds
 * vertical movement; the list's own gesture is then cancelled. On release the row snaps open if
 * more than half the menu shows. At most one row is tracked as open, and touching another row or
 * recycling the open row closes or forgets it.
 */
package com.brametra.mobile.ui.slidelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.WrapperListAdapter;

/**
 * 可侧滑的ListView：行向左滑动时露出右侧菜单，点击菜单项回调 OnMenuItemClickListener
 */
public class SlideMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * @param position 行位置
         * @param menu     该行的菜单
         * @param index    菜单项下标(加入顺序)
         */
        void onMenuItemClick(int position, SlideMenu menu, int index);
    }

    /**
     * When null, rows get no menu, getMenuWidth stays 0, and onDown never picks a row for swiping.
     */
    private MenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;

    /**
     * Pixels a finger must move before a swipe can start, taken from the device's
     * ViewConfiguration.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * The row's scroll offset at touch down, so a swipe that starts on an open row continues from
     * its current offset.
     */
    private int downScroll;
    private boolean swiping;
    /**
     * Null when the touch started outside a row that has a menu.
     */
    private SlideItemLayout touchItem;   // 当前触摸的行
    private SlideItemLayout openedItem;  // 已打开菜单的行

    public SlideMenuListView(Context context) {
        this(context, null);
    }

    public SlideMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SlideMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(MenuCreator creator) {
        this.menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter is wrapped, so getAdapter returns the MenuAdapter and the original adapter
        // is reached through getWrappedAdapter.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // DOWN is also recorded here because, when a child consumes the touch, onTouchEvent of the
        // list never sees it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onDown(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && checkSwipeStart(ev)) {
            // Returning true takes the rest of the gesture from the child, so the following MOVE
            // events arrive in onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (swiping || checkSwipeStart(ev)) {
                    // The offset grows as the finger moves left; for example, downScroll 0, downX
                    // 300 and current x 220 give 80, which is then clamped to the range 0 to the
                    // menu width.
                    int scroll = downScroll + (int) (downX - ev.getX());
                    touchItem.scrollToClamped(scroll);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Snap rule: with a 200 px menu, a release at scroll 101 opens the row and a
                    // release at 100 closes it.
                    if (touchItem.getScrollX() > touchItem.getMenuWidth() / 2) {
                        touchItem.smoothOpen();
                        openedItem = touchItem;
                    } else {
                        touchItem.smoothClose();
                    }
                    // Consumed so that the release is not also treated as a click on the row.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        touchItem = null;
        // Maps the touch point to an adapter position, then to a visible child by subtracting the
        // first visible position.
        int pos = pointToPosition((int) downX, (int) downY);
        View child = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
        // Only rows with a non-empty menu can be swiped.
        if (child instanceof SlideItemLayout && ((SlideItemLayout) child).getMenuWidth() > 0) {
            touchItem = (SlideItemLayout) child;
        }
        // Touching anywhere except the open row closes it; touching the open row keeps it open so
        // a swipe can continue.
        if (openedItem != null && openedItem != touchItem) {
            openedItem.smoothClose();
            openedItem = null;
        }
        downScroll = touchItem != null ? touchItem.getScrollX() : 0;
    }

    /** 横向滑动距离超过阈值且大于纵向距离时开始侧滑 */
    private boolean checkSwipeStart(MotionEvent ev) {
        if (touchItem == null) {
            return false;
        }
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // For example, with a touch slop of 16, moving 20 px sideways and 5 px down starts a
        // swipe, while 20 sideways and 25 down does not and leaves the gesture to vertical
        // scrolling.
        if (!swiping && dx > touchSlop && dx > dy) {
            swiping = true;
            // downX is reset to where the swipe began, so the row does not jump by the slop
            // distance.
            downX = ev.getX();
            // 取消行的按下状态和ListView自身的滚动/点击
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            // Stops ancestor views from intercepting the rest of the horizontal drag.
            requestDisallowInterceptTouchEvent(true);
        }
        // Once set, this stays true until the next DOWN or the release.
        return swiping;
    }

    /** 包装原适配器，为每行加上菜单 */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SlideItemLayout layout;
            View content;
            // A recycled row keeps its layout and menu, and the wrapped adapter gets the old
            // content view to reuse.
            if (convertView instanceof SlideItemLayout) {
                layout = (SlideItemLayout) convertView;
                content = adapter.getView(position, layout.getContentView(), parent);
                layout.setContentView(content);
                // A recycled open row now shows a different position, so it stops being tracked as
                // open and its offset is reset.
                if (layout == openedItem) {
                    openedItem = null;
                }
                layout.scrollTo(0, 0);
            } else {
                content = adapter.getView(position, null, parent);
                layout = new SlideItemLayout(getContext());
                layout.setContentView(content);
            }
            // Updated on every bind, so a menu click reports the row currently shown.
            layout.position = position;
            // The menu is built only once per layout, so a recycled layout keeps the menu built
            // for its first row.
            if (layout.menu == null && menuCreator != null) {
                SlideMenu menu = new SlideMenu(getContext());
                menuCreator.create(menu);
                layout.setMenu(menu);
            }
            return layout;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers attach to the wrapped adapter, so its notifyDataSetChanged refreshes this
            // list directly.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    /** 列表行：内容占满宽度，菜单排在内容右侧，通过横向滚动露出 */
    private class SlideItemLayout extends ViewGroup {

        private View contentView;
        private LinearLayout menuView;
        private SlideMenu menu;
        /**
         * The row's adapter position from the latest bind, which the menu click listener reads.
         */
        private int position;
        /**
         * Drives the 250 ms open and close animations through computeScroll.
         */
        private final Scroller scroller;

        SlideItemLayout(Context context) {
            super(context);
            scroller = new Scroller(context);
            // AbsListView parameters so the list accepts the row; the row's width fills the list.
            setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        View getContentView() {
            return contentView;
        }

        void setContentView(View content) {
            // When the adapter returns the same view, it is left in place rather than removed and
            // added again.
            if (content == contentView) {
                return;
            }
            if (contentView != null) {
                removeView(contentView);
            }
            contentView = content;
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Content is always child 0 at full width; only the adapter view's own height request
            // is kept, and it is WRAP_CONTENT when the view has none.
            addView(content, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lp.height));
        }

        void setMenu(SlideMenu slideMenu) {
            this.menu = slideMenu;
            menuView = new LinearLayout(getContext());
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            int index = 0;
            for (SwipeMenuItem item : slideMenu.getMenuItems()) {
                ImageView itemView = new ImageView(getContext());
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                if (item.getBackground() != null) {
                    itemView.setBackgroundDrawable(item.getBackground());
                }
                if (item.getIcon() != null) {
                    itemView.setImageDrawable(item.getIcon());
                }
                // Captures this item's index in add order; for example, the second item reports 1.
                final int itemIndex = index++;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap closes the row before reporting, so the listener sees the row
                        // already closing.
                        smoothClose();
                        if (openedItem == SlideItemLayout.this) {
                            openedItem = null;
                        }
                        if (onMenuItemClickListener != null) {
                            onMenuItemClickListener.onMenuItemClick(position, menu, itemIndex);
                        }
                    }
                });
                // Each item takes the width it declares and the row's full height.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(item.getWidth(),
                        ViewGroup.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                menuView.addView(itemView, lp);
            }
            addView(menuView);
        }

        /**
         * Sum of the item widths, recomputed on every call; for example, two 90 px items give 180,
         * the farthest the row can scroll.
         */
        int getMenuWidth() {
            int width = 0;
            if (menu != null) {
                for (SwipeMenuItem item : menu.getMenuItems()) {
                    width += item.getWidth();
                }
            }
            return width;
        }

        void scrollToClamped(int x) {
            // Clamps so the row never scrolls right of its rest position or past the menu's right
            // edge; for example, with a 180 px menu, 250 becomes 180 and -30 becomes 0.
            scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
        }

        void smoothOpen() {
            // Animates from the current offset by the remaining distance to the full menu width.
            scroller.startScroll(getScrollX(), 0, getMenuWidth() - getScrollX(), 0, 250);
            invalidate();
        }

        void smoothClose() {
            // Animates from the current offset back to 0.
            scroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 250);
            invalidate();
        }

        @Override
        public void computeScroll() {
            // Called during drawing; moves one step per frame and keeps requesting redraws until
            // the scroller finishes.
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                postInvalidate();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = 0;
            if (contentView != null) {
                LayoutParams lp = contentView.getLayoutParams();
                // Content with a fixed height is measured at exactly that height; MATCH_PARENT and
                // WRAP_CONTENT, both negative, are measured unconstrained.
                int childHeightSpec = lp.height >= 0
                        ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
                height = contentView.getMeasuredHeight();
            }
            if (menuView != null) {
                // The menu is measured at its summed width and at the content's height, so its
                // items match the row.
                menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            // The row's width is only the content width; the menu lies outside it and is reached
            // by scrolling.
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            if (contentView != null) {
                contentView.layout(0, 0, width, height);
            }
            if (menuView != null) {
                // The menu starts at the right edge of the visible area, so scrolling x by the
                // menu width shows it fully.
                menuView.layout(width, 0, width + getMenuWidth(), height);
            }
        }
    }
}
