/*
 * Builds a Dialog from up to three optional layouts (title, content, bottom) placed in the fixed
 * containers of R.layout.v_dialog_base, and positions it by shifting the window from the screen
 * centre. The constructor creates the Dialog and reads the screen size, and the setters store
 * layout ids and callbacks. create() first writes size and offset into the window attributes, then
 * inflates each configured section and hands it to its callback, and returns the same Dialog each
 * time. Placement comes either from a gravity rule or from an anchor point, chosen by
 * positionMode.
 */
package com.brametra.mobile.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.support.annotation.LayoutRes;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cy_life.mobile.woxi.R;

public class DialogBuilder {
    private Context context;
    private Window window;
    private Dialog dialog;
    /**
     * Each callback runs only if its section's layout id is not -1; it receives that section's
     * FrameLayout after the layout has been inflated into it.
     */
    private ViewCallback titleCallback;
    private ViewCallback contentCallback;
    private ViewCallback bottomCallback;
    /**
     * 窗口布局模式 1-根据gravity模式， 2-根据锚点位置
     */
    private int positionMode;
    //可用：8388611,8388659,48,8388661,8388613,8388693,80,8388691
    /**
     * 窗口在屏幕显示位置 , 取值范围：上下左右中
     * <b>关于  参数Gravity : </b>
     * <tr><td>left : 8388611</td></tr>
     * <tr><td>left|top : 8388659</td></tr>
     * <tr><td>top : 48</td></tr>
     * <tr><td>top|right : 8388661</td></tr>
     * <tr><td>right : 8388613</td></tr>
     * <tr><td>right|bottom : 8388693</td></tr>
     * <tr><td>bottom : 80</td></tr>
     * <tr><td>bottom|left : 8388691</td></tr>
     */
    private int gravity = Gravity.CENTER;
    /**
     * 窗口的宽高，
     */
    private int dialogHeight = -1;
    /**
     * The default -1 equals ViewGroup.LayoutParams.MATCH_PARENT when written to the window, but
     * both position computations also use it as a plain number of pixels.
     */
    private int dialogWidth = -1;

    /**
     * 窗口所在的屏幕大小
     */
    private int screenWidth  = -1;
    /**
     * Filled from the default display in the constructor; both position computations measure from
     * half of these values.
     */
    private int screenHeight = -1;
    /**
     * Y轴偏移量（相对于基准点）
     */
    private int offsetY = 0;

    /**
     * 操作锚点位置， X，Y轴
     */
    private int anchorX;
    /**
     * Screen pixel coordinates; only computeAnchorPosition reads them.
     */
    private int anchorY;

    /**
     * 窗口相对锚点的方向： 0-右下方， 1-右上方， 2-左下方， 3-左上方， 其他-以锚点为中心
     */
    private int anchorPosition;

    /**
     * 窗口布局文件
     */
    @LayoutRes
    private int titleLayoutRes = -1;
    @LayoutRes
    private int contentLayoutRes = -1;
    @LayoutRes
    private int bottomLayoutRes = -1;

    public DialogBuilder(Context context) {
        this.dialog = new Dialog(context, R.style.BaseDialogStyle);
        this.window = dialog.getWindow();
        this.context = context;

        if (window == null) {
            // Every later step writes to this window, so a Dialog without one is rejected here
            // rather than failing inside create().
            throw  new RuntimeException("Phone Window is null.");
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();// 获取屏幕宽、高用
        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        screenWidth  = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        offsetY      = 0;
    }

    /**
     * Returns this so calls can be chained before create(); the callback may be null.
     */
    public DialogBuilder setContent(@LayoutRes int res, ViewCallback callback) {
        this.contentLayoutRes = res;
        this.contentCallback  = callback;
        return this;
    }

    @SuppressLint("InflateParams")
    public Dialog create() {
        // Size and offset are applied before the views are built, and the same Dialog instance is
        // returned, so a second create() call reuses it.
        applyWindowParams();

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.v_dialog_base, null);

        // A section whose id is still -1 is left untouched and keeps whatever visibility
        // v_dialog_base gives it.
        if (titleLayoutRes != -1) {
            FrameLayout fl_title = (FrameLayout) root.findViewById(R.id.fl_dialog_title);
            fl_title.setVisibility(View.VISIBLE);
            inflater.inflate(titleLayoutRes, fl_title);

            if (titleCallback != null) {
                titleCallback.onViewCreated(fl_title, dialog);
            }
        }

        if (contentLayoutRes != -1) {
            FrameLayout fl_content = (FrameLayout) root.findViewById(R.id.fl_dialog_content);
            fl_content.setVisibility(View.VISIBLE);
            inflater.inflate(contentLayoutRes, fl_content);

            if (contentCallback != null) {
                contentCallback.onViewCreated(fl_content, dialog);
            }
        }

        if (bottomLayoutRes != -1) {
            FrameLayout fl_bottom = (FrameLayout) root.findViewById(R.id.fl_dialog_bottom);
            fl_bottom.setVisibility(View.VISIBLE);
            inflater.inflate(bottomLayoutRes, fl_bottom);

            if (bottomCallback != null) {
                bottomCallback.onViewCreated(fl_bottom, dialog);
            }
        }

        // The root is set only after all sections are inflated and their callbacks have run.
        dialog.setContentView(root);
        return dialog;
    }

    private void applyWindowParams() {
        WindowManager.LayoutParams params = window.getAttributes();

        //窗口的宽高
        params.width = dialogWidth;
        params.height = dialogHeight;

        Point p = null;
        // Any mode other than 1 or 2, including the default 0, leaves p null, so the dialog stays
        // at offset (0,0).
        if (positionMode == 1) {
            //计算Gravity模式的位置偏移量
            p = computeGravityPosition();
        } else if (positionMode == 2) {
            //计算依附窗口的位置偏移量
            p = computeAnchorPosition();
        }

        if (p == null) {
            p = new Point(0, 0);
        }
        params.x =  p.x;
        params.y =  p.y;
        window.setAttributes(params);
    }

    /**
     * 计算锚点位置的偏移量 <br/>
     * 位置：以屏幕中心为原点，向右为X轴的正向，向下为Y轴正向
     */
    private Point computeAnchorPosition() {
        // Example: screen 1080x1920, anchor (900,300), dialog 400x200, anchorPosition 0 gives x =
        // 900-540+200 = 560 and y = 300-960+100 = -560. The centre moves by half the dialog size,
        // so the corner touches the anchor. Other anchorPosition values keep the anchor as the
        // centre.
        Point p = new Point();
        /*
         * 将锚点换算为相对屏幕中心的偏移
         */
        p.x = anchorX - screenWidth / 2;
        p.y = anchorY - screenHeight / 2;

        if (anchorPosition == 0) {
            //右下方
            p.x = p.x + dialogWidth / 2;
            p.y = p.y + dialogHeight / 2;
        } else if(anchorPosition == 2) {
            //左下方
            p.x = p.x - dialogWidth / 2;
            p.y = p.y + dialogHeight / 2;
        }else if(anchorPosition == 3){
            //左上方
            p.x = p.x - dialogWidth / 2;
            p.y = p.y - dialogHeight / 2;
        }else if(anchorPosition == 1){
            //右上方
            p.x = p.x + dialogWidth / 2;
            p.y = p.y - dialogHeight / 2;
        }
        return p;
    }

    /**
     * 计算Gravity模式的位置偏移
     */
    private Point computeGravityPosition() {
        // Each edge case moves the centre by half the free space. Example: START with screen width
        // 1080 and dialog width 600 gives x = -(480)/2 = -240. Only the three top cases add
        // offsetY. Any other gravity, including the default CENTER, gives (0,0).
        Point p = new Point();
        if (gravity == Gravity.START) {
            p.x = -(screenWidth - dialogWidth) / 2;
        } else if (gravity == (Gravity.START | Gravity.TOP)) {
            p.x = -(screenWidth - dialogWidth) / 2;
            p.y = -(screenHeight - dialogHeight) / 2 + offsetY;
        } else if (gravity == Gravity.TOP) {
            p.y = -(screenHeight - dialogHeight) / 2 + offsetY;
        } else if (gravity == (Gravity.TOP | Gravity.END)) {
            p.x = (screenWidth - dialogWidth) / 2;
            p.y = -(screenHeight - dialogHeight) / 2 + offsetY;
        } else if (gravity == Gravity.END) {
            p.x = (screenWidth - dialogWidth) / 2;
        } else if (gravity == (Gravity.END | Gravity.BOTTOM)) {
            p.x = (screenWidth - dialogWidth) / 2;
            p.y = (screenHeight - dialogHeight) / 2;
        } else if (gravity == Gravity.BOTTOM) {
            p.y = (screenHeight - dialogHeight) / 2;
        } else if (gravity == (Gravity.START | Gravity.BOTTOM)) {
            p.x = -(screenWidth - dialogWidth) / 2;
            p.y = (screenHeight - dialogHeight) / 2;
        } else {
            p.x = 0;
            p.y = 0;
        }
        return p;
    }


    /**
     * Called from create() once per configured section, on the thread that calls create().
     */
    public interface ViewCallback {
        void onViewCreated(View view, Dialog dialog);
    }


}
