/*
 * Shows a PopupWindow at a set gravity and offset and, when an Activity is given, dims that
 * Activity's window while the popup is up. The Builder collects the settings, and build() passes
 * them to the private constructor, which creates and configures the PopupWindow once. show() and
 * dismiss() both cancel any pending dismissRunnable on the shared main-thread handler before
 * acting. The show and dismiss listeners are read when the events occur, so they may be set after
 * build().
 */
package com.brametra.sdk.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupHelper {
    /**
     * popup 显示监听接口
     */
    public interface OnPopupShowListener {
        /**
         * Called after the popup is placed and the window dimmed.
         */
        void onShow(final PopupHelper popup);
    }

    /**
     * popup 关闭监听接口
     */
    public interface OnPopupDismissListener {
        void onDismiss(final PopupHelper popup);
    }

    private View anchorView;
    private int gravity;
    private int xOffset;
    private int yOffset;

    private PopupWindow popupWindow;
    private Activity activity;

    private OnPopupShowListener showListener;
    private OnPopupDismissListener dismissListener;

    /**
     * Shared by all instances and bound to the main looper, so work posted to it runs on the UI
     * thread.
     */
    static private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private PopupHelper(View contentView, int w, int h, int gravity, int xOffset, int yOffset, boolean focusable, Activity activity, boolean outsideTouchable, int animationStyle) {
        popupWindow = new PopupWindow(contentView, w, h);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs however the popup closes, including outside touches and the back key, so
                // whenever an activity was given, the alpha of 0.7 set in showPopup is put back to
                // 1.0.
                if (PopupHelper.this.activity != null) {
                    WindowManager.LayoutParams lp = PopupHelper.this.activity.getWindow().getAttributes();
                    lp.alpha = 1.0f;
                    PopupHelper.this.activity.getWindow().setAttributes(lp);
                }
                if (dismissListener != null) {
                    dismissListener.onDismiss(PopupHelper.this);
                }
            }
        });
        popupWindow.setFocusable(focusable);
        // A non-null background lets outside touches and the back key reach PopupWindow's own
        // dismissal handling on older Android releases.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(outsideTouchable);
        popupWindow.setAnimationStyle(animationStyle);
        // The popup may take the soft keyboard, and its content is resized to make room for it.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // showAtLocation needs a view attached to a window for its token: the activity's decor view.
        this.anchorView = activity != null ? activity.getWindow().getDecorView() : contentView;
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.activity = activity;
    }

    public void show() {
        mainHandler.removeCallbacks(dismissRunnable);
        // A second show while the popup is visible places nothing and fires no second onShow. It
        // only cancels a pending dismissal.
        if (isShowing() == false) {
            showPopup();
        }
    }

    private void showPopup() {
        popupWindow.showAtLocation(anchorView, gravity, xOffset, yOffset);
        if (activity != null) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 0.7f;
            activity.getWindow().setAttributes(lp);
        }
        if (showListener != null) {
            showListener.onShow(this);
        }
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Cancels any pending dismissRunnable first. Closing the window then triggers the dismiss
     * listener installed in the constructor.
     */
    public void dismiss() {
        mainHandler.removeCallbacks(dismissRunnable);
        popupWindow.dismiss();
    }

    public void setOnShowListener(OnPopupShowListener l) {
        this.showListener = l;
    }

    public void setOnDismissListener(OnPopupDismissListener l) {
        this.dismissListener = l;
    }

    // Builder
    public static class Builder {
        private View contentView;
        /**
         * With the default gravity, the offsets are counted from the top-left corner of the
         * anchor's window.
         */
        private int gravity = Gravity.LEFT | Gravity.TOP;
        private int xOffset;
        private int yOffset;
        private int width;
        private int height;
        private boolean focusable;
        private Activity activity;
        private boolean outsideTouchable;
        /**
         * Left at 0, PopupWindow plays no show or hide animation.
         */
        private int animationStyle;

        /**
         * 设置 popupWindow 的内容视图及宽高。
         */
        public Builder setContentView(View contentView, int width, int height) {
            // A null view is rejected here at once. If this method was never called, build()
            // throws IllegalStateException instead.
            if (contentView == null) {
                throw new IllegalArgumentException("setContentView(View contentView) 参数contentView不能为null.");
            }
            this.contentView = contentView;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setOffset(int xOffset, int yOffset) {
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            return this;
        }

        /***
         * 设置 popupWindow 是否可获得焦点。
         * @param focusable focusable
         */
        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        /***
         * 设置显示期间窗口背景变暗的 Activity。
         */
        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public Builder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        public PopupHelper build() {
            if (null == contentView) {
                throw new IllegalStateException(
                        "在调用create()之前必须先调用setContentView(View contentView)");
            }
            return new PopupHelper(contentView, width, height, gravity, xOffset, yOffset,
                    focusable, activity, outsideTouchable, animationStyle);
        }

    } // end of builder
}
