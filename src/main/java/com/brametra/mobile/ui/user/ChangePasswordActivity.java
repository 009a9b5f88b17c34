/*
 * Lets the signed-in user change their password. The three fields are checked locally, the old and
 * new values go to HomeManageBiz.changePassword, and resultHandler receives the reply. On code 1
 * the new password carried in the message is written to the local database and to the cached
 * account, and the screen closes. On code 2 the error text is shown. A progress overlay, made
 * untouch-through in onCreate, covers the form between submitting and the reply.
 */
package com.brametra.mobile.ui.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.database.DBManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.common.VerifyUtils;
import com.brametra.mobile.ui.home.HomeManageBiz;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;
import org.app.base.log.LogManager;

public class ChangePasswordActivity extends Activity {
    protected Context appContext;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private RelativeLayout progressLayout;
    /**
     * Holds the password confirmed by the reply, not the text typed in the field.
     */
    private String newPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TitleBar.addTitleBarWithLayout(this, "修改密码", R.layout.change_password);

        appContext = this;

        progressLayout = (RelativeLayout) findViewById(com.baidu.duer.sdk.R.id.progress);
        ViewUtil.disableTouch(progressLayout);
        ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);

        oldPasswordEdit = (EditText) findViewById(R.id.edt_reg_pswd);
        newPasswordEdit = (EditText) findViewById(R.id.edt_new_pswd);
        confirmPasswordEdit = (EditText) findViewById(R.id.edt_new_pswd2);
        // Lets the keyboard's send action on the last field submit, just like the OK button.
        confirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitChange();
                }

                // Returning false leaves the keyboard's own handling of the action in place.
                return false;
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitChange();
            }
        });
    }

    private void submitChange() {
        if (validateInputs()) {
            // The overlay is hidden again only when the handler receives code 1 or 2.
            progressLayout.setVisibility(View.VISIBLE);

            // Surrounding spaces are trimmed from both values before they are sent.
            String oldPass = oldPasswordEdit.getText().toString().trim();
            String newPass = newPasswordEdit.getText().toString().trim();
            HomeManageBiz.changePassword(resultHandler, oldPass, newPass);
        }
    }

    /**
     * Runs the checks in order and shows a toast only for the first one that fails. For example,
     * with every field empty only the old-password message appears. It returns true only when
     * every check passes.
     */
    private boolean validateInputs() {
        String old_pass = oldPasswordEdit.getText().toString();
        String passwd = newPasswordEdit.getText().toString();
        String passwd_confirm = confirmPasswordEdit.getText().toString();

        LogManager.debug("ChangePasswordActivity", "verify()");

        if (old_pass == null || old_pass.trim().length() == 0) {
            Toast.makeText(appContext, "请先输入旧的密码 ！", Toast.LENGTH_SHORT).show();
        } else if (passwd == null || passwd.trim().length() == 0) {
            Toast.makeText(appContext, "请输入新的密码 ！", Toast.LENGTH_SHORT).show();
        } else if (passwd_confirm == null || passwd_confirm.trim().length() == 0) {
            Toast.makeText(appContext, "重复确认密码 不能为空 ！", Toast.LENGTH_SHORT).show();
        } else if (!VerifyUtils.isPasswordLength(old_pass)) {
            Toast.makeText(appContext, "请输入正确格式的旧密码！", Toast.LENGTH_SHORT).show();
        } else if (!VerifyUtils.isPasswordLength(passwd)) {
            Toast.makeText(appContext, "请输入正确格式的新密码！", Toast.LENGTH_SHORT).show();
        } else if (!passwd.equals(passwd_confirm)) {
            Toast.makeText(appContext, "两次输入的密码不一致,请重新输入重复确认密码！", Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }

        return false;
    }

    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1: success, obj is the new password
            if (msg.what == 1) {
                progressLayout.setVisibility(View.GONE);
                newPassword = (String) msg.obj;

                AccountInfo userInfo = UserManager.getUserInfo();
                // Updates both the database row keyed by the account's mobile number and the
                // in-memory account, so both hold the new password.
                DBManager.modifyUserPassword(userInfo.mobile, newPassword);
                userInfo.password = newPassword;

                Toast.makeText(appContext, "修改用户密码成功！", Toast.LENGTH_SHORT).show();
                finish();
            }
            // 2: error, obj is the error message
            if (msg.what == 2) {
                progressLayout.setVisibility(View.GONE);
                String errMsg = (String) msg.obj;
                // A null or empty error text shows nothing, but the overlay is still hidden above.
                if (!TextUtils.isEmpty(errMsg)) {
                    Toast.makeText(appContext, errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
