package com.brametra.mobile.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * J13：常见问题列表显示7条，点击进入详情页显示问题与答案；右侧按钮进入意见反馈。
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackActivityTest {

    @Test
    public void faqListOpensDetailAndFeedback() {
        HelpAndFeedbackActivity activity = Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_helps);
        assertEquals(7, list.getAdapter().getCount());

        list.performItemClick(null, 2, 2);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpDetailActivity.class.getName(), detail.getComponent().getClassName());

        HelpDetailActivity detailActivity = Robolectric.buildActivity(HelpDetailActivity.class, detail).setup().get();
        String question = ((TextView) detailActivity.findViewById(R.id.txt_question)).getText().toString();
        assertTrue(question.startsWith("3、"));
        assertTrue(((TextView) detailActivity.findViewById(R.id.txt_answer)).getText().length() > 0);

        activity.findViewById(R.id.layout_btn_right).performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
