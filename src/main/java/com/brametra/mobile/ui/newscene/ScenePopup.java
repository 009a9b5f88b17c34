/*
 * Builds a centered popup that lists scene templates and reports the tapped one to a listener as a
 * code string from "1" to "9". The popup itself is passed along so the listener can dismiss it.
 * The enable flag decides whether the SOS entry is shown and clickable, and, inversely, whether
 * outside touches and focus are enabled. show and dismiss only forward to the wrapped PopupHelper.
 */
package com.brametra.mobile.ui.newscene;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.ui.PopupHelper;
import com.brametra.sdk.helper.ViewUtil;

public class ScenePopup {
    private PopupHelper popup;
    private OnSceneSelectedListener listener;

    /**
     * The listener is stored before the click handler is built. Each entry's view id maps to a
     * fixed code: the sleep entry sends "1" and the default-scene entry sends "9".
     */
    public ScenePopup(Activity activity, boolean enable, OnSceneSelectedListener listener) {
        this.listener = listener;

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ll_scene_sleep:
                        notifySceneSelected("1");
                        break;
                    case R.id.ll_scene_wakeUp:
                        notifySceneSelected("2");
                        break;
                    case R.id.ll_scene_sos:
                        notifySceneSelected("3");
                        break;
                    case R.id.ll_scene_leaveHome:
                        notifySceneSelected("4");
                        break;
                    case R.id.ll_scene_watchMovie:
                        notifySceneSelected("5");
                        break;
                    case R.id.ll_scene_backHome:
                        notifySceneSelected("6");
                        break;
                    case R.id.ll_scene_music:
                        notifySceneSelected("7");
                        break;
                    case R.id.ll_scene_visitor:
                        notifySceneSelected("8");
                        break;
                    case R.id.ll_scene_defaultScene:
                        notifySceneSelected("9");
                        break;
                    default:
                        // Only the views registered below reach this handler, so any other id
                        // throws.
                        throw new RuntimeException("你能触发算你牛逼");
                }
            }
        };

        View content = View.inflate(activity, R.layout.update_icon_scene_popup, null);
        content.findViewById(R.id.ll_scene_backHome).setOnClickListener(onClick);
        content.findViewById(R.id.ll_scene_leaveHome).setOnClickListener(onClick);
        content.findViewById(R.id.ll_scene_wakeUp).setOnClickListener(onClick);
        content.findViewById(R.id.ll_scene_sleep).setOnClickListener(onClick);
        content.findViewById(R.id.ll_scene_watchMovie).setOnClickListener(onClick);
        content.findViewById(R.id.ll_scene_music).setOnClickListener(onClick);
        content.findViewById(R.id.ll_scene_visitor).setOnClickListener(onClick);
        content.findViewById(R.id.ll_scene_defaultScene).setOnClickListener(onClick);

        // When disabled, the SOS entry is hidden and never gets the listener, and a spacer becomes
        // visible.
        if (!enable) {
            ViewUtil.setVisibilityIfChanged(content.findViewById(R.id.ll_scene_sos), View.GONE);
            ViewUtil.setVisibilityIfChanged(content.findViewById(R.id.space_smoke), View.VISIBLE);
        } else {
            content.findViewById(R.id.ll_scene_sos).setOnClickListener(onClick);
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        // The size is 80% of screen width and 60% of screen height, truncated to whole pixels; a
        // 1080 by 1920 screen gives 864 by 1152.
        popup = new PopupHelper.Builder()
                .setContentView(content, (int) (metrics.widthPixels * 0.8f), (int) (metrics.heightPixels * 0.6f))
                .setGravity(Gravity.CENTER).setActivity(activity)
                .setOutsideTouchable(!enable).setFocusable(!enable).build();
    }

    public void show() {
        popup.show();
    }

    public void dismiss() {
        popup.dismiss();
    }

    /**
     * With a null listener, taps do nothing.
     */
    private void notifySceneSelected(String defaultScene) {
        if (listener != null) {
            listener.onSceneSelected(defaultScene, this);
        }
    }

    public interface OnSceneSelectedListener {
        void onSceneSelected(String type, ScenePopup popup);
    }
}
