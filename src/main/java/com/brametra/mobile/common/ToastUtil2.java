/*
 * Shows a short toast from any thread, using the application instance as the context. A call on
 * the main thread shows the toast at once; a call from any other thread posts it to a handler on
 * the main looper. A missing application instance or a null message makes it do nothing, and the
 * other two entry points just forward to show.
 */
package com.brametra.mobile.common;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brametra.mobile.AppRuntime;

/**
 * Toast提示工具，任意线程调用，在主线程显示.
 */
public class ToastUtil2 {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread first
     * loads this class.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 显示提示信息.
     *
     * @param msg 提示内容
     */
    public static void show(final String msg) {
        final AppRuntime app = AppRuntime.getInstance();
        if (app == null || msg == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 显示提示信息.
     *
     * @param msg 提示内容
     */
    public static void showToast(String msg) {
        show(msg);
    }

    /**
     * 显示提示信息.
     *
     * @param msg 提示内容
     */
    public static void showTip(String msg) {
        show(msg);
    }
}
