/*
 * Shows the current user's name, avatar and ID, and offers logout. Views are looked up and filled
 * in onContentChanged, which runs once setContentView in onCreate installs the layout. The ID
 * first comes from home_id and is replaced by the DuerSDK user's id if that async lookup succeeds.
 * Ten taps on the avatar toggle LogConfig. Logout clears UserManager state and restarts
 * TVBoxService, then, once DuerSDK.logout completes, opens the login screen and finishes this
 * activity and MainActivity.
 */
package com.brametra.mobile.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.duer.smartmate.out.BaiduUserInfo;
import com.baidu.duer.smartmate.out.DuerSDK;
import com.baidu.duer.smartmate.out.oauth.IResponseWithParamCallback;
import com.baidu.duer.smartmate.out.oauth.LogoutAccountCallback;
import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.service.TVBoxService;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.newmain.LoginActivity;
import com.brametra.mobile.ui.newmain.MainActivity;
import com.brametra.mobile.ui.newmain.SettingsActivity;
import com.brametra.sdk.helper.ImageLoader;

import org.miririo.log.LogConfig;

/** 用户页 */
public class UserInfoActivity extends Activity implements View.OnClickListener {
    private ImageView headImage;
    private TextView nameText;
    private TextView idText;
    /**
     * Counts avatar taps toward the ten-tap log toggle; reset to 0 each time the toggle fires.
     */
    private int clickCount = 0;
    private View progressView;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, UserInfoActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
    }

    /**
     * Called after the layout is installed, so every findViewById here finds the views of
     * activity_user_info.
     */
    @Override
    public void onContentChanged() {
        TextView tv_title = ((TextView) findViewById(R.id.tv_title));
        tv_title.setText("用户信息");

        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(com.brametra.sdk.R.id.rl_menu).setOnClickListener(this);

        progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
        headImage = (ImageView) findViewById(R.id.iv_user_head);
        nameText = (TextView) findViewById(R.id.tv_user_name);
        idText = (TextView) findViewById(R.id.tv_user_id);

        findViewById(R.id.iv_user_head).setOnClickListener(this);
        findViewById(R.id.btn_login_out_user).setOnClickListener(this);

        loadUserInfo();
    }

    private void loadUserInfo() {
        // With no user info the views keep their layout defaults and no remote lookup starts.
        if (UserManager.getUserInfo() != null) {
            nameText.setText(UserManager.getUserInfo().name);
            String icon_path = UserManager.getUserInfo().icon_path;
            // The literal string "null" also counts as no avatar, so the bundled default image is
            // shown.
            if (!TextUtils.isEmpty(icon_path) && !icon_path.equals("null")) {
                ImageLoader.loadImageNoCache(headImage, icon_path);
            } else {
                ImageLoader.loadImageResource(headImage,
                        R.drawable.icon_user_head);
            }
            // Removes every "b" from home_id, e.g. "b1024" shows as "ID: 1024".
            String id = "ID: " + UserManager.getUserInfo().home_id.replace("b", "");
            idText.setText(id);

            // On success this overwrites the ID set just above; onError leaves the home_id-based
            // ID in place.
            DuerSDK.asyncGetCurrentBaiduUserInfo(AppRuntime.getInstance().context, new IResponseWithParamCallback() {
                @Override
                public void onSuccess(Object t) {
                    BaiduUserInfo info = (BaiduUserInfo) t;
                    showDumiUid(info);
                }

                public void showDumiUid(BaiduUserInfo info) {
                    String id = "ID: " + info.getDumiUid();
                    idText.setText(id);
                }

                @Override
                public void onError(long errorCode, String description) {
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.brametra.sdk.R.id.rl_menu:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_back:
                finish();
                break;
            case R.id.iv_user_head:
                clickCount++;
                // The tenth tap toggles logging and restarts the count, so the twentieth tap
                // toggles it back.
                if (clickCount >= 10) {
                    clickCount = 0;
                    LogConfig.toggle();
                }
                break;
            case R.id.btn_login_out_user:
                logout();
                break;
            default:
                break;
        }
    }

    /**
     * Local state is cleared right away; navigation waits for the DuerSDK.logout callback, and the
     * progress view stays up until then.
     */
    private void logout() {
        showProgress();

        // 结束会话(同 AppRuntime.exitApp)并清除当前用户; 重新连接, 供登录页再次登录
        stopService(new Intent(this, TVBoxService.class));
        startService(new Intent(this, TVBoxService.class));
        UserManager.setLoggedIn(false);
        UserManager.setUserInfo(null);
        UserManager.setSessionId("");
        UserManager.deleteAllUsers();
        // The login screen is opened before MainActivity and this activity finish, so the login
        // screen is what remains.
        DuerSDK.logout(this, new LogoutAccountCallback() {
            @Override
            public void onComplete() {
                hideProgress();
                LoginActivity.start(UserInfoActivity.this);
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().finish();
                }
                finish();
            }
        });
    }

    /**
     * Posts to the UI thread so the view change works whichever thread calls it; hideProgress does
     * the same.
     */
    private void showProgress() {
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
}
