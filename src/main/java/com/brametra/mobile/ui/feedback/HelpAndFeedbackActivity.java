/*
 * Shows the FAQ list. onCreate sets up the list with an empty adapter and then swaps in
 * FaqData.getFaqItems(). Tapping a row sends that FaqItem, serialized in a Bundle under
 * "question", to HelpDetailActivity; the right-hand button opens FeedbackActivity.
 */
package com.brametra.mobile.ui.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.ui.BaseActivity;
import com.brametra.sdk.helper.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class HelpAndFeedbackActivity extends BaseActivity {
    private QuestionAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置标题
        TitleBar.addTitleBarWithLayout(this, "常见问题", R.layout.activity_questiones_helps);

        // Must run before setQuestions, because it is what creates the adapter.
        initViews();

        // 加载常见问题
        List<FaqItem> faqItems = FaqData.getFaqItems();
        adapter.setQuestions(faqItems);
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        ListView helpsView = (ListView)findViewById(R.id.lv_helps);

        LinearLayout headerLayout = (LinearLayout)findViewById(R.id.layout_btn_left);
        // 反馈按钮
        LinearLayout footerLayout = (LinearLayout)findViewById(R.id.layout_btn_right);
        footerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FeedbackActivity.class);
                startActivity(intent);
            }
        });

        // Starts with an empty list so the ListView can be attached before the data arrives.
        adapter = new QuestionAdapter(this.context, new ArrayList<FaqItem>());
        helpsView.setAdapter(adapter);
        helpsView.setOnItemClickListener(itemClickListener);
    }

    // 列表监听
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 显示详细信息
            showQuestionDetail(position);
        }
    };

    // 显示详细信息
    private void showQuestionDetail(int position) {
        FaqItem item = (FaqItem) adapter.getItem(position);

        Intent intent = new Intent(this.context, HelpDetailActivity.class);

        Bundle bundle = new Bundle();
        // putSerializable requires FaqItem to be Serializable, and the key "question" must match
        // the one HelpDetailActivity.loadQuestion reads.
        bundle.putSerializable("question", item);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 适配器
     */
    class QuestionAdapter extends BaseAdapter {
        private List<FaqItem> questions;
        private LayoutInflater inflater;

        QuestionAdapter(Context context, List<FaqItem> faqItems) {
            this.inflater = LayoutInflater.from(context);
            this.questions = faqItems;
        }

        // 重新设置
        public void setQuestions(List<FaqItem> faqItems) {
            // A null list is ignored and the current one kept; a non-null list is stored by
            // reference.
            if (faqItems == null) {
                return;
            }

            this.questions = faqItems;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.questions == null ? 0 : this.questions.size();
        }

        @Override
        public Object getItem(int position) {
            // Only a null list is guarded; a position out of range throws from List.get.
            return this.questions == null ? null : this.questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are always 0, so clicks are resolved by position instead.
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated only when there is no recycled view, and the ViewHolder cached in
            // its tag spares findViewById on reuse.
            if (convertView == null) {
                // Inflating with a null parent means the root layout parameters from the XML are
                // not applied.
                convertView = this.inflater.inflate(R.layout.item_list_help, null);

                holder = new ViewHolder();
                holder.questionText = (TextView) convertView.findViewById(R.id.txt_question);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 绑定数据
            FaqItem item = this.questions.get(position);
            holder.questionText.setText(item.question);

            return convertView;
        }
    }

    /**
     * 视图缓存
     */
    class ViewHolder {
        TextView questionText;
    }
}
