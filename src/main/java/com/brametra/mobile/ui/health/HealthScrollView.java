/*
 * Lets a vertical ScrollView placed inside a ViewPager pass horizontal swipes on. During each
 * gesture it adds up the absolute x and y finger movement, and once the x total exceeds the y
 * total it stops intercepting, so the touch reaches its children.
 */
package com.brametra.mobile.ui.health;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 类说明：扩展ScrollView,用于解决在ViewPager内竖直滑动时的手势冲突
 */
public class HealthScrollView extends ScrollView{

    private float lastX, lastY;//上一点击时的x，y
    private float totalDeltaX, totalDeltaY;//x，y总共偏移量

    public HealthScrollView(Context context) {
        super(context);
    }

    public HealthScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HealthScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        switch ( event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // 新的手势开始，重新累计偏移量
                totalDeltaX = 0;
                totalDeltaY = 0;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float curX = event.getX();
                float curY = event.getY();
                // 计算滑动过程中手指移动的位移
                totalDeltaX += Math.abs(curX - lastX);
                totalDeltaY += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                // 如果X轴偏移大于Y轴偏移，则不拦截事件, 将事件传递给子控件, 以便ViewPager中相应处理。
                if(totalDeltaX > totalDeltaY){
                    // For example, moves of (5,2) then (3,4) give totals 8 and 6, so the event is
                    // not taken. With equal totals ScrollView decides as usual.
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);

    }



}
