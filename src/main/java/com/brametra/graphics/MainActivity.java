/*
 * Shows one image resource full-screen in an ImageView built in code, with no layout file, and
 * leaves every touch event unhandled.
 */
package com.brametra.graphics;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cy_life.mobile.woxi.R;

public class MainActivity extends Activity {

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.mipmap.icon_switch_user);
        setContentView(imageView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x=event.getX();
        float y=event.getY();
        // Returning false reports the touch as not consumed by this activity.
        return false;
    }
}
