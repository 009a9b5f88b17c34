/*
 * Shows a horizontal row of indicator dots. setSum builds one ImageView per dot, and setCurrIndex
 * picks which dot shows the current drawable. Both setters end in updateDots, which clears the
 * layout and re-adds every dot in list order with the right image, so the dots list alone decides
 * what is shown.
 */
package com.brametra.mobile.ui.health;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cy_life.mobile.woxi.R;

import java.util.ArrayList;
import java.util.List;

public class CircleTabView extends LinearLayout {
    
    private int currIndex;
    private List<ImageView> dots;
    private int sum;
    private Context context;
    
    public CircleTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }
    
    public CircleTabView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        init();
    }
    
    public CircleTabView(Context context) {
        super(context);
        this.context = context;
        init();
    }
    
    public void init(){
        dots = new ArrayList<ImageView>();
        setGravity(Gravity.CLIP_VERTICAL);
        removeAllViews();
        // sum is still 0 at this point, so createDots yields a single placeholder dot.
        dots = createDots(sum);
        updateDots();
    }
    
    /**
     * 设置个数
     */
    public void setSum(int sum){
        this.sum = sum;
        // A new list replaces the old dots but currIndex is kept, so if it lies beyond the new
        // count no dot is highlighted.
        this.dots = createDots(this.sum);
        updateDots();
    }
    
    /**
     * 设置当前位置
     */
    public void setCurrIndex(int index){
        this.currIndex = index;
        updateDots();
    }
    
    /**
     * 更新dot
     */
    public void updateDots(){
        // An empty list, which a negative sum produces, skips the redraw and leaves the previously
        // added views in place.
        if(null != this.dots && this.dots.size()>0){
            removeAllViews();
            for(int i=0;i<this.dots.size();i++){
                ImageView view = this.dots.get(i);
                if(currIndex == i){
                    view.setImageResource(R.drawable.shape_health_circle_current);
                }else{
                    view.setImageResource(R.drawable.shape_health_circle_normal);
                }
                addView(view);
            }
        }
    }
    
    /**
     * 创建dots
     */
    private List<ImageView> createDots(int sum){
        List<ImageView> listView = new ArrayList<ImageView>();
        // A count of zero still produces one dot; a negative count produces none because the loop
        // never runs.
        if(sum == 0){
            sum = 1;
        }
        for(int i=0;i<sum;i++){
            ImageView circle = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Size and left margin are raw pixel values with no density scaling, so the dots look
            // smaller on denser screens.
            params.width = 12;
            params.height = 12;
            params.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.setMargins(10, 0, 0, 0);
            circle.setScaleType(ImageView.ScaleType.FIT_XY);
            circle.setImageResource(R.drawable.shape_health_circle_normal);
            circle.setLayoutParams(params);
            listView.add(circle);
        }
        return listView;
    }
}
