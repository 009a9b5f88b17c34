/*
 * Shows the settings screen as a four-row list: current user, about us, help and feedback, and
 * exit. SettingsAdapter builds each row from two arrays and maps a click on position 0 to 3 to its
 * action. Exit asks for confirmation before AppRuntime.exitApp runs. A login-result receiver is
 * registered in onCreate and unregistered in onDestroy; its callbacks show or hide a progress view
 * through the UI thread.
 */
package com.brametra.mobile.ui.newmain;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.service.ServiceActions;
import com.brametra.mobile.ui.feedback.HelpAndFeedbackActivity;
import com.brametra.mobile.ui.user.UserInfoActivity;
import com.brametra.mobile.view.AboutUsActivity;
import com.brametra.sdk.callback.StatusCallback;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.ui.StyledDialog;

public class SettingsActivity extends Activity {

    /**
     * Parallel arrays: index i of iconIds and of titles forms row i, and the click switch in
     * getView depends on the same order; getCount reads iconIds.length, so titles needs at least
     * as many entries.
     */
    private int[] iconIds = new int[] {
            R.drawable.icon_user_head,
            R.drawable.icon_about_app,
            R.drawable.menu_icon_help,
            R.drawable.icon_exit_app
    };

    private String[] titles = new String[] {
            "当前用户",
            "关于我们",
            "帮助反馈",
            "退出应用"
    };

    private ListView listView;
    private View progressView;

    /**
     * Built during field initialisation with this activity; onStart shows the progress view,
     * onFailure shows the message and hides it, and onFinish does nothing.
     */
    private BroadcastReceiver receiver = BroadcastHelper.createLoginReceiver(this, new StatusCallback() {
        @Override
        public void onStart() {
            showProgress();
        }

        @Override
        public void onFailure(int code, String msg) {
            ToastUtil2.showToast(msg);
            hideProgress();
        }

        @Override
        public void onFinish() {
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitleBar.addTitleBarWithLayout(this, "设置", R.layout.v_listview);
        progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
        listView = findViewById(R.id.v_listview);
        listView.setAdapter(new SettingsAdapter());

        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceActions.ACTION_LOGIN_RESULT);
        // Only broadcasts sent with ServiceActions.BROADCAST_PERMISSION reach the receiver.
        registerReceiver(receiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the field is cleared once the receiver is
        // unregistered.
        unregisterReceiver(receiver);
        receiver = null;
    }

    private void showProgress() {
        // Posted through runOnUiThread so the callback may be called from any thread while the
        // view itself changes on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    private class SettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return iconIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built straight from the arrays by position, so no item object or id is
            // given.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and a new one is inflated only when none is passed in.
            if(convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.listview_item_settings, null);
            }

            ImageView iv_icon = convertView.findViewById(com.brametra.sdk.R.id.iv_icon);
            iv_icon.setImageResource(iconIds[position]);

            TextView tv_title = convertView.findViewById(R.id.tv_title);
            tv_title.setText(titles[position]);

            RelativeLayout rl_content = convertView.findViewById(R.id.rl_content);
            // The listener is set again on every bind so a recycled row acts on its new position
            // rather than its old one.
            rl_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch(position) {
                        case 0:
                            openUserInfo();
                            break;
                        case 1:
                            openAboutUs();
                            break;
                        case 2:
                            openHelp();
                            break;
                        case 3:
                            confirmExit();
                            break;
                    }
                }
            });

            return convertView;
        }

        private void openUserInfo() {
            // 显示当前用户信息
            UserInfoActivity.start(SettingsActivity.this);
        }

        private void openAboutUs() {
            Intent intent = new Intent(SettingsActivity.this, AboutUsActivity.class);
            startActivity(intent);
        }

        private void openHelp() {
            Intent intent = new Intent(SettingsActivity.this, HelpAndFeedbackActivity.class);
            startActivity(intent);
        }

        private void confirmExit() {
            // Cancel only closes the dialog; confirm closes it and then exits the app.
            new StyledDialog.Builder(SettingsActivity.this)
                    .setTitle("提示")
                    .setMessage("退出应用您将收不到亲友的信息。")
                    .setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(StyledDialog styledDialog) {
                            styledDialog.dismiss();
                        }
                    })
                    .setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(StyledDialog styledDialog) {
                            styledDialog.dismiss();
                            AppRuntime.exitApp(SettingsActivity.this);
                        }
                    })
                    .create()
                    .show();
        }
    }

}
