/*
 * Drives the control screen for one smart socket. onCreate resolves the device by id, taken from
 * an int extra or else from a serialized device, then wires the title bar, toggle button and four
 * reading views and fires an initial status query. Switch and query commands go out through
 * DeviceControlUtil. Their callbacks store the ApiResult and post a message to the shared handler,
 * so result handling and view updates run in handleMessage on the main thread. A successful toggle
 * schedules a delayed poll, and both callback types record device availability and broadcast a
 * refresh.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.device.DeviceCenter;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceControlUtil.CommandCallback;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.ResultCallback;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.InputDialog.InputValidator;
import com.brametra.sdk.ui.StyledDialog;
import com.brametra.sdk.ui.StyledDialog.OnButtonClickListener;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;

import org.app.base.log.LogManager;
import org.json.JSONObject;

/**
 * 智能插座
 * 
 */
public class ElectricitySocketControlActivity extends Activity {

	/**
	 * Holds this activity, so toasts and dialogs built inside anonymous classes can reach it
	 * without a qualified this.
	 */
	private Context context;

	/**
	 * Device being controlled, always looked up in DumpDevMgr by id. If no match is found it stays
	 * null: no listeners are wired and onResume returns early.
	 */
	private DumbDevice device;

	private TextView switchView;

	private TextView titleView;
	
	/**
	 * Loading overlay, changed only through showLoading and hideLoading; tapping it also hides it.
	 */
	private View progressView;
	
	private ImageView switchButton;
	/**
	 * Reading views, filled from the query response with unit text appended, or set to zero text
	 * when a query fails.
	 */
	private TextView powerView;
	private TextView currentView;
	private TextView voltageView;
	private TextView quantityView;

	/**
	 * The what value selects the callback type in obj: 1003 finishes a SwitchControlCallback and
	 * 1004 a QueryStatusCallback. Result handling therefore runs on the main thread. The same
	 * handler also runs the loading posts and the delayed poll.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1003:
				((SwitchControlCallback) msg.obj).onControlDone();
				break;
			case 1004:
				((QueryStatusCallback) msg.obj).onQueryDone();
				break;
			default:
				break;
			}

			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TitleBar.prepareWindow(this);
		setContentView(R.layout.activity_electricity_socket_control);
		this.context = this;

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no id extra was given. The id then comes from a serialized device under
			// "dev"; if that is missing too, the lookup runs with "-1".
			int devId = intent.getIntExtra("dev_id", -1);
			if (devId == -1) {
				DumbDevice devInIntent = (DumbDevice) intent
						.getSerializableExtra("dev");
				if (devInIntent != null) {
					devId = devInIntent.dev_id;
				}
			}
			this.device = DumpDevMgr.getDeviceById(String.valueOf(devId));
			if (device != null) {
				findViewById(R.id.rl_back).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								finish();
							}
						});

				titleView = (TextView) findViewById(R.id.tv_title);
				titleView.setText(device.dev_name);

				findViewById(com.brametra.sdk.R.id.rl_menu).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showMoreMenu();
							}
						});
				
				// Tapping the overlay hides it at once, without waiting for a pending command
				// result.
				progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
				progressView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						progressView.setVisibility(View.GONE);
					}
				});

				// 开关
				switchButton = (ImageView) findViewById(R.id.btn_switch);
				switchButton.setOnClickListener(switchClickListener);
				
				this.switchView = (TextView) findViewById(R.id.tv_status);

				powerView = (TextView)findViewById(R.id.text1);
				currentView = (TextView)findViewById(org.miririo.util.R.id.text2);
				voltageView = (TextView)findViewById(R.id.text3);
				quantityView = (TextView)findViewById(R.id.text4);
				
				// Product code 770 hides the whole power row; the reading views are still looked
				// up and written.
				if (device.product_code == 770){
					ViewUtil.setVisibilityIfChanged(findViewById(R.id.rl_power), View.GONE);
				}
				
				// Draws the cached switch state first; queryStatus then replaces it with the
				// device's reported state, with the overlay shown.
				updateSwitchView(switchButton, device.switch_status);
				
				queryStatus();
			}
		}
	}

	private void showMoreMenu() {
		int color = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
		// The last of the four entries gets a translucent red and the others the theme blue;
		// onItemClick maps positions 0 to 3 onto the detail, rename, location and delete flows.
		ActionSheet as = new ActionSheet(this, new String[] { "\u8be6\u7ec6\u4fe1\u606f",
				"\u4fee\u6539\u540d\u79f0", "\u4fee\u6539\u4f4d\u7f6e", "\u5220\u9664\u8bbe\u5907" }, new int[] { color, color, color,
				Color.parseColor("#88ff0000") }, color,
				new ActionSheet.OnItemClickListener() {

					@Override
					public void onItemClick(int position) {
						switch (position) {
						case 0:
							// 详细信息
							openDetail();
							break;
						case 1:
							// 修改名称
							renameDevice();
							break;
						case 2:
							// 修改位置
							changeLocation();
							break;
						case 3:
							// 删除设备
							confirmDelete(context, device);
							break;
						default:
							break;
						}
					}
				});
		as.show();
	}
	
	@Override
	protected void onResume() {
		// Copies only the name and location from the registry entry, so a rename or move made
		// while paused shows in the title; switch state and readings are left to the query path.
		super.onResume();

		if (device == null) {
			return;
		}

		DumbDevice temp = DumpDevMgr.getDeviceById(String
				.valueOf(device.dev_id));

		if (temp != null) {
			device.dev_name = temp.dev_name;
			device.dev_locate = temp.dev_locate;
		}

		titleView.setText(device.dev_name);

	}
	
	@Override
	protected void onDestroy() {
		// Drops any pending delayed poll so it cannot send a query after the activity is gone.
		handler.removeCallbacks(pollRunnable);
		super.onDestroy();
	}

	private void openDetail() {
		Intent intent = new Intent(this, DumbDevDetailActivity.class);
		intent.putExtra("dev", device);
		startActivity(intent);
	}
	
	private void renameDevice() {
		// The validator trims the input and rejects an empty name with a toast. It sends an update
		// only when the trimmed name differs, and returns true in both of those cases.
		InputDialog dialog = new InputDialog(this, "\u4fee\u6539\u8bbe\u5907\u540d\u79f0",
				device.dev_name, new InputValidator() {

					@Override
					public boolean validate(String input) {
						String name = input.trim();
						if (TextUtils.isEmpty(name)) {
							Toast.makeText(context, "\u8bbe\u5907\u540d\u4e0d\u80fd\u4e3a\u7a7a",
									Toast.LENGTH_SHORT).show();
							return false;
						}

						if (!device.dev_name.equals(name)) {
							updateDeviceInfo(name, device.dev_locate);
						}

						return true;
					}
				});
		dialog.setMaxLength(20);
		dialog.show();
	}

	private void changeLocation() {
		new DevLocationPopup(context, device.dev_locate,
				new DevLocationPopup.LocationSelectListener() {
					@Override
					public void onLocationSelected(String location) {
						// A request is made only when the chosen location differs from the current
						// one.
						if (!device.dev_locate.equals(location)) {
							updateDeviceInfo(device.dev_name, location);
						}
					}
				}).show();
	}

	/**
	 * Sends name and location together in one modDumbDevice call on a worker thread, then posts
	 * the outcome to the handler. The local device and title change only on success; otherwise a
	 * toast shows the code and message. The overlay is hidden either way.
	 */
	private void updateDeviceInfo(final String name, final String locate) {
		showLoading();
		ThreadUtil.execute(new Runnable() {

			private ApiResult result;

			@Override
			public void run() {

				result = DumbDeviceApi.modDumbDevice(
						UserManager.getUserInfo(), device.dev_id, name, locate);

				handler.post(new Runnable() {

					@Override
					public void run() {
						if (result.isSuccess()) {
							device.dev_name = name;
							device.dev_locate = locate;
							titleView.setText(name);
						} else {
							ToastUtil2.show("\u4fee\u6539\u5931\u8d25(" + result.code + ")"
									+ result.message);
						}

						hideLoading();
					}
				});

			}
		});
	}

	private void confirmDelete(Context context, final DumbDevice device) {
		String msg = "\u662f\u5426\u786e\u5b9a\u5220\u9664\u8bbe\u5907[" + device.dev_name + "]?";
		// On confirm, onStart shows loading; success finishes the activity, and failure toasts the
		// code and hides loading. The dialog is dismissed as soon as the request is issued, not
		// when it ends.
		new StyledDialog.Builder(context).setTitle("\u63d0\u793a").setMessage(msg)
				.setNegativeButton("\u53d6\u6d88", new OnButtonClickListener() {

					@Override
					public void onClick(StyledDialog dialog) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("\u786e\u5b9a", new OnButtonClickListener() {

					@Override
					public void onClick(final StyledDialog dialog) {
						DeviceCenter.deleteDevice(device, new ResultCallback() {
							@Override
							public void onResult(final ApiResult result) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (result.isSuccess()) {
											finish();
										} else {
											Toast.makeText(context,
													"\u5220\u9664\u8bbe\u5907\u5931\u8d25(" + result.code + ")",
													Toast.LENGTH_SHORT).show();
											hideLoading();
										}
									}
								});
							}
							@Override
							public void onStart() {
								showLoading();
							}
						});

						dialog.dismiss();
					}
				}).create().show();
	}


	/**
	 * The command comes from the cached switch_status: 1 sends close, and anything else, 0 or the
	 * unknown value 2, sends open. The callback captures the status as it was before sending.
	 */
	private View.OnClickListener switchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LogManager.debug("ElectricitySocketControlActivity",
					"onClick() m_dump_dev=" + device);
			switch (v.getId()) {
			case R.id.btn_switch:
				// 开关
				DeviceControlUtil control = new DeviceControlUtil(
						new SwitchControlCallback(device));
				if (device.switch_status == 1) {
					control.sendCommand("general", "close", "", device.addr_str, device.dev_id + "",device.product_code);
				} else {
					control.sendCommand("general", "open", "", device.addr_str, device.dev_id + "",device.product_code);
				}
				showLoading();
				break;
			default:
				break;
			}
		}
	};

    /**
     * Only status 1 gets the open text and drawable; 0 and 2 both fall to the closed look.
     */
    private void updateSwitchView(ImageView button, int switch_status){
        switch (switch_status){
            case 1:
                switchView.setText("\u5df2\u6253\u5f00");
                button.setBackgroundResource(R.drawable.dev_power_open_btn_selector);
                break;
            default:
                switchView.setText("\u5df2\u5173\u95ed");
                button.setBackgroundResource(R.drawable.dev_power_off_btn_selector);
                break;
        }
    }
	
	/**
	 * Posted two seconds after a successful switch command, so readings are re-read once the
	 * device has acted.
	 */
	private Runnable pollRunnable = new Runnable() {
		
		@Override
		public void run() {
			pollStatus();
		}
	};
	
	/**
	 * Uses keepLoading true, so a poll neither shows nor hides the overlay.
	 */
	private void pollStatus(){
		DeviceControlUtil controlUtil = new DeviceControlUtil(
				new QueryStatusCallback(true));
		controlUtil.sendCommand("general", "query", "", device.addr_str, device.dev_id + "", device.product_code);
	}
	
	/**
	 * Uses keepLoading false: the overlay shown here is hidden in onQueryDone.
	 */
	private void queryStatus() {
		DeviceControlUtil controlUtil = new DeviceControlUtil(
				new QueryStatusCallback(false));
		controlUtil.sendCommand("general", "query", "", device.addr_str, device.dev_id + "", device.product_code);
		showLoading();
	}

	/**
	 * Carries one query result to the main thread: onResult stores it and sends message 1004 with
	 * this object, and handleMessage then calls onQueryDone.
	 */
	private class QueryStatusCallback implements CommandCallback {

		private ApiResult result;
		
		private boolean keepLoading;
		
		public QueryStatusCallback(boolean keepLoading) {
			this.keepLoading = keepLoading;
		}

		@Override
		public void onResult(ApiResult result) {
			this.result = result;
			Message msg = handler.obtainMessage(1004, this);
			handler.sendMessage(msg);
		}

		public void onQueryDone() {
			if (result.isSuccess()) {
				LogManager.debug("ElectricitySocketControlActivity", "\u7535\u5668\u63a7\u5236\u6210\u529f");
				// 从msg中取得业务数据
				try {
					// A failed cast, a null object or a non-numeric status throws and is caught;
					// optString yields an empty string for a missing key, which Integer.valueOf
					// rejects. Every view update after the parse is then skipped.
					JSONObject object = (JSONObject)result.data;
					LogManager.debug("ElectricitySocketControlActivity", "ui_proc() m_ctrl_enity.m_biz_object="+result.data);

					String status = object.optString("status");
					String vol = object.optString("vol");
					String current = object.optString("current");
					String power = object.optString("power");
					String quantity = object.optString("quantity");
					
					// 1 and 0 are kept as they are; any other number, for example 5, becomes 2,
					// which updateSwitchView draws as closed.
					int int_status = Integer.valueOf(status);
					if (int_status == 1){
						device.switch_status = 1;
					} else if (int_status == 0){
						device.switch_status = 0;
					} else {
						device.switch_status = 2;
					}
					
					updateSwitchView(switchButton, device.switch_status);
					powerView.setText(power + " W");
					currentView.setText(current + " A");
					voltageView.setText(vol + " V");
					quantityView.setText(quantity + " kw/h");
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				LogManager.debug("ElectricitySocketControlActivity", "\u7535\u5668\u63a7\u5236\u5931\u8d25\uff1a"+result.message);
				Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
				
				// Only the readings reset to zero text; the switch view keeps its last state.
				powerView.setText("0.00 W");
				currentView.setText("0.00 A");
				voltageView.setText("0.00 V");
				quantityView.setText("0.00 kw/h");

			}
			
			// Availability is recorded after success and failure alike: false only for a local
			// error.
			setAvailable(!result.isLocalError());
			
			// Polls leave the overlay alone; only the initial query hides it.
			if (!keepLoading){
				hideLoading();
			}
		}
	}

	/**
	 * Keeps the switch status as it was when the command was sent; onResult hands the result to
	 * the handler as message 1003 for onControlDone.
	 */
	private class SwitchControlCallback implements CommandCallback {

		private ApiResult result;

		private int originalStatus;

		private DumbDevice device;

		public SwitchControlCallback(DumbDevice device) {
			this.originalStatus = device.switch_status;
			this.device = device;
		}

		@Override
		public void onResult(ApiResult result) {
			this.result = result;
			Message msg = handler.obtainMessage(1003, this);
			handler.sendMessage(msg);
		}

		public void onControlDone() {
			// 开关
			LogManager.debug("ElectricitySocketControlActivity", "\u7535\u5668\u63a7\u5236\u7ed3\u679c\uff1a"
					+ "m_biz_msg=" + result.message + ", " + "m_biz_code="
					+ result.code);
			// 电器控制成功
			if (result.isSuccess()) {
				// Resets the status to the pre-command value before calling switchStatus. A poll
				// that wrote switch_status in the meantime therefore does not change the starting
				// point.
				device.switch_status = originalStatus;
				device.switchStatus();
				updateSwitchView(switchButton, device.switch_status);

                // Removing first leaves one pending poll even after quick repeated toggles; that
                // poll runs two seconds after the latest success.
                handler.removeCallbacks(pollRunnable);
                handler.postDelayed(pollRunnable, 2000);
			} else {
				// On failure the cached status and button stay unchanged.
				Toast.makeText(context, result.message, Toast.LENGTH_SHORT)
						.show();
			}
			
			setAvailable(!result.isLocalError());
			
			hideLoading();
		}
	};
	
	/**
	 * Posts rather than changing the view directly, so it can be called from worker callbacks and
	 * runs in order with the other handler work.
	 */
	private void showLoading(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
			}
		});
	}
	
	private void hideLoading(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
			}
		});
	}
	
	/**
	 * Writes the flag and broadcasts a refresh on every call, even when the value has not changed.
	 */
	private void setAvailable(boolean available){
		device.b_available = available;
		BroadcastHelper.sendRefreshBroadcast();
	}

}
