/*
 * Collects user feedback: free text with a remaining-character counter, up to three images picked
 * through MediaGalleryActivity, and two consent check boxes. The picked paths come back in
 * onActivityResult, replace the stored list and appear as thumbnails. On submit, validateInput
 * requires text or at least one image. The trimmed text, the image paths and both flags then go to
 * FeedbackSubmitter together with a Handler; certain reply codes hide the progress view, toast the
 * server text and close the screen. allowContact, hasUploadLog and imagePaths are the state shared
 * between the listeners and the submit call.
 */
package com.brametra.mobile.ui.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.ui.BaseActivity;
import com.brametra.mobile.ui.MediaGalleryActivity;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.app.base.log.LogManager;

public class FeedbackActivity extends BaseActivity {
    /** 输入内容的上限 */
    private final int maxLength = 256;

    /** 添加图片上限 */
    private final int maxImages = 3;

    private TextView tipText;
    private EditText editFeedback;

    private Button addAttachmentButton;
    private LinearLayout attachmentContainer;

    private CheckBox allowContactCheckBox;
    private CheckBox allowUploadLogCheckBox;

    private Button submitButton;


    /** 是否允许联系沟通 */
    private boolean allowContact = false;
    /** 是否允许上传日志 */
    private boolean hasUploadLog = false;

    /** 图片对象 */
    private List<String> imagePaths = new ArrayList<String>();

    private RelativeLayout progressLayout;

    // 布局初始化
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        TitleBar.prepareWindow(this);

        // initViews must follow setContentView, because it finds every widget by id in that
        // layout.
        initViews();
    }

    // 调整界面组件
    private void initViews() {
        // 标题栏
        TextView txtTitle = (TextView) this.findViewById(R.id.sub_title_bar_title);
        txtTitle.setText("意见反馈");

        RelativeLayout backBtnLayout = (RelativeLayout) this.findViewById(R.id.sub_title_bar_logo);
        backBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 输入反馈
        this.editFeedback = (EditText) this.findViewById(R.id.edt_feedback);
        this.editFeedback.addTextChangedListener(textWatcher);

        this.tipText = (TextView) this.findViewById(R.id.txt_tip);

        // 增加图片
        this.addAttachmentButton = (Button) this.findViewById(R.id.btn_add_attachment);
        this.addAttachmentButton.setOnClickListener(addAttachmentListener);

        // 显示图片
        this.attachmentContainer = (LinearLayout) this.findViewById(R.id.layout_attachment_container);

        // 是否容许联系沟通
        this.allowContactCheckBox = (CheckBox) this.findViewById(R.id.cb_allow_contact);
        this.allowContactCheckBox.setOnCheckedChangeListener(allowContactListener);

        // 允许上传日志
        this.allowUploadLogCheckBox = (CheckBox) this.findViewById(R.id.cb_allow_upload);
        this.allowUploadLogCheckBox.setOnCheckedChangeListener(uploadLogListener);

        // 提交按钮
        this.submitButton = (Button) this.findViewById(R.id.btn_feedback_submit);
        this.submitButton.setOnClickListener(submitListener);

        // 进度对话框
        this.progressLayout = (RelativeLayout) this.findViewById(com.baidu.duer.sdk.R.id.progress);
        this.progressLayout.setVisibility(View.GONE);

        // 调整内容布局
        adjustContentHeight();
    }

    /**
     * 调整内容布局
     */
    private void adjustContentHeight() {
        // The title bar is measured at exactly the screen width and the scroll view at no more
        // than the screen width, both with unbounded height, so their natural heights are known
        // before layout.
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int heightPixels = metrics.heightPixels;

        // 标题栏
        LinearLayout titleLayout = (LinearLayout) this.findViewById(R.id.sub_title_bar);
        titleLayout.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int titleHeight = titleLayout.getMeasuredHeight();

        // 获取ScrollView的高度
        ScrollView contentScrollView = (ScrollView) this.findViewById(R.id.sv_content);
        contentScrollView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int contentHeight = contentScrollView.getMeasuredHeight();

        // 调整主体布局的高度
        if (contentHeight < heightPixels - titleHeight) {
            RelativeLayout contentLayout = (RelativeLayout) this.findViewById(R.id.layout_content);

            ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
            // The title height is subtracted twice: on a 1920-px screen with a 150-px title,
            // content shorter than 1770 px gets a 1620-px layout height.
            params.height = heightPixels - titleHeight * 2;
            contentLayout.setLayoutParams(params);
        }
    }

    // 监听输入变化
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole field, whitespace included, unlike validateInput, which trims. A
            // 100-character text gives 156 left; 300 characters give 0 rather than a negative
            // number.
            int length = editFeedback.getText().length();
            int left = length > maxLength ? 0 : maxLength - length;

            tipText.setText("还可以输入" + left + "个字符");
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private CompoundButton.OnCheckedChangeListener allowContactListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only stored here; the submit listener passes it on to FeedbackSubmitter.
            allowContact = isChecked;

            LogManager.info("FeedbackActivity", "onCheckedChanged() 是否允许联系沟通allow_contact=" + allowContact);
        }
    };

    private CompoundButton.OnCheckedChangeListener uploadLogListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            hasUploadLog = isChecked;

            LogManager.info("FeedbackActivity", "onCheckedChanged() 是否允许联系沟通has_upload_log=" + hasUploadLog);
        }
    };

    // 图片选择监听
    private View.OnClickListener addAttachmentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openImagePicker();
        }
    };

    /**
     * 打开图片选择界面
     */
    private void openImagePicker() {
        // Request code 1 goes both into the extras and into startActivityForResult, matching case
        // 1 in onActivityResult. select_type travels in a separate Bundle that is merged into the
        // extras.
        Intent cameraIntent = new Intent(this, MediaGalleryActivity.class);
        cameraIntent.putExtra("type", "image");
        cameraIntent.putExtra("request_code", 1);

        Bundle bundle = new Bundle();
        bundle.putInt("select_type", 2);
        cameraIntent.putExtras(bundle);

        // 已经选择的图片
        if (this.imagePaths != null && imagePaths.size() > 0) {
            // The cast holds because imagePaths is always an ArrayList: either the initial field
            // value or the list returned by getStringArrayListExtra.
            cameraIntent.putStringArrayListExtra("paths", (ArrayList<String>) imagePaths);
        }

        // 最大选择数量:3张
        cameraIntent.putExtra("select_max", 3);

        startActivityForResult(cameraIntent, 1);
    }

    // 回传接收主要代码，onActivityResult函数
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that carries no data intent goes straight to the superclass.
        if (data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1:
                List<String> nativePaths = data.getStringArrayListExtra("paths");

                LogManager.error("FeedbackActivity", "onActivityResult() 选择添加图片=" + (nativePaths == null ? 0 : nativePaths.size()));

                // A missing or empty list keeps the previous selection and returns before
                // super.onActivityResult is reached.
                if (nativePaths == null || nativePaths.size() == 0) {
                    LogManager.debug("FeedbackActivity", "onActivityResult() 没有新选择图片");
                    return;
                }

                // The returned list replaces the earlier picks rather than merging with them;
                // resultCode is not checked.
                this.imagePaths = nativePaths;
                if (this.imagePaths == null || this.imagePaths.size() == 0) {
                    return;
                }

                // 显示附加图片
                showAttachments(this.imagePaths);
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 显示已经选择的图片
     * @param paths 图片地址集合
     */
    private void showAttachments(List<String> paths) {
        if (paths == null || paths.size() == 0) {
            attachmentContainer.setVisibility(View.GONE);
            return;
        }

        // 清除布局内容
        attachmentContainer.removeAllViews();

        // 重新添加
        for (int i = 0; i < paths.size(); i++) {
            // Thumbnails are rebuilt after removeAllViews, so the container always mirrors the
            // current list in its order.
            ImageView attachment = createAttachmentView(paths.get(i), i);

            attachmentContainer.addView(attachment);
        }

        attachmentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 创建图片小预览视图
     * @param path 图片地址
     * @param index 视图位置
     * @return 图像视图
     */
    private ImageView createAttachmentView(String path, int index) {
        // Each thumbnail is a fixed 70dp square with a 10dp right margin, and FIT_XY stretches the
        // image, so its aspect ratio is not kept.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = AppRuntime.dpToPx(this, 70.0F);
        params.height = AppRuntime.dpToPx(this, 70.0F);
        params.setMargins(0, 0, AppRuntime.dpToPx(this, 10.0F), 0);

        ImageView image = new ImageView(this);
        image.setLayoutParams(params);
        image.setScaleType(ImageView.ScaleType.FIT_XY);

        ImageLoader.loadImageFile(image, path);

        return image;
    }

    // 提交反馈
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On invalid input the progress view stays hidden; validateInput shows its own toast.
            if (!validateInput()) {
                return;
            }

            // 显示进度框
            progressLayout.setVisibility(View.VISIBLE);

            // 提交内容
            final String feedbackContent = editFeedback.getText().toString().trim();

            // The Handler is created on the UI thread, so handleMessage can touch views. 6001,
            // 6002 and 1010 (no user) end the flow: the progress is hidden, any server text is
            // toasted and the screen closes. Other message codes leave the progress visible.
            FeedbackSubmitter.submitFeedback(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 6001:
                        case 6002:
                        case 1010:
                            // 停止进度框
                            progressLayout.setVisibility(View.GONE);

                            // msg.obj is cast to String, so an object of another type here would
                            // throw ClassCastException.
                            String response = (String) msg.obj;
                            if (!TextUtils.isEmpty(response)) {
                                Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                            }

                            // 返回
                            finish();
                            break;
                    }
                }
            }, feedbackContent, imagePaths, allowContact, hasUploadLog);
        }
    };

    /**
     *  验证输入内容
     * @return true 成功，false 失败
     */
    private boolean validateInput() {
        // Trimming makes whitespace-only text count as empty: "   " with no image fails, while "
        // " with one image passes and submits empty text.
        String content = editFeedback.getText().toString().trim();
        int length = content.length();

        // 文字描述与图片至少有一项
        boolean hasContent = length > 0;
        boolean hasAttachment = imagePaths != null && imagePaths.size() > 0;

        if (!hasContent && !hasAttachment) {
            Toast.makeText(context, "请输入反馈问题描述！", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
