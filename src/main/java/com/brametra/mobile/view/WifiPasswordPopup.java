/*
 * Dialog that edits a network name and password and, once they pass validation, passes them with
 * the original SSID to a PasswordListener. show inflates the form, prefills both fields and moves
 * focus to the password when an SSID was supplied; the OK handler validates, dismisses and
 * reports, while cancel only dismisses. For a saved network whose name is left unchanged, the
 * password checks are skipped so an empty entry is accepted.
 */
package com.brametra.mobile.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.ui.StyledDialog;
import org.app.base.log.LogManager;

public class WifiPasswordPopup {

	private EditText ssidEdit;
	private EditText pwdEdit;

	private final String TAG = "Wifi_enter_pwd_PopWin";

	private PasswordListener listener;

	private String ssid;
	private String password;
	private String originalSsid;
	/**
	 * When true the password field gets a hint, and the password may stay empty as long as the
	 * name still equals ssid.
	 */
	private boolean isSaved;
	public final int limit = 100;
	private Context context;

	private StyledDialog dialog;

	public interface PasswordListener {
		void onPasswordEntered(String originalSsid, String ssid, String password);
	}

	public WifiPasswordPopup(Context context, String originalSsid,
			boolean isSaved, String ssid, String password,
			PasswordListener listener) {
		this.context = context;
		this.ssid = ssid;
		this.password = password;
		this.originalSsid = originalSsid;
		this.isSaved = isSaved;
		this.listener = listener;
	}

	public void show() {
		View view = View.inflate(context, R.layout.wifi_pwd_enter_popwin, null);
		ssidEdit = (EditText) view.findViewById(R.id.edt_wifi_name);
		pwdEdit = (EditText) view.findViewById(R.id.edt_wifi_pswd);
		ssidEdit.setText(ssid);
		pwdEdit.setText(password);
		if (isSaved) {
			pwdEdit.setHint("使用默认密码");
		}
		view.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_ok).setOnClickListener(clickListener);
		dialog = new StyledDialog.Builder(context)
				.setContentView(view)
				.setDimBackground(true)
				.setCanceledOnTouchOutside(false)
				.setCancelable(true)
				.create();
		dialog.show();
		// With the name already filled in, typing starts in the password field.
		if (!TextUtils.isEmpty(ssid))
			pwdEdit.requestFocus();
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_cancel:
				dismiss();
				break;
			case R.id.btn_ok:
				final String wifiName = ssidEdit.getText().toString();
				final String wifiPwd = pwdEdit.getText().toString();
				LogManager.debug(TAG, "wifiName=" + wifiName + ", mSsid=" + ssid);
				// Checks run in order and the first failing one shows a toast and keeps the dialog
				// open. With isSaved true and ssid Home, leaving the name as Home with no password
				// passes and reports an empty password, while changing it to Office with abc fails
				// the 8-character check.
				if (TextUtils.isEmpty(wifiName)) {
					Toast.makeText(context, "SSID不能为空", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(wifiPwd)
						&& (!isSaved || !wifiName.equals(ssid))) {
					Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (wifiPwd.length() < 8
						&& (!isSaved || !wifiName.equals(ssid))) {
					Toast.makeText(context, "密码至少8位", Toast.LENGTH_SHORT).show();
				} else {
					dismiss();
					if (listener != null)
						listener.onPasswordEntered(originalSsid, wifiName,
								wifiPwd);
				}
				break;
			}
		}
	};
}
