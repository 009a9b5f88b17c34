package com.brametra.mobile.ui.slidelistview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** 左滑一行露出删除菜单，点击菜单项回调该行位置和菜单项下标（健康历史、消息列表的删除入口） */
@RunWith(RobolectricTestRunner.class)
public class SlideMenuListViewTest {

    @Test
    public void swipeLeftThenTapMenuReportsRowAndIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlideMenuListView list = new SlideMenuListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("a", "b", "c")));
        list.setMenuCreator(new MenuCreator() {
            @Override
            public void create(SlideMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(activity);
                item.setBackground(new ColorDrawable(0xFFF93F25));
                item.setWidth(200);
                menu.addMenuItem(item);
            }
        });
        final int[] got = {-1, -1};
        list.setOnMenuItemClickListener(new SlideMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SlideMenu menu, int index) {
                got[0] = position;
                got[1] = index;
            }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(600, 900));
        ShadowLooper.idleMainLooper();

        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, y, 0));
        for (int x = 480; x >= 200; x -= 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, y, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(200, row.getScrollX());

        ViewGroup menuView = (ViewGroup) ((ViewGroup) row).getChildAt(1);
        menuView.getChildAt(0).performClick();
        assertEquals(1, got[0]);
        assertEquals(0, got[1]);
    }
}
