/*
 * Builds an Android Dialog in a fixed style, either around a caller's view or around a default
 * layout with a title, a message and up to two buttons. The Builder gathers the settings, and
 * create() hands them to the private constructor, which wires the content, the cancel rules and
 * the show and dismiss hooks once. Dimming is applied when the dialog is shown. The show and
 * dismiss listeners are read at event time, so they can be set after create().
 */
package com.brametra.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brametra.sdk.R;
import com.brametra.sdk.helper.ViewUtil;

public class StyledDialog {
    private Dialog dialog;
    private OnStyledShowListener showListener;
    private OnStyledDismissListener dismissListener;

    private StyledDialog(Context context, CharSequence title, CharSequence message, View contentView, //
                         final boolean dimBackground, boolean cancelable, boolean canceledOnTouchOutside, //
                         CharSequence positiveText, //
                         final OnButtonClickListener positiveListener, //
                         CharSequence negativeText, //
                         final OnButtonClickListener negativeListener) {
        dialog = new Dialog(context, R.style.StyledAlertDialog);

        // Title, message and both buttons are set up only for the default layout. When a content
        // view is given, they are ignored and the caller's view owns its own controls.
        if (null == contentView) {
            contentView = View.inflate(context, R.layout.styled_alert_dialog, null);
            TextView titleView = (TextView) contentView.findViewById(R.id.tv_title);
            titleView.setText(title);
            TextView messageView = (TextView) contentView.findViewById(R.id.tv_content);
            messageView.setText(message);

            // A button row is hidden only when both its text and its listener are null. Text
            // without a listener gives a button that does nothing when tapped, and a listener
            // without text gets a button with empty text.
            if (null == positiveText && null == positiveListener) {
                ViewUtil.setVisibilityIfChanged(contentView.findViewById(R.id.rl_positive), View.GONE);
            } else {
                Button btnPositive = (Button) contentView.findViewById(R.id.btn_positive);
                btnPositive.setText(positiveText);
                if (positiveListener != null) {
                    // A click does not close the dialog by itself. The listener receives this
                    // StyledDialog and must call dismiss() if the dialog should close.
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            positiveListener.onClick(StyledDialog.this);
                        }
                    });
                }
            }

            if (null == negativeText && null == negativeListener) {
                ViewUtil.setVisibilityIfChanged(contentView.findViewById(R.id.rl_negative), View.GONE);
            } else {
                Button btnNegative = (Button) contentView.findViewById(R.id.btn_negative);
                btnNegative.setText(negativeText);
                if (negativeListener != null) {
                    btnNegative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            negativeListener.onClick(StyledDialog.this);
                        }
                    });
                }
            }
        }

        dialog.setContentView(contentView);
        // Order matters here: Dialog.setCanceledOnTouchOutside(true) also turns cancelable back
        // on. So cancelable false combined with canceledOnTouchOutside true still lets the back
        // key cancel.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Applied on each show rather than at construction: FLAG_DIM_BEHIND with dimAmount
                // 0.25 dims what lies behind by 0.25 on the 0–1 scale. When the flag is false, the
                // window keeps whatever the style sets.
                if (dimBackground) {
                    Window window = StyledDialog.this.dialog.getWindow();
                    window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.dimAmount = 0.25f;
                    StyledDialog.this.dialog.getWindow().setAttributes(layoutParams);
                }
                if (showListener != null) {
                    showListener.onShow(StyledDialog.this);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Fires for every dismissal, whether by dismiss(), the back key or an outside
                // touch when that is enabled.
                if (dismissListener != null) {
                    dismissListener.onDismiss(StyledDialog.this);
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setOnShowListener(OnStyledShowListener l) {
        this.showListener = l;
    }

    public void setOnDismissListener(OnStyledDismissListener l) {
        this.dismissListener = l;
    }

    /**
     * dialog 显示监听接口
     */
    public interface OnStyledShowListener {
        void onShow(final StyledDialog popup);
    }

    /**
     * dialog 关闭监听接口
     */
    public interface OnStyledDismissListener {
        void onDismiss(final StyledDialog popup);
    }

    public interface OnButtonClickListener {
        void onClick(final StyledDialog dialog);
    }

    public static class Builder {
        private Context context;
        private CharSequence title;
        private CharSequence message;
        /**
         * Defaults: the background is dimmed, the back key cancels, and outside touches do not.
         */
        private boolean dimBackground = true;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = false;

        private View contentView;

        private CharSequence positiveText;
        private OnButtonClickListener positiveListener;

        private CharSequence negativeText;
        private OnButtonClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * A non-null view replaces the default layout, so setTitle, setMessage and the button
         * setters then have no effect.
         */
        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        /**
         * 设置背景是否变暗
         */
        public Builder setDimBackground(boolean dimBackground) {
            this.dimBackground = dimBackground;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * Passing null for both text and listener hides the positive button row.
         */
        public Builder setPositiveButton(CharSequence text, OnButtonClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnButtonClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public StyledDialog create() {
            return new StyledDialog(context, title, message, contentView, //
                    dimBackground, cancelable, canceledOnTouchOutside, //
                    positiveText, positiveListener, //
                    negativeText, negativeListener);
        }

    } // end of builder
}
