/*
 * Shows one FAQ's question and answer. loadQuestion reads the FaqItem from the intent extras under
 * "question", and initViews then fills the two text views, so loadQuestion has to run first.
 */
package com.brametra.mobile.ui.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.ui.BaseActivity;
import com.brametra.sdk.helper.TitleBar;

public class HelpDetailActivity extends BaseActivity {
    private FaqItem question;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置标题
        TitleBar.addTitleBarWithLayout(this, "常见问题", R.layout.activity_question_detail);

        // 加载问题
        loadQuestion();

        initViews();
    }

    private void initViews() {
        TextView questionView = (TextView) findViewById(R.id.txt_question);
        TextView answerView = (TextView) findViewById(R.id.txt_answer);

        questionView.setText(question.question);
        answerView.setText(question.answer);
    }

    private void loadQuestion() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // If the activity was started without extras, bundle is null and this throws; a missing
        // key leaves question null, and initViews then fails.
        this.question = (FaqItem) bundle.getSerializable("question");
    }
}
