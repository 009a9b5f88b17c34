/*
 * Lets the user assign family members to the A and B keys of a blood pressure device and binds
 * them when OK is pressed. The constructor shows a centered popup only when the device is
 * non-null. Tapping a key row opens HomeMemberPopup, and the chosen member is stored in userFirst
 * or userSecond and shown in the matching text view. OK calls returnData, which starts one
 * background thread per chosen member to call setUserControlDev. Each thread posts 3019 on success
 * or 3020 on failure to that key's handler, which shows the result as a toast.
 */
package com.brametra.mobile.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.CodeCallback;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.biz.UserControlDevBiz;
import com.brametra.mobile.ui.home.HomeDataMgr;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;

public class BloodPressureMonitorPopWin {
	private final String TAG = "BloodPressureMonitorPopWin";
	private Context context;
	private PopupWindow popupWindow;
	private View popupView;
	/** 血压计设备 */
	private DumbDevice deviceInfo;
	/** 用户A */
	private FamilyMemberInfo userFirst;
	/** 用户B */
	private FamilyMemberInfo userSecond;
	private TextView txtUserFirst;
	private TextView txtUserSecond;

	/**
	 * Handlers built with the no-argument constructor deliver on the Looper of the thread that
	 * creates this object, so the toasts run there even though bindUser posts from a worker
	 * thread; this one reports for key A.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handlerFirst = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3019:
				Toast.makeText(context, "用户A设置成功", Toast.LENGTH_SHORT).show();
				break;
			case 3020:
				// msg.obj already holds the failure text built in bindUser, so a result code of 5
				// ends up nested inside this toast's parentheses.
				Toast.makeText(context, "用户A设置失败(" + msg.obj + ")", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Twin of handlerFirst for key B; returnData hands it to the second bindUser call.
	 */
	private Handler handlerSecond = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3019:
				Toast.makeText(context,  "用户B设置成功", Toast.LENGTH_SHORT).show();
				break;
			case 3020:
				Toast.makeText(context,  "用户B设置失败(" + msg.obj + ")", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_user_first:
				// Key A is passed as 1 and key B as 3; selectUser and returnData use the same
				// values, so they must stay in step.
				selectUser(deviceInfo, 1);
				break;

			case R.id.rl_user_second:
				selectUser(deviceInfo, 3);
				break;

			case R.id.edt_user_cancel:
				dismiss();
				break;

			case R.id.edt_user_ok:
				// Binding starts before dismiss; the worker threads and handlers do not depend on
				// the popup, so their toasts still appear after it closes.
				returnData();
				dismiss();
				break;

			default:
				break;
			}
		}
	};

	public BloodPressureMonitorPopWin(Context context, DumbDevice deviceInfo) {
		this.context = context;
		this.deviceInfo = deviceInfo;
		if (this.deviceInfo != null) {
			show();
		}
	}

	public void show() {
		popupView = LayoutInflater.from(context).inflate(R.layout.blood_pressure_monitor_popwin, null);

		popupView.findViewById(R.id.edt_user_cancel).setOnClickListener(clickListener);
		popupView.findViewById(R.id.edt_user_ok).setOnClickListener(clickListener);
		popupView.findViewById(R.id.rl_user_first).setOnClickListener(clickListener);
		popupView.findViewById(R.id.rl_user_second).setOnClickListener(clickListener);

		txtUserFirst = (TextView) popupView.findViewById(R.id.txt_user_first);
		txtUserSecond = (TextView) popupView.findViewById(R.id.txt_user_second);

		// 设置弹出窗口宽度和高度(像素)
		int w = AppRuntime.dpToPx(context, 300);
		// 300 dp is converted to pixels for the width; the height follows the inflated layout.
		popupWindow = new PopupWindow(popupView, w, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// A background drawable is set so that, together with setOutsideTouchable, a touch outside
		// the window dismisses it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置外部可点击
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
		popupWindow.showAsDropDown(popupView);
	}

	private void returnData() {
		LogManager.debug(TAG, "returnData() 点击确定.");
		// Only keys that received a member are bound, so pressing OK with neither chosen sends no
		// request.
		if (this.userFirst != null) {
			LogManager.debug(TAG, "returnData() A键绑定用户");
			bindUser(this.userFirst.user_id, this.deviceInfo.dev_id, 1, handlerFirst);
		}

		if (this.userSecond != null) {
			LogManager.debug(TAG, "returnData() B键绑定用户");
			bindUser(this.userSecond.user_id, this.deviceInfo.dev_id, 3, handlerSecond);
		}
	}

	private void bindUser(final String userId, final int devId, final int key, final Handler handler) {
		// The network call runs on a new thread, so its outcome returns only through the handler's
		// message.
		new Thread() {
			public void run() {
				ThreadUtil.setBackgroundThreadPriority();

				ApiResult result = UserControlDevBiz.setUserControlDev(UserManager.getUserInfo(), userId, devId, key);
					if (result.isSuccess()) {
						Message msg = handler.obtainMessage();
						msg.what = 3019;
						msg.obj = "设备绑定用户成功";
						handler.sendMessage(msg);
					} else {
						Message msg = handler.obtainMessage();
						msg.what = 3020;
						msg.obj = "设备绑定用户出现问题(" + result.code + ")！";
						handler.sendMessage(msg);
					}
			};
		}.start();
	}

	private void selectUser(DumbDevice dev, final int key) {
		new HomeMemberPopup(context, "加入指定用户的健康档案", new CodeCallback<FamilyMemberInfo>() {
			@Override
			public void onResult(int code, final FamilyMemberInfo mem) {
				// A null member is logged and ignored, leaving any earlier choice for that key in
				// place; picking again for the same key replaces it.
				if (null == mem) {
					LogManager.error(TAG, "onSelected() 修改健康档案数据，选择的家庭成员为空");
					return;
				}

				LogManager.debug(TAG, "onSelected() 用户选择的成员为" + mem.sign_name + "，user_id为" + mem.user_id);
				if (key == 1) {
					userFirst = mem;
					txtUserFirst.setText(userFirst.sign_name);
				} else if (key == 3) {
					userSecond = mem;
					txtUserSecond.setText(userSecond.sign_name);
				}
			}
		}, HomeDataMgr.getHomeMembers());
	}

	public void dismiss() {
		// The null check and reset make every dismiss after the first do nothing.
		if (null != popupWindow) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}
}
