/*
 * Edits an LED scene action: open, close, or adjust to one of the device's cached LED modes shown
 * in a picker. onCreateView fills the picker from whatever DeviceCache holds, then posts message
 * 1003 so that fetchLedModes runs on the handler. When no modes are cached, fetchLedModes syncs
 * devices on a background thread, which reports back with message 1001; that message toasts the
 * outcome and fills the picker again. findModeIndex and toCmdContent translate between a LedMode
 * and a comma-separated content string whose fields depend on the device type.
 */
package com.brametra.mobile.ui.newscene.action;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.view.PickerView;
import com.brametra.sdk.cache.DeviceCache;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.devicecatalog.LedMode;
import com.brametra.sdk.devicecatalog.LedModeList;

import java.util.ArrayList;
import java.util.List;

/**
 * LED Action configuration fragment.
 * 
 * 
 */
public final class LedActionFragment extends BaseActionFragment implements View.OnCreateContextMenuListener {
	private Context context;
	private View rootView;

	private RadioGroup modeGroup;
	private RadioButton adjustButton;

	private RelativeLayout progressLayout;

	/**
	 * Position in ledInfo.led_mode_list and in the picker; both are filled in the same order.
	 */
	private int selectedMode;
	/**
	 * Comes from DeviceCache; null means the device's modes are not cached yet.
	 */
	private LedModeList ledInfo;

	/**
	 * Captured before the check listener or the picker can rewrite cmd_content, so each fill of
	 * the picker, including the one after a sync, matches the saved content.
	 */
	private String initialCmdContent;

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case 1002:
				ResultCallback result = (ResultCallback) msg.obj;
				result.onCheckResult();
				break;

			case 1003:
				fetchLedModes();
				break;

			case 1001:
				// The sync thread can finish after the fragment has left its activity; in that
				// case no UI is touched.
				if (getActivity() == null) {
					break;
				}
				progressLayout.setVisibility(View.GONE);
				String title = (String) msg.obj;
				Toast.makeText(getActivity(), title, Toast.LENGTH_SHORT).show();
				// Fills the picker again so that modes cached by the sync become visible.
				populateModePicker();
				break;
			}
			return false;
		}
	});

	protected void fetchLedModes() {
		// Fetches only when the earlier fill found nothing cached.
		if (ledInfo == null) {
			progressLayout.setVisibility(View.VISIBLE);

			new Thread() {
				@Override
				public void run() {
					ThreadUtil.setBackgroundThreadPriority();
					ApiResult apiResult;
					// Repeats the sync for as long as the result reports it can be retried, so
					// only a final result is reported.
					do {
						apiResult = DeviceCache.syncDevices(UserManager.getUserInfo());
					} while (apiResult.isRetryable());

					Message msg = Message.obtain();
					msg.what = 1001;
					if (apiResult.isSuccess()) {
						msg.obj = "获取LED灯模式完成";
					} else {
						msg.obj = "获取LED灯模式失败(" + apiResult.code + ")";
					}
					// Sends the outcome to the handler's thread, because this background thread
					// must not touch views.
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int id) {
			switch (id) {
			case R.id.rb_open:
				action.cmd = "open";
				action.cmd_content = "";
				break;
			case R.id.rb_close:
				action.cmd = "close";
				action.cmd_content = "";
				break;
			case R.id.rb_adjust:
				action.cmd = "adjust";
				// Without cached modes the content keeps its previous value; populateModePicker
				// sets it later once modes are known.
				if (ledInfo != null && ledInfo.led_mode_list != null) {
					LedMode mode = ledInfo.led_mode_list.get(selectedMode);
					if (mode != null) {
						action.cmd_content = toCmdContent(action.dev_type, mode);
					}
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflate, ViewGroup parent, Bundle savedInstanceState) {
		initialCmdContent = action.cmd_content;
		context = getActivity().getApplicationContext();
		rootView = inflate.inflate(R.layout.led_action_fragment, parent, false);

		progressLayout = (RelativeLayout) rootView.findViewById(com.baidu.duer.sdk.R.id.progress);
		progressLayout.setVisibility(View.GONE);

		adjustButton = (RadioButton) rootView.findViewById(R.id.rb_adjust);

		modeGroup = (RadioGroup) rootView.findViewById(R.id.rg_action_name);
		modeGroup.setOnCheckedChangeListener(checkedListener);

		// This runs after the listener is attached and before ledInfo is loaded. For adjust, the
		// listener therefore cannot set content yet, and populateModePicker below sets it. Any cmd
		// other than open or close selects adjust.
		if (action.cmd.equals("open")) {
			modeGroup.check(R.id.rb_open);
		} else if (action.cmd.equals("close")) {
			modeGroup.check(R.id.rb_close);
		} else {
			modeGroup.check(R.id.rb_adjust);
		}

		populateModePicker();

		// Posting instead of calling directly runs the fetch after onCreateView has returned.
		Message msg = handler.obtainMessage(1003, LedActionFragment.this);
		handler.sendMessage(msg);
		return rootView;
	}

	private void populateModePicker() {
		ledInfo = DeviceCache.getDevice(action.dev_id);
		// When no match is found, or the modes are not cached, this is 0, so the adjust content
		// below becomes the first mode's content.
		selectedMode = findModeIndex(action.dev_type, initialCmdContent);

		if ("adjust".equals(action.cmd) && ledInfo != null && ledInfo.led_mode_list != null) {
			LedMode mode = ledInfo.led_mode_list.get(selectedMode);
			if (mode != null) {
				action.cmd_content = toCmdContent(action.dev_type, mode);
			}
		}

		List<String> ledModes = new ArrayList<String>();
		if (ledInfo != null) {
			for (LedMode mode : ledInfo.led_mode_list) {
				ledModes.add(mode.name);
			}
		}
		final PickerView modePicker = (PickerView) rootView.findViewById(R.id.wheel_view_led_color_mode);
		modePicker.setDatas(ledModes);
		modePicker.setOnSelectedListener(new PickerView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position, String text) {
				adjustButton.setText("打开" + text);

				selectedMode = modePicker.getSelectIndex();
				if ("adjust".equals(action.cmd) && ledInfo != null && ledInfo.led_mode_list != null) {
					LedMode mode = ledInfo.led_mode_list.get(selectedMode);
					if (mode != null) {
						action.cmd_content = toCmdContent(action.dev_type, mode);
					}
				}
			}
		});
		modePicker.setSelectItem(selectedMode);
		// Guards against an empty list, for example before the modes are cached; the label then
		// keeps its layout text.
		if (ledModes.size() > selectedMode) {
			adjustButton.setText("打开" + ledModes.get(selectedMode));
		}
	}

	private int findModeIndex(int ledType, String value) {
		// A null value becomes "null", a single part that equals no numeric mode field, so the
		// lookup yields 0.
		String[] parts = (value + "").split(",");
		// modes not cached yet
		if (ledInfo == null || ledInfo.led_mode_list == null) {
			return 0;
		}
		// Any other device type has no mode lookup and maps to index 0.
		switch (ledType) {
		case 38: // w
		case 24: // w
			return findModeIndexWhite(parts);

		case 26: // r,g,b,w
			return findModeIndexRgbw(parts);
		case 39: // w,temp
			return findModeIndexWhiteTemp(parts);
		default:
			return 0;
		}
	}

	private int findModeIndexWhiteTemp(String[] parts) {
		if (parts.length == 2) {
			for (int i = 0; i < ledInfo.led_mode_list.size(); i++) {
				LedMode mode = ledInfo.led_mode_list.get(i);
				// For example, parts {"80","2"} match the first mode whose led_w is 80 and whose
				// led_temp is 2.
				if (parts[0].equals(mode.led_w + "") && parts[1].equals(mode.led_temp + "")) {
					return i;
				}
			}
		}
		return 0;
	}

	private int findModeIndexWhite(String[] parts) {
		if (parts.length == 1) {
			for (int i = 0; i < ledInfo.led_mode_list.size(); i++) {
				LedMode mode = ledInfo.led_mode_list.get(i);
				if (parts[0].equals(mode.led_w + "")) {
					return i;
				}
			}
		}
		return 0;
	}

	private int findModeIndexRgbw(String[] parts) {
		if (parts.length == 4) {
			// r,g,b,w
			for (int i = 0; i < ledInfo.led_mode_list.size(); i++) {
				LedMode mode = ledInfo.led_mode_list.get(i);
				// All four fields must match in r,g,b,w order, the same order toCmdContent writes.
				if (parts[0].equals(mode.led_r + "") && parts[1].equals(mode.led_g + "")
						&& parts[2].equals(mode.led_b + "") && parts[3].equals(mode.led_w + "")) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Translate the PickerView's LedMode data to a command string.
	 * 
	 * @param ledType
	 *            Device type of the LED.
	 * @param mode
	 *            Mode from the picker.
	 * 
	 * @return Command string.
	 */
	protected String toCmdContent(int ledType, LedMode mode) {
		// An unlisted device type returns this empty string.
		String cmdContent = "";
		switch (ledType) {
		case 38: // w
		case 24: // w
			cmdContent = mode.led_w + "";
			break;
		case 26: // r,g,b,w
			// For example, r=255, g=0, b=0, w=0 gives "255,0,0,0".
			cmdContent = mode.led_r + "," + mode.led_g + "," + mode.led_b + "," + mode.led_w;
			break;
		case 39: // w,temp
			cmdContent = mode.led_w + "," + mode.led_temp;
			break;
		}
		return cmdContent;
	}

	private class ResultCallback implements DeviceControlUtil.CommandCallback {

		LedActionFragment fragment;
		private ApiResult result;

		@Override
		public void onResult(ApiResult result) {
			this.result = result;
			Message msg = fragment.handler.obtainMessage(1002, this);
			fragment.handler.sendMessage(msg);

		}

		public void onCheckResult() {
			if (!result.isSuccess()) {
				// Toasts through the fragment's activity, so the fragment must still be attached
				// when this runs.
				Toast.makeText(fragment.getActivity(), "操作失败（" + result.code + "）", Toast.LENGTH_SHORT).show();
			}

			fragment.progressLayout.setVisibility(View.GONE);
		}
	}
}
