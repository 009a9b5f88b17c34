/*
 * Shows a modal alert whose icon area is picked by an integer type (1 error, 2 success, 3 warning,
 * 4 custom image, 5 progress, 6 edit), with a title, a content text and confirm and cancel
 * buttons. Each setter stores its value in a field and returns the dialog for chaining. It only
 * touches a view once onCreate has found that view, and onCreate replays the stored values, so
 * setters may be called before the dialog is shown. onStart fades the content in and starts the
 * icon animation. Closing through cancel, dismissWithAnimation or a button without a listener
 * plays modalOut, and the end of modalOut calls the base Dialog's cancel or dismiss, chosen by
 * cancelRequested.
 */
package com.brametra.mobile.ui.toolkit.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;

import java.util.List;

/**
 * 自定义对话框
 *
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {

    /**
     * Root content view of the window, looked up in onCreate; it stays null before that, which is
     * how showType tells whether views exist yet.
     */
    private View contentView;

    private int alertType;

    private ImageView customImageView;
    private Drawable customDrawable;
    private Button confirmButton;
    private Button cancelButton;
    private FrameLayout editFrame;
    private FrameLayout errorFrame;
    private FrameLayout successFrame;
    private FrameLayout progressFrame;
    private SuccessTickView successTickView;
    private ImageView errorXView;
    private EditText inputEditText;
    private FrameLayout warningFrame;
    private View maskLeftView;
    private View maskRightView;
    private TextView titleView;
    private TextView contentTextView;

    private String titleText;
    private String contentText;
    private String cancelText;
    private String confirmText;
    private boolean cancelButtonVisible;
    private boolean contentTextVisible;

    private Animation errorFrameIn;
    private AnimationSet errorXIn;
    private Animation successBowRotate;
    private AnimationSet successMaskLayout;
    private AnimationSet modalIn;
    private AnimationSet modalOut;
    private Animation buttonFadeOut;

    private ProgressWheelController progressWheelController;

    private OnSweetClickListener cancelClickListener;
    private OnSweetClickListener confirmClickListener;

    /**
     * Set by animateDismiss and read when modalOut ends: true makes the base Dialog cancel, false
     * makes it dismiss.
     */
    private boolean cancelRequested;

    public SweetAlertDialog(Context context, int alertType) {
        super(context, R.style.alert_dialog);
        setCancelable(true);//是否点击返回按钮关闭dialog
        setCanceledOnTouchOutside(false);//是否点击external area 关闭dialog

        // Created here without a view; the wheel from the layout is attached in onCreate.
        progressWheelController = new ProgressWheelController(context);

        // init dialog params
        this.alertType = alertType;
        errorFrameIn = AnimationLoader.loadAnimation(getContext(), R.anim.error_frame_in);
        errorXIn = (AnimationSet) AnimationLoader.loadAnimation(getContext(), R.anim.error_x_in);
        // API 10 及以下去掉 X 的渐显动画
        if (Build.VERSION.SDK_INT <= 10) {
            List<Animation> animations = errorXIn.getAnimations();
            int i = 0;
            // The loop leaves i at the first AlphaAnimation's index, or at the list size when
            // there is none, so the test below removes at most one child and nothing otherwise.
            for (; i < animations.size(); i++) {
                Animation anim = animations.get(i);
                if (anim instanceof AlphaAnimation) break;
            }
            if (i < animations.size()) {
                animations.remove(i);
            }
        }

        successBowRotate = AnimationLoader.loadAnimation(getContext(), R.anim.success_bow_roate);
        successMaskLayout = (AnimationSet) AnimationLoader.loadAnimation(getContext(), R.anim.success_mask_layout);
        modalIn = (AnimationSet) AnimationLoader.loadAnimation(getContext(), R.anim.modal_in);
        modalOut = (AnimationSet) AnimationLoader.loadAnimation(getContext(), R.anim.modal_out);

        modalOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the content so it stays hidden once the out animation has finished.
                contentView.setVisibility(View.GONE);
                // Posting defers the real close until this animation callback has returned.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelRequested) {
                            // Calls the base Dialog methods directly, because this class's own
                            // cancel would start the out animation again.
                            SweetAlertDialog.super.cancel();
                        } else {
                            SweetAlertDialog.super.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // dialog overlay fade out
        buttonFadeOut = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Changes the whole window's alpha, not the button it runs on: it goes from 1 at
                // the start to 0 at the end of the 120 ms run, e.g. 0.5 halfway.
                WindowManager.LayoutParams wlp = getWindow().getAttributes();
                wlp.alpha = 1 - interpolatedTime;
                getWindow().setAttributes(wlp);
            }
        };
        buttonFadeOut.setDuration(120);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
        // The content root found here is what the in and out animations move and what showType
        // checks for null.
        contentView = getWindow().getDecorView().findViewById(android.R.id.content);

        titleView = (TextView) findViewById(R.id.title_text);
        contentTextView = (TextView) findViewById(R.id.content_text);
        errorFrame = (FrameLayout) findViewById(R.id.error_frame);
        errorXView = (ImageView) errorFrame.findViewById(R.id.error_x);
        successFrame = (FrameLayout) findViewById(R.id.success_frame);
        progressFrame = (FrameLayout) findViewById(R.id.progress_dialog);
        editFrame = (FrameLayout) findViewById(R.id.edit_dialog);
        successTickView = (SuccessTickView) successFrame.findViewById(R.id.success_tick);
        maskLeftView = successFrame.findViewById(R.id.mask_left);
        maskRightView = successFrame.findViewById(R.id.mask_right);
        customImageView = (ImageView) findViewById(R.id.custom_image);
        warningFrame = (FrameLayout) findViewById(R.id.warning_frame);
        confirmButton = (Button) findViewById(R.id.confirm_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        inputEditText = (EditText) findViewById(R.id.edit_text);

        progressWheelController.setProgressWheel((ProgressWheel) findViewById(R.id.progressWheel));

        // Click listeners
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Re-applies values set before onCreate, when no views existed; a null text leaves the
        // layout's default in place.
        setTitleText(titleText);
        setContentText(contentText);
        setCancelText(cancelText);
        setConfirmText(confirmText);
        // fromCreate is true, so views are not reset and icon animations wait for onStart.
        showType(alertType, true);
    }

    /**
     * Hides every icon frame and restores the confirm button (visible, blue), undoing the warning
     * colour and the progress hiding. It also stops running icon animations so a new type starts
     * clean.
     */
    private void resetViews() {
        customImageView.setVisibility(View.GONE);
        errorFrame.setVisibility(View.GONE);
        successFrame.setVisibility(View.GONE);
        warningFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        editFrame.setVisibility(View.GONE);

        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setBackgroundResource(R.drawable.blue_button_background);

        errorFrame.clearAnimation();
        errorXView.clearAnimation();
        successTickView.clearAnimation();
        maskLeftView.clearAnimation();
        maskRightView.clearAnimation();
    }

    /**
     * Only error and success have icon animations; any other type starts nothing.
     */
    private void startIconAnimation() {
        // error
        if (alertType == 1) {
            errorFrame.startAnimation(errorFrameIn);
            errorXView.startAnimation(errorXIn);
            return;
        }

        // success
        if (alertType == 2) {
            successTickView.startTickAnimation();
            maskRightView.startAnimation(successBowRotate);
        }
    }

    /**
     * Stores the type in every case but changes views only after onCreate; a type outside 1 to 6
     * shows no icon frame.
     */
    private void showType(int type, boolean fromCreate) {
        alertType = type;
        if (contentView != null) {
            if (!fromCreate) {
                // 隐藏全部View
                resetViews();
            }
            switch (alertType) {
                case 1: // error
                    errorFrame.setVisibility(View.VISIBLE);
                    break;
                case 2: // success
                    successFrame.setVisibility(View.VISIBLE);
                    // 执行动画
                    maskLeftView.startAnimation(successMaskLayout.getAnimations().get(0));
                    maskRightView.startAnimation(successMaskLayout.getAnimations().get(1));
                    break;
                case 3: // warning
                    confirmButton.setBackgroundResource(R.drawable.red_button_background);
                    warningFrame.setVisibility(View.VISIBLE);
                    break;
                case 4: // custom image
                    // Goes through setCustomImage, so a null drawable leaves the image hidden.
                    setCustomImage(customDrawable);
                    break;
                case 5: // progress
                    progressFrame.setVisibility(View.VISIBLE);
                    // The progress type has no confirm button.
                    confirmButton.setVisibility(View.GONE);
                    break;
                case 6: // edit
                    editFrame.setVisibility(View.VISIBLE);
                    break;
            }
            if (!fromCreate) {
                startIconAnimation();
            }
        }
    }


    public SweetAlertDialog setTitleText(String text) {
        titleText = text;
        if (titleView != null && titleText != null) {
            titleView.setText(titleText);
        }
        return this;
    }

    public SweetAlertDialog setCustomImage(Drawable drawable) {
        customDrawable = drawable;
        if (customImageView != null && customDrawable != null) {
            customImageView.setVisibility(View.VISIBLE);
            customImageView.setImageDrawable(customDrawable);
        }
        return this;
    }

    /**
     * Non-null text also makes the content view visible; null keeps both the text and the current
     * visibility.
     */
    public SweetAlertDialog setContentText(String text) {
        contentText = text;
        if (contentTextView != null && contentText != null) {
            setContentTextVisible(true);
            contentTextView.setText(contentText);
        }
        return this;
    }

    public SweetAlertDialog setCancelButtonVisible(boolean isVisible) {
        cancelButtonVisible = isVisible;
        if (cancelButton != null) {
            cancelButton.setVisibility(cancelButtonVisible ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public SweetAlertDialog setContentTextVisible(boolean isVisible) {
        contentTextVisible = isVisible;
        if (contentTextView != null) {
            contentTextView.setVisibility(contentTextVisible ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    /**
     * Non-null text also makes the cancel button visible; without it the button keeps its current
     * visibility.
     */
    public SweetAlertDialog setCancelText(String text) {
        cancelText = text;
        if (cancelButton != null && cancelText != null) {
            setCancelButtonVisible(true);
            cancelButton.setText(cancelText);
        }
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirmText = text;
        if (confirmButton != null && confirmText != null) {
            confirmButton.setText(confirmText);
        }
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelClickListener = listener;
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    @Override
    protected void onStart() {
        // A previous close left the content GONE and the window alpha at 0, so both are reset
        // here; otherwise a dialog shown again would stay invisible.
        contentView.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.alpha = 1;
        getWindow().setAttributes(wlp);
        contentView.startAnimation(modalIn);
        startIconAnimation();
    }

    @Override
    public void cancel() {
        animateDismiss(true);
    }

    public void dismissWithAnimation() {
        animateDismiss(false);
    }

    private void animateDismiss(boolean isCancel) {
        cancelRequested = isCancel;
        // Both animations start together: the window fades over 120 ms while modalOut moves the
        // content.
        confirmButton.startAnimation(buttonFadeOut);
        contentView.startAnimation(modalOut);
    }

    /**
     * With a listener set, the dialog stays open until that listener closes it, e.g. by calling
     * dismissWithAnimation.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            if (cancelClickListener != null) {
                cancelClickListener.onClick(this);
            } else {
                dismissWithAnimation();
            }
        } else if (v.getId() == R.id.confirm_button) {
            if (confirmClickListener != null) {
                confirmClickListener.onClick(this);
            } else {
                dismissWithAnimation();
            }
        }
    }

    /**
     * Called when the cancel or confirm button is clicked; replaces the default dismiss.
     */
    public interface OnSweetClickListener {

        public void onClick(SweetAlertDialog sweetAlertDialog);
    }
}
