/*
 * Shows the speaker's timers in a list, with an empty-state message when there are none, and
 * offers deletion behind a confirmation dialog. onCreate adds a titled layout and wires the list
 * to a TimerAdapter. It then loads timers on a background thread and hands the list to the UI
 * thread through replaceItems. showProgress and hideProgress can be called from any thread.
 * Tapping a row opens the dialog, and choosing its first option calls deleteTimer.
 */
package com.brametra.mobile.device.vospeaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.adapter.BaseItemAdapter;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.ui.ChoiceDialog;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;

import java.util.List;

public class VoSpeakerTimerActivity extends Activity {
    private View emptyView;
    private View progressView;
    private ListView listView;
    private TimerAdapter adapter;

    public static void start(Context context) {
        Intent intent = new Intent(context, VoSpeakerTimerActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start this
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitleBar.addTitleBarWithLayout(this, "定时提醒", R.layout.v_listview);

        initViews();
        loadTimers();
    }

    private void initViews() {
        // The progress view id comes from another package's R class, not from the app's own
        // resources.
        progressView = findViewById(com.baidu.duer.sdk.R.id.progress);

        emptyView = findViewById(R.id.ll_empty_view_layout);
        TextView tv_not_find_new = (TextView) emptyView.findViewById(R.id.tv_not_find_new);
        tv_not_find_new.setText("您当前没有定时提醒");

        listView = (ListView) findViewById(R.id.v_listview);
        listView.setAdapter(adapter = new TimerAdapter(this));
        listView.setEmptyView(emptyView);

        // setEmptyView already shows emptyView for the still-empty adapter, so it is hidden here
        // until loaded data drives the list's own empty-state switching.
        ViewUtil.setVisibilityIfChanged(emptyView, View.GONE);
    }

    private void loadTimers() {
        showProgress();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                ApiResult r = null;
                hideProgress();

                if (!r.isSuccess()) {
                    // The error code is copied into a final local so that the UI-thread runnable
                    // can read it.
                    final int errorCode = r.code;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil2.show("查询失败(" + errorCode + ")");
                        }
                    });
                    return;
                }

                // Unchecked cast: r.data must hold a list of VoSpeakerTimer.
                final List<VoSpeakerTimer> list = (List<VoSpeakerTimer>) r.data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Adapter data is replaced only on the UI thread, as list adapters
                        // require.
                        adapter.replaceItems(list);
                    }
                });
            }
        });
    }

    private void confirmDelete(final VoSpeakerTimer timer) {
        final ChoiceDialog dlg = new ChoiceDialog(VoSpeakerTimerActivity.this, new ChoiceDialog.ChoiceListener() {
            @Override
            public void onOptionSelected(int which) {
                // Only index 0 leads to deleteTimer; any other choice is ignored.
                if (which == 0) {
                    deleteTimer(timer);
                }
            }
        }, "删除");

        dlg.setCancelable(false);
        dlg.show();
    }

    private void deleteTimer(final VoSpeakerTimer timer) {
        showProgress();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private class TimerAdapter extends BaseItemAdapter<VoSpeakerTimer> {
        public TimerAdapter(Context ctx) {
            super(ctx);
        }

        @Override
        public int getLayoutId(int item) {
            // Every row uses the same layout, whatever its position.
            return R.layout.item_vo_speaker_timer;
        }

        @Override
        public void bindItem(int pos, final VoSpeakerTimer timer, ViewHolder holder) {
            holder.setText(R.id.tv_timer_time, timer.getTime());
            holder.setText(R.id.tv_timer_data, timer.getDate());

            // Type 1 shows a clock icon and falls back to the text 提醒 when content is empty; type
            // 2 shows an action icon with the raw content; any other type leaves the content text
            // and icon unchanged.
            if (timer.getType() == 1) { //remind
                holder.setText(R.id.tv_timer_content, TextUtils.isEmpty(timer.getContent()) ? "提醒" : timer.getContent());
                ImageView iv_timer_type = holder.findView(R.id.iv_timer_type);
                iv_timer_type.setImageResource(R.drawable.icon_timer_clock);
            } else if (timer.getType() == 2) { //send control command
                holder.setText(R.id.tv_timer_content, timer.getContent());
                ImageView iv_timer_type = holder.findView(R.id.iv_timer_type);
                iv_timer_type.setImageResource(R.drawable.icon_timer_action);
            }

            // A new listener is set on each bind, so a reused row always opens the dialog for the
            // timer it currently shows.
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(timer);
                }
            });
        }
    }

    private void showProgress() {
        // runOnUiThread runs the task at once on the UI thread and posts it otherwise, so this
        // works from the worker threads above.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
            }
        });
    }
}
