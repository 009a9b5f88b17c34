/*
 * Edits a curtain scene action with three choices: open, close, or adjust to a proportion chosen
 * on a seek bar. onCreateView restores the proportion from an existing adjust action before it
 * wires any listeners, so the radio listener and the seek bar start from that value. The seek
 * listener records every progress change, but it writes "adjust:<n>" into the action and relabels
 * the button only when a drag by the user ends. Command results come back through ResultCallback
 * to the handler, which toasts failures and hides the progress overlay.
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
import android.widget.SeekBar;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.DeviceActionUtil;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.sdk.api.ApiResult;
import org.app.base.log.LogManager;
import android.text.TextUtils;

/**
 * Curtain Action configuration fragment.
 * 
 * 
 */
public final class CurtainActionFragment extends BaseActionFragment {
	private Context context;
	private View rootView;

	private RadioGroup modeGroup;
	private RadioButton proportionButton;
	private SeekBar proportionSeekBar;
	private RelativeLayout progressLayout;

	/**
	 * Last seek bar progress; it is kept even while open or close is selected, and it is used when
	 * the proportion choice is picked again.
	 */
	private int proportion = 0;
	/**
	 * True when the latest progress change came from the user; it holds the state of that single
	 * change only.
	 */
	private boolean tracking = false;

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

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			proportion = progress;
			// The setProgress call in onCreateView reports fromUser as false, so restoring the
			// saved value never commits it as a user edit.
			tracking = fromUser;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Only a drag whose last change was made by the user commits; the flag is cleared so a
			// later release without movement does nothing.
			if (tracking) {
				tracking = false;
				// The content is written only while the proportion choice is selected, but the
				// label below is updated in every mode.
				if ("adjust".equals(action.cmd)) {
					action.cmd_content = "adjust:" + proportion;
				}
				proportionButton.setText("开合比例" + proportion + "%");
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int id) {
			switch (id) {
			case R.id.rb_curtain_open:
				action.cmd = "open";
				action.cmd_content = "";
				break;
			case R.id.rb_curtain_close:
				action.cmd = "close";
				action.cmd_content = "";
				break;
			case R.id.rb_curtain_special_proportion:
				action.cmd = "adjust";
				// For example, proportion 40 gives "adjust:40".
				action.cmd_content = "adjust:" + proportion;
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		// Reset on each view creation, so a non-adjust action or a value that cannot be parsed
		// starts the seek bar at 0.
		proportion = 0;
		if ("adjust".equals(action.cmd)) {
			String cmd = DeviceActionUtil.getAdjustValue(action);
			if (!TextUtils.isEmpty(cmd)) {
				try {
					// When parsing fails, the exception is logged and proportion stays 0.
					proportion = Integer.parseInt(cmd);
				} catch (Exception e) {
					e.printStackTrace();
					LogManager.errorWithException("CurtainActionFragment", e);
				}
			}
		}

		context = getActivity().getApplicationContext();
		rootView = inflater.inflate(R.layout.curtain_action_fragment, parent, false);

		progressLayout = (RelativeLayout) rootView.findViewById(com.baidu.duer.sdk.R.id.progress);
		progressLayout.setVisibility(View.GONE);

		modeGroup = (RadioGroup) rootView.findViewById(R.id.rg_action_name);
		proportionButton = (RadioButton) rootView.findViewById(R.id.rb_curtain_special_proportion);

		modeGroup.setOnCheckedChangeListener(checkedListener);

		proportionSeekBar = (SeekBar) rootView.findViewById(R.id.proportion_seekBar);
		proportionSeekBar.setOnSeekBarChangeListener(seekListener);

		// The listener is attached before this point, so the check writes cmd and cmd_content; for
		// adjust it writes the proportion just parsed. Any other cmd checks nothing and leaves the
		// action as it is.
		if (action.cmd.equals("open")) {
			modeGroup.check(R.id.rb_curtain_open);
		} else if (action.cmd.equals("close")) {
			modeGroup.check(R.id.rb_curtain_close);
		} else if (action.cmd.equals("adjust")) {
			modeGroup.check(R.id.rb_curtain_special_proportion);
		}
		proportionSeekBar.setProgress(proportion);
		proportionButton.setText("开合比例" + proportion + "%");
		return rootView;
	}

	private class ResultCallback implements DeviceControlUtil.CommandCallback {

		CurtainActionFragment fragment;
		private ApiResult result;

		@Override
		public void onResult(ApiResult result) {
			this.result = result;
			Message msg = fragment.handler.obtainMessage(1002, this);
			fragment.handler.sendMessage(msg);

		}

		public void onCheckResult() {
			if (!result.isSuccess()) {
				Toast.makeText(fragment.getActivity(), "操作失败（" + result.code + "）", Toast.LENGTH_SHORT).show();
			}
			fragment.progressLayout.setVisibility(View.GONE);
		}
	}
}
