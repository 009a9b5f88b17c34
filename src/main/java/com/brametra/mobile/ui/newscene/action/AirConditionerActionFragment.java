/*
 * Edits an air-conditioner scene action: an open/close radio group and two pickers, one for
 * temperature and one for mode, write a command and a four-field content string into the inherited
 * action. onCreateView first reads the mode and temperature back from the existing content. It
 * then wires the listeners and checks the radio button that matches action.cmd, which fires the
 * listener and rewrites cmd_content when the checked button changes. Last, it moves both pickers
 * to the parsed values. Static helpers build and parse the "mode,temp,1,0" string. A
 * ResultCallback hands a command result to the handler, which toasts failures and hides the
 * progress overlay.
 */
package com.brametra.mobile.ui.newscene.action;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.DeviceActionUtil;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.view.PickerView;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AC Action configuration fragment.
 * 
 * 
 */
public final class AirConditionerActionFragment extends BaseActionFragment {
	/**
	 * Application context taken in onCreateView; ResultCallback uses it to show the failure toast.
	 */
	private Context context;
	private View rootView;

	public RadioGroup actionGroup;
	public LinearLayout openModeLayout;

	private RadioButton openButton;
	private RadioButton closeButton;

	private RelativeLayout progressLayout;

	/**
	 * Degrees, not a picker index; the picker position is this value minus 16.
	 */
	private int temperature;
	/**
	 * Index into DeviceActionUtil.airModeCodes and airModeNames, which are used as parallel
	 * arrays.
	 */
	private int modeIndex;

	/**
	 * Built with no Looper argument, so messages are handled on the looper of the thread that
	 * creates the fragment; message 1002 carries a ResultCallback in obj.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case 1002:
				ResultCallback result = (ResultCallback) msg.obj;
				result.onCheckResult();
				break;
			}
			return false;
		}
	});

	private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int id) {
			switch (id) {
			case R.id.rb_open:
				action.cmd = "open";
				// For example, temperature 24 with mode code "1" gives "1,24,1,0".
				action.cmd_content = buildCmdContent("" + temperature, DeviceActionUtil.airModeCodes[modeIndex]);
				break;
			case R.id.rb_close:
				action.cmd = "close";
				// Close always stores this fixed content, whatever the pickers show.
				action.cmd_content = "1,26,1,0";
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflate, ViewGroup parent, Bundle savedInstanceState) {

		// Parsing must come before actionGroup.check below, because the check listener rebuilds
		// cmd_content from these fields. Before parsing they still hold 0 and the first mode.
		modeIndex = findModeIndex(parseMode(action.cmd_content));
		temperature = parseTemperature(action.cmd_content);

		context = getActivity().getApplicationContext();
		rootView = inflate.inflate(R.layout.ac_action_fragment, parent, false);

		progressLayout = (RelativeLayout) rootView.findViewById(com.baidu.duer.sdk.R.id.progress);
		progressLayout.setVisibility(View.GONE);

		openModeLayout = (LinearLayout) rootView.findViewById(R.id.ll_open_mode);
		actionGroup = (RadioGroup) rootView.findViewById(R.id.rg_action_name);
		actionGroup.setOnCheckedChangeListener(checkedListener);

		// Any cmd other than "open" selects close, which replaces the content with the fixed close
		// string.
		if (action.cmd.equals("open")) {
			actionGroup.check(R.id.rb_open);
		} else {
			actionGroup.check(R.id.rb_close);
		}

		openButton = (RadioButton) rootView.findViewById(R.id.rb_open);
		closeButton = (RadioButton) rootView.findViewById(R.id.rb_close);

		final PickerView temperaturePicker = (PickerView) rootView.findViewById(R.id.wheel_view_temp);
		temperaturePicker.setDatas(buildTemperatureList());
		temperaturePicker.setOnSelectedListener(new PickerView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position, String text) {
				// The index is turned back into degrees, so index 10 gives 26.
				temperature = temperaturePicker.getSelectIndex() + 16;
				openButton.setText("打开" + temperature + "℃" + DeviceActionUtil.airModeNames[modeIndex]);
				// While close is selected, the picker changes only the label and the button text;
				// the stored content keeps the close string.
				if (action.cmd.equals("open")) {
					action.cmd_content = buildCmdContent("" + temperature, DeviceActionUtil.airModeCodes[modeIndex]);
				}
			}
		});

		final PickerView modePicker = (PickerView) rootView.findViewById(R.id.wheel_view_ac_mode);
		modePicker.setDatas(Arrays.asList(DeviceActionUtil.airModeNames));
		modePicker.setOnSelectedListener(new PickerView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position, String text) {
				modeIndex = modePicker.getSelectIndex();
				String data = modePicker.getSelectData();
				openButton.setText("打开" + temperature + "℃" + data);
				if (action.cmd.equals("open")) {
					action.cmd_content = buildCmdContent("" + temperature, "" + (modeIndex + 1));
				}
			}
		});

		modePicker.setSelectItem(modeIndex);
		// This assumes the parsed temperature lies within 16..30. Any other value is outside the
		// picker's list, so the picker keeps its current item.
		temperaturePicker.setSelectItem(temperature - 16);
		// The label is set here as well, because the pickers' listeners only relabel the button
		// when a selection event reaches them.
		openButton.setText("打开" + temperature + "℃" + modePicker.getSelectData());

		return rootView;
	}

	/**
	 * Mode comes first even though it is the second parameter: ("24", "1") returns "1,24,1,0".
	 */
	public static String buildCmdContent(String temp, String mode) {
		return mode + "," + temp + ",1,0";
	}

	/**
	 * Returns 0, the first mode, when the value is null or not among DeviceActionUtil.airModeCodes.
	 */
	public static int findModeIndex(String value) {
		for (int i = 0; i < DeviceActionUtil.airModeCodes.length; i++) {
			if (DeviceActionUtil.airModeCodes[i].equals(value)) {
				return i;
			}
		}
		return 0;
	}

	public static int parseTemperature(String cmd_content) {
		// Concatenating with "" turns null into "null", a single part, so a null content falls
		// back to the default.
		String[] parts = ("" + cmd_content).split(",");
		// Only an exact four-part string is read, so "1,24,1,0" gives 24; a non-numeric second
		// field throws NumberFormatException.
		return parts.length == 4 ? Integer.parseInt(parts[1]) : 26;
	}

	public static String parseMode(String cmd_content) {
		String[] parts = ("" + cmd_content).split(",");
		// The default "1" goes through findModeIndex, which returns that code's index or 0.
		return parts.length == 4 ? parts[0] : "1";
	}

	private List<String> buildTemperatureList() {
		List<String> list = new ArrayList<String>();
		for (int i = DumbDevice.AC_TEMP_MIN; i <= DumbDevice.AC_TEMP_MAX; i++) {
			// The temperature listener turns an index back into degrees by adding 16, so the two
			// agree only while this list starts at 16.
			list.add(i + "℃");
		}
		return list;
	}

	/**
	 * The fragment field must be set before onResult runs. The result is re-posted to the
	 * fragment's handler so the toast and progress update run on that handler's thread.
	 */
	private class ResultCallback implements DeviceControlUtil.CommandCallback {

		AirConditionerActionFragment fragment;
		private ApiResult result;

		@Override
		public void onResult(ApiResult result) {
			this.result = result;
			Message msg = fragment.handler.obtainMessage(1002, this);
			fragment.handler.sendMessage(msg);

		}

		public void onCheckResult() {
			// result is set in onResult before the message is posted, so it is present whenever
			// the handler calls this.
			if (!result.isSuccess()) {
				Toast.makeText(fragment.context, "操作失败（" + result.code + "）", Toast.LENGTH_SHORT).show();
			}
			fragment.progressLayout.setVisibility(View.GONE);
		}
	}
}
