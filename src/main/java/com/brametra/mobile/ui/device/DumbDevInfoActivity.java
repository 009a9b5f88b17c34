/*
 * Shows and controls one non-smart device, looked up by id from the launching intent. onCreate
 * resolves the device, wires the title bar, then initViews builds the status area, the
 * type-specific action button and the tip, while showSettingFragment fills the setting area with a
 * fragment chosen by device type. Commands run through DeviceControlUtil or worker threads, and
 * results return to the main-looper handler to update the shared device object and views. A
 * registered RefreshReceiver rebuilds the setting fragment on relation or user-control refreshes.
 * onDestroy undoes the receiver and countdown registrations made during setup.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DeviceCenter;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.service.CountdownMgr;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.newmain.customview.TipPopup;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.ResultCallback;
import com.brametra.sdk.callback.SimpleCallback;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.StyledDialog;
import org.app.base.log.LogManager;
import com.brametra.mobile.service.ServiceActions;

/**
 * 非智能设备信息（感应器，遥控器，插座）
 */
public class DumbDevInfoActivity extends Activity {
	
	/**
	 * The device being shown; it is resolved once in onCreate and later replaced in
	 * updateDeviceInfo. Callbacks mutate its switch_status and b_available directly.
	 */
	private DumbDevice device;
	
	private TextView titleText;
	private ImageView devTypeIcon;
	
	private ImageView errorIcon;
	private TextView invalidStatusText, devNameText, locationText;
	
	private LinearLayout batteryLayout;
	private ImageView batteryLevelIcon;
	private TextView batteryLevelText;
	
	private RelativeLayout tipLayout;
	private ImageView tipIcon;
	
	/**
	 * Holds the most recent command helper; each send creates a new one, so only the last is
	 * referenced.
	 */
	private DeviceControlUtil deviceController;
	private ImageView beepButton;	
	
	private RefreshReceiver refreshReceiver;
	private Fragment settingFragment;
	/**
	 * Last result delivered to controlCallback; it starts as an empty ApiResult so it is never
	 * null.
	 */
	private ApiResult lastResult = new ApiResult();
	private View progressView;

	/**
	 * The activity itself, kept for toasts, dialogs and receiver registration from inner classes.
	 */
	private Context context;

	/**
	 * Bound to the main looper, so anything posted here runs on the UI thread even when posted
	 * from worker threads or command callbacks.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TitleBar.prepareWindow(this);
		setContentView(R.layout.activity_dumb_dev_info);
		context = this;
		// Setup runs only when a device is found; otherwise the layout stays empty and no receiver
		// or countdown is registered.
		Intent intent = getIntent();
		if (intent != null) {
			// A missing "dev_id" extra reads as -1, so a serialized "dev" extra is used as a
			// fallback. Either way, the shown object is the registry copy from DumpDevMgr, not the
			// serialized one.
			int dev_id = intent.getIntExtra("dev_id", -1);
			if (dev_id == -1) {
				DumbDevice dev = (DumbDevice)intent.getSerializableExtra("dev");
				if (dev != null) {
					dev_id = dev.dev_id;
				}
			}
			this.device = DumpDevMgr.getDeviceById(String.valueOf(dev_id));
			if (this.device != null) {
				findViewById(R.id.rl_back).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				this.titleText = (TextView) findViewById(R.id.tv_title);
				this.titleText.setText(device.dev_name);
				View menuButton = findViewById(com.brametra.sdk.R.id.rl_menu);
				menuButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Type 46 with product code 1581 gets the extended menu with user, scene
						// and temporary-password entries. Every other device gets the three-item
						// menu.
						if(device.dev_type == 46 && device.product_code == 1581) {
							showDoorLockMenu();
						} else {
							showDeviceMenu();
						}
					}
				});
				this.progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
				// Tapping the progress overlay hides it, so the user can dismiss it without
				// waiting for a result.
				progressView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						progressView.setVisibility(View.GONE);
					}
				});

				// initViews must run before showSettingFragment and the receiver, because the
				// views and listeners they rely on are set up there.
				initViews();
				showSettingFragment();
				registerRefreshReceiver();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterRefreshReceiver();
		if (device != null) {
			// The tag must match the one passed to CountdownMgr.register in initViews, or the
			// door-lock callback stays registered after the activity is gone.
			CountdownMgr.unregister(device.dev_id, "ConstantTempHumiControlActivity");
		}
	}

	private void registerRefreshReceiver() {
		if (refreshReceiver == null) {
			refreshReceiver = new RefreshReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.brametra.data.refresh");
			// Registered with ServiceActions.BROADCAST_PERMISSION, so only broadcasts from senders
			// holding that permission reach the receiver. The null-check keeps repeated calls from
			// registering twice.
			context.registerReceiver(refreshReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
		}
	}

	private void unregisterRefreshReceiver() {
		if (refreshReceiver != null) {
			context.unregisterReceiver(refreshReceiver);
		}
	}

	/**
	 * Branch order matters. The super-key check runs before the type 45 branch, and type 18 maps
	 * to the blood-pressure fragment only for product codes 514 or 1583. Unmatched types get an
	 * empty Fragment, so the replace still clears any earlier fragment from the area.
	 */
	private void showSettingFragment() {
		if (device.dev_type == 33 || device.dev_type == 34) {
			this.settingFragment = ConfigureDistanceSensorFragment.newInstance(device);
		} else if (device.dev_type == 29) { // 手势标签
			this.settingFragment = GestureRelatedFragment.newInstance(device);
		} else if (device.dev_type == 30 || device.dev_type == 31) {
			this.settingFragment = SensorSwitchFragment.newInstance(device);
		} else if (DeviceManager.isSuperKeyType(device.dev_type)) { // 超级按键配置
			this.settingFragment = ConfigureSuperkeyFragment.newInstance(device);
		} else if ((514 == device.product_code || 1583 == device.product_code) && 18 == device.dev_type) { // 血压计
			this.settingFragment = ConfigureBloodPressureFragment.newInstance(device);
		} else if (device.dev_type == 40 || device.dev_type == 41) { // 智能遥控
			this.settingFragment = ConfigureSmartRCFragment.newInstance(device);
		}else if(device.dev_type == 45){
			this.settingFragment = ConfigureSuperkeyFragment.newInstance(device);
		}else if(device.dev_type == 50){
			this.settingFragment = ConfigureWisePanelFragment.newInstance(device);
		}else if(device.dev_type == 46){
			this.settingFragment = DoorLockRecordFragment.newInstance(device);
		}else if(device.dev_type == 20 || device.dev_type == 19 || device.dev_type == 48) {
			this.settingFragment = UserControlDevFragment.newInstance(device.dev_id);
		} else {
			this.settingFragment = new Fragment();
		}
		
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.fl_setting_area, settingFragment);
		// commitAllowingStateLoss avoids the exception a normal commit throws once state is saved.
		// This can happen when the receiver calls this method while the activity is in the
		// background.
		transaction.commitAllowingStateLoss();
	}

	private void initViews() {
		this.devTypeIcon = (ImageView) findViewById(R.id.iv_dev_type);

		this.errorIcon = (ImageView) findViewById(R.id.iv_dev_error);
		this.invalidStatusText = (TextView) findViewById(R.id.tv_dev_invalid_status);
		this.devNameText = (TextView) findViewById(R.id.tv_dev_name);
		this.locationText = (TextView) findViewById(R.id.tv_location);

		this.batteryLayout = (LinearLayout) findViewById(R.id.ll_dev_battery);
		this.batteryLevelIcon = (ImageView) findViewById(R.id.iv_dev_battery_level);
		this.batteryLevelText = (TextView) findViewById(R.id.tv_battery_level);

		this.beepButton = (ImageView) findViewById(R.id.btn_device_beep);
		// The beep button is reused per type. For 47 it becomes a 50x50 open/close toggle, for 46
		// it is collapsed in favour of the lock area, for controllable types it sends a beep, and
		// otherwise it is collapsed.
		if (device.dev_type == 47) { // 窗帘控制器（处理窗帘开关）
			ViewUtil.resetLayoutSize(beepButton);
			refreshWindowIcon();
			ViewUtil.setLayoutSize(beepButton, 50, 50);
			beepButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The target is the opposite of the current state. For example, switch_status
					// 0 sends "open" and, on success, stores 1; any other value sends "close" and,
					// on success, stores 0.
					final boolean targetOn = device.switch_status == 0;
					deviceController = new DeviceControlUtil(new DeviceControlUtil.CommandCallback() {

						@Override
						public void onResult(ApiResult apiResult) {
							if (apiResult.isSuccess()) {
								device.switch_status = targetOn ? 1 : 0;
							}
							// Availability is cleared only for local errors. A remote failure
							// still marks the device available.
							setAvailable(!apiResult.isLocalError());
							refreshWindowIcon();
						}
					});
					showProgress();
					deviceController.sendCommand("general", targetOn ? "open" : "close", null, device.addr_str, ""
							+ device.dev_id, device.product_code);
				}
			});
		} else if(device.dev_type == 46) {
			ViewUtil.resetLayoutSize(beepButton);
			ViewUtil.setVisibilityIfChanged(findViewById(R.id.rl_door_lock_area), View.VISIBLE);
			final ImageView doorLockIcon = (ImageView) findViewById(R.id.iv_door_lock_action);
			final TextView timerText = (TextView) findViewById(R.id.iv_door_lock_timer);
			ImageLoader.loadImageResource(doorLockIcon, device.switch_status == 1 ? R.drawable.icon_dev_door_lock_open
					: R.drawable.icon_dev_door_lock_close);
			// Countdown ticks arrive off the UI thread, so each one is posted to the handler. The
			// sentinel values -1001 and -1002 set switch_status and swap the lock icon, and the
			// close signal also clears the timer text.
			CountdownMgr.register(device.dev_id, "ConstantTempHumiControlActivity", new CountdownMgr.CountdownCallback() {

				@Override
				public void onTick(final long remaining) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if(remaining == -1001L) { // 已开锁
								device.switch_status = 1;
								ImageLoader.loadImageResource(doorLockIcon, R.drawable.icon_dev_door_lock_open);
							} else if(remaining == -1002L) { // 已关锁
								device.switch_status = 0;
								timerText.setText("");
								ImageLoader.loadImageResource(doorLockIcon, R.drawable.icon_dev_door_lock_close);
							} else {
								// The remaining time is turned into whole seconds rounded up and
								// capped at 5. For example, 4200 ms gives 4+1=5 "5s", 300 ms gives
								// "1s", and 5000 ms gives 6, capped to "5s".
								int seconds = Math.min(5, (int)(remaining / 1000) + 1);
								timerText.setText(seconds + "s");
							}
						}
					});
				}
			});
			doorLockIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taps on an already-open lock (switch_status 1) are ignored. Otherwise the
					// password is checked, the open command is sent, and on success a 5000 ms
					// countdown drives the timer text.
					if(device.switch_status != 1) {
						SimpleCallback onSuccess = new SimpleCallback() {

							@Override
							public void onComplete() {
								CountdownMgr.start(device.dev_id, 5000L);
							}
						};
						verifyPasswordThen(onSuccess);
					}
				}
			});
		} else if (DeviceTypes.isControllableType(device.dev_type)) {
			this.beepButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendBeep();
				}
			});
		} else {
			ViewUtil.resetLayoutSize(beepButton);
		}

		// The status views and tip are filled last, once the type-specific button setup is done.
		refreshStatusViews();
		showTip();
	}

	/**
	 * Broadcasts a full device refresh, then updates the toggle icon on the UI thread and hides
	 * the progress overlay. It is safe to call from command callbacks on other threads.
	 */
	private void refreshWindowIcon() {
		sendDataRefresh();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				beepButton.setImageResource(device.switch_status == 1 ? R.drawable.icon_dev_window_sliding_close
						: R.drawable.icon_dev_window_sliding_open);
				hideProgress();
			}
		});
	}

	private void sendDataRefresh() {
		Intent intent = new Intent("com.brametra.data.refresh");
		intent.putExtra("data_type", "data_refresh_device_all");
		// Sent with data_type "data_refresh_device_all", which this activity's own RefreshReceiver
		// ignores; it only reacts to relation and user-control refreshes.
		AppRuntime.getInstance().context.sendBroadcast(intent);
	}

	private void showTip() {
		this.tipLayout = (RelativeLayout) findViewById(R.id.rl_tip);
		this.tipIcon = (ImageView) findViewById(R.id.iv_tip);

		// tipText stays null for unlisted types, and in that case the tip layout is left
		// untouched.
		String tipText = null;
		if (DeviceTypes.isMultiKeyType(device.dev_type)) {
			tipText = getString(R.string.tip_super_key);
		} else if (device.dev_type == 30 || device.dev_type == 31) { // 1路开关，2路开关
			tipText = getString(R.string.tip_sensor_switch);
		} else if (device.dev_type == 29) { // 手势面板
			tipText = getString(R.string.tip_gesture_panel);
		} else if (device.dev_type == 34) { // 距离传感器
			tipText = getString(R.string.tip_distance_sensor);
		} else if (device.dev_type == 11 || device.dev_type == 13) { // 温湿度传感器
			tipText = getString(R.string.tip_constant_temp_hum);
		} else if (device.dev_type == 41) { // 智能遥控
			tipText = getString(R.string.tip_smart_remote_control);
		} else if (device.dev_type == 15) { // 人体传感器
			tipText = getString(R.string.tip_body_sensor);
		} else if (device.dev_type == 37) { // 门磁
			tipText = getString(R.string.tip_door_sensor);
		} else if (device.dev_type == 35) { // 天燃气
			tipText = getString(R.string.tip_gas_sensor);
		} else if (device.dev_type == 36) { // 烟雾传感器
			tipText = getString(R.string.tip_smoke_sensor);
		} else if (device.dev_type == 19) { // 健康体重秤
			tipText = getString(R.string.tip_health_scale);
		} else if(device.dev_type == 20){ //耳温度枪
			tipText = getString(R.string.tip_ear_thermometer);
		} else if (device.dev_type == 18) { // 血压计
			// Product code 514 gets its own tip; other type 18 products get the generic one.
			tipText = 514 == device.product_code ? getString(R.string.tip_blood_pressure_monitor_514)
					: getString(R.string.tip_blood_pressure_monitor);
		} else if(device.dev_type == 45){//场景面板
			tipText = getString(R.string.tip_scene_panel);
		} else if(device.dev_type==47){//窗帘
			tipText = getString(R.string.tip_window_sliding);
		}

		if (tipText != null) {
			ViewUtil.setVisibilityIfChanged(tipLayout, View.VISIBLE);
			final String finalTipText = tipText;
			ViewUtil.bindPressState(tipLayout, tipIcon, R.drawable.tip_normal, R.drawable.tip_pressed, new OnClickListener() {

				@Override
				public void onClick(View v) {
					new TipPopup(DumbDevInfoActivity.this, tipIcon, finalTipText).show();
				}
			});
		}
	}

	/**
	 * Works out an icon status where 0 means offline, 1 normal and 2 error. A later rule can
	 * override an earlier one. For example, a supported, available device with switch_status 2
	 * becomes 1, an unavailable one becomes 2, and either becomes 0 if the user or centre is
	 * offline.
	 */
	private void refreshStatusViews() {
		int status = device.switch_status;
		if (DeviceManager.isVirtualDeviceName(device.dev_type, device.ctl_type)) {
			status = 1;
		}
		
		if(DeviceCenter.isSupportedDevice(device)) {
			if (!device.b_available) {
				status = 2; // 异常
			}
			
			if (device.b_available && device.switch_status == 2) {
				status = 1;
			}
			
			if(device.dev_type == 46) {
				status = 0;
			}
		} else {
			if(!device.b_available) {
				status = 2;
			} else {
				status = 1;
			}
		}

		// The offline check comes last, so it overrides every earlier status, including the error
		// state.
		if(!UserManager.isOnline() || !WiseDeviceManager.isCenterOnline()) {
			status = 0; // 离线状态
		}
		
		int drawable = DeviceManager.getDeviceIcon(device.dev_type, device.ctl_type, status);
		ImageLoader
				.loadImageResource(devTypeIcon, drawable);

		if (status == 2) {
			ViewUtil.setVisibilityIfChanged(errorIcon, View.VISIBLE);
			ImageLoader.loadImageResource(errorIcon, R.drawable.icon_dev_error);
			ViewUtil.setVisibilityIfChanged(invalidStatusText, View.VISIBLE);
			this.invalidStatusText.setText("异常");
		} else {
			ViewUtil.setVisibilityIfChanged(errorIcon, View.GONE);
			ViewUtil.setVisibilityIfChanged(invalidStatusText, View.GONE);
		}

		if (!TextUtils.isEmpty(device.dev_name)) {
			this.devNameText.setText(device.dev_name);
		} else {
			this.devNameText.setText("未知设备");
		}

		this.locationText.setText(device.dev_locate);

		// Socket types never show a battery. IR-control types hide it, and unknown types leave the
		// layout as it is.
		if (device.vol_info != null && !DeviceManager.isSocketType(device.dev_type, device.product_code)) {
			if (DeviceManager.isIrControlType(device.dev_type, device.product_code)) {
				this.batteryLayout.setVisibility(View.GONE);
			} else if (DeviceTypes.isKnownDeviceType(device.dev_type)) { // 未知设备不显示电量信息
				this.batteryLayout.setVisibility(View.VISIBLE);
				// Each step covers 20 percent, using strict comparisons. For example, 65 selects
				// icon4, exactly 20 selects icon1, and 0 or below selects icon0.
				int resId = device.vol_info.percent > 80 ? R.drawable.new_battery_icon5
						: device.vol_info.percent > 60 ? R.drawable.new_battery_icon4
								: device.vol_info.percent > 40 ? R.drawable.new_battery_icon3
										: device.vol_info.percent > 20 ? R.drawable.new_battery_icon2
												: device.vol_info.percent > 0 ? R.drawable.new_battery_icon1
														: R.drawable.new_battery_icon0;
	
				this.batteryLevelIcon.setImageResource(resId);
				this.batteryLevelText.setText(device.vol_info.percent + "%");
			}
		}
	}

	private void sendBeep() {
		showProgress();
		try {
			// The command result arrives in controlCallback, which clears the progress overlay
			// started just above.
			this.deviceController = new DeviceControlUtil(controlCallback);
			this.deviceController.sendCommand("conf", "beep", null, this.device.addr_str, "" + device.dev_id,
					device.product_code);
		} catch (Exception e) {
			LogManager.errorWithException("ConstantTempHumiControlActivity", e);
		}

	}

	/**
	 * Acts only when DeviceManager still knows the device id. On success it marks both the managed
	 * copy and this activity's copy available. On failure it toasts the message on the UI thread.
	 * Either way it updates availability and redraws the status views.
	 */
	private DeviceControlUtil.CommandCallback controlCallback = new DeviceControlUtil.CommandCallback() {

		@Override
		public void onResult(ApiResult apiResult) {
			lastResult = apiResult;
			DumbDevice d = DeviceManager.getDeviceById(device.dev_id);
			if (d != null) {
				if (lastResult.isSuccess()) {
					LogManager.debug("ConstantTempHumiControlActivity", "电器控制成功");
					
					d.b_available = true;
					device.b_available = true;
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, apiResult.message, Toast.LENGTH_SHORT).show();
						}
					});
				}
				setAvailable(!apiResult.isLocalError());
				handler.post(new Runnable() {
					@Override
					public void run() {
						refreshStatusViews();
					}
				});
				hideProgress();
			}
		}
	};

	private void showDeviceMenu() {
		final int colorBlue = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
		new ActionSheet(this, new String[] { "修改名称", "修改位置", "删除设备" }, new int[] { colorBlue, colorBlue,
				Color.parseColor("#88ff0000") }, colorBlue, new ActionSheet.OnItemClickListener() {

			@Override
			public void onItemClick(int index) {
				// The index follows the item order in the array: rename, relocate, delete.
				switch (index) {
				case 0:
					showRenameDialog();
					break;
				case 1:
					showLocationDialog();
					break;
				case 2:
					confirmDelete(context, device);
					break;
				}
			}
		}).show();
	}

	private void showDoorLockMenu() {
		final int colorBlue = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
		new ActionSheet(this, new String[]{"修改名称", "修改位置", "用户管理", "关联场景配置", "临时密码配置", "删除设备"},
                new int[] { colorBlue, colorBlue, colorBlue, colorBlue, colorBlue, Color.parseColor("#88ff0000") },
                colorBlue, new ActionSheet.OnItemClickListener() {

					@Override
					public void onItemClick(int index) {
						// The index follows the six labels above, ending with delete at 5.
						switch (index) {
							case 0:
								showRenameDialog();
								break;
							case 1:
								showLocationDialog();
								break;
							case 2:
								//用户管理.
								DoorUserOpenDoorMgrActivity.start(context, device.dev_id);
								break;
							case 3:
								//关联场景配置.
								DoorAssociationSceneActivity.start(context, device.dev_id);
								break;
							case 4:
								//临时密码配置.
								DoorTempPSWMgrActivity.start(context, device.dev_id);
								break;
							case 5:
								confirmDelete(context, device);
								break;
						}
					}
				}).show();
	}

	private void showRenameDialog() {
		InputDialog dialog = new InputDialog(this, "修改设备名称", device.dev_name, new InputDialog.InputValidator() {

			@Override
			public boolean validate(String name) {
				name = name.trim();
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(context, "设备名不能为空", Toast.LENGTH_SHORT).show();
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

	private void showLocationDialog() {
		new DevLocationPopup(context, device.dev_locate, new DevLocationPopup.LocationSelectListener() {

			@Override
			public void onLocationSelected(String location) {
				// The update is skipped when the chosen location equals the current one.
				if (!device.dev_locate.equals(location)) {
					updateDeviceInfo(device.dev_name, location);
				}
			}
		}).show();
	}

	/**
	 * Runs the DumbDeviceApi call on a worker thread, then handles the result on the handler. On
	 * success it swaps in DeviceManager's instance, patches the name and location, and calls
	 * onResume to refresh the title and location text before broadcasting a device refresh.
	 */
	private void updateDeviceInfo(final String devName, final String devLocation) {
		showProgress();
		ThreadUtil.execute(new Runnable() {

			@Override
			public void run() {
				final ApiResult result = DumbDeviceApi.modDumbDevice(UserManager.getUserInfo(), device.dev_id, devName, devLocation);
				handler.post(new Runnable() {

					@Override
					public void run() {
						if(result.isSuccess()) {
							device = DeviceManager.getDeviceByIdStr(String.valueOf(device.dev_id));
							if(device != null) {
								device.dev_name = devName;
								device.dev_locate = devLocation;
							}
							onResume();
							DeviceManager.broadcastDeviceRefresh();
						} else {
							// The failure toast shows the server code and message.
							ToastUtil2.show("修改失败" + "(" + result.code + ")" + result.message);
						}
						hideProgress();
					}
				});
			}
		});
	}
	
	private void confirmDelete(final Context context, final DumbDevice dev) {
		String msg = "是否确定删除设备[" + dev.dev_name + "]?";
		new StyledDialog.Builder(context).setTitle("提示").setMessage(msg)
				.setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {

					@Override
					public void onClick(StyledDialog dlg) {
						dlg.dismiss();
					}
				}).setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {

					@Override
					public void onClick(StyledDialog dlg) {
						// The dialog is dismissed right after the delete request is issued. The
						// result is posted to the UI thread, where success closes the activity and
						// failure shows the code and clears progress.
						DeviceCenter.deleteDevice(dev, new ResultCallback(){

							@Override
							public void onStart() {
								showProgress();
							}
							@Override
							public void onResult(final ApiResult result) {
								handler.post(new Runnable(){

									@Override
									public void run() {
										if(result.isSuccess()) {
											finish();
										} else {
											Toast.makeText(context, "删除设备失败(" + result.code + ")", Toast.LENGTH_SHORT).show();
											hideProgress();
										}
									}
								});
							}
						});
						dlg.dismiss();
					}
				}).create().show();
	}
	
	private void verifyPasswordThen(final SimpleCallback onSuccess) {
		InputDialog dialog = new InputDialog(this, "输入登录密码", "", new InputDialog.InputValidator() {

			@Override
			public boolean validate(String pwd) {
				pwd = pwd.trim();
				if (!UserManager.getUserInfo().password.equals(pwd)) {
					Toast.makeText(context, "密码不正确", Toast.LENGTH_SHORT).show();
					return false;
				}
				openDoorLock(onSuccess);
				return true;
			}
		});
		dialog.setMaxLength(20);
		dialog.show();
	}
	
	/**
	 * The whole sequence runs on a worker thread: sendGeneralCommand blocks until it has a result.
	 * showProgress and hideProgress post to the handler, so they can be called from here.
	 * onSuccess also runs on this worker thread.
	 */
	private void openDoorLock(final SimpleCallback onSuccess) {
    	ThreadUtil.execute(new Runnable() {

            @Override
            public void run() {
            	showProgress();
                final ApiResult apiResult = DeviceControlUtil.sendGeneralCommand("general", "open", "", device.addr_str, "" + device.dev_id, device.product_code);
                setAvailable(!apiResult.isLocalError());
                hideProgress();
                if(apiResult.isSuccess()) {
                	onSuccess.onComplete();
                } else {
                	runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastUtil2.show("操作失败" + apiResult.message + "(" + apiResult.code + ")");
						}
					});
                }
            }
        });
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Also called directly by updateDeviceInfo after a successful edit, so the title and
		// location text show the new values.
		if(device != null) {
			titleText.setText(device.dev_name);
			locationText.setText(device.dev_locate);
		}
	}
	
	public void showProgress() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
			}
		});
	}
	
	public void hideProgress() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
			}
		});
	}

	/**
	 * Changes only this activity's device object, then sends a refresh broadcast so other screens
	 * can reload.
	 */
	protected void setAvailable(boolean available) {
		device.b_available = available;		
		BroadcastHelper.sendRefreshBroadcast();
	}
	
	private class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only relation and user-control refreshes rebuild the setting fragment. The
			// wise-panel fragment and type 46 devices are left in place.
			if (action.equals("com.brametra.data.refresh")) {
				Bundle bundle = intent.getExtras();
				String data_type = bundle.getString("data_type");
				if (data_type.equals("data_refresh_relation") || data_type.equals("data_refresh_user_control")) {
					if (!(settingFragment instanceof ConfigureWisePanelFragment) && device.dev_type != 46) {
						showSettingFragment();
					}
				}

			}
		}
	}
}
