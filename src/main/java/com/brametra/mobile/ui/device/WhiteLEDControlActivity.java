/*
 * Runs a control screen for one white LED device: it resolves the device from the launching
 * intent, loads the device's saved brightness modes from DeviceCache (syncing them on a background
 * thread when none are cached), and sends query, open/close and adjust commands through
 * DeviceControlUtil. Command, network and broadcast results arrive on other threads and reach the
 * views through the single Handler, either as message codes or as posted Runnables. Each command
 * shows the progress overlay. Its result handler hides the overlay and calls setAvailable, which
 * writes the availability flag on the shared device object and sends a refresh broadcast. The
 * refresh receiver is registered at the end of a successful onCreate and released in onDestroy.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.device.DeviceCenter;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.sdk.cache.DeviceCache;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.ResultCallback;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicecatalog.LedMode;
import com.brametra.sdk.devicecatalog.LedModeList;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.StyledDialog;
import org.app.base.log.LogManager;
import org.json.JSONObject;
import com.brametra.mobile.service.ServiceActions;

/**
 * LED灯控制页面
 */
public class WhiteLEDControlActivity extends Activity {
	// 数据源
	private DumbDevice device;
	private TextView titleView; // 标题

	// UI组件
	private TextView statusText;    // 开关状态
	private ImageView switchButton; // 开关按钮
	private SeekBar brightnessBar;  // 亮度拖动条
	private GridView modelGrid;     // 模式列表
	private View progressView;      // 进度条
	
	/**
	 * Stays null until initModelView runs, which happens only after the mode list is available;
	 * deleteSelectedModel checks for this.
	 */
	private ModeGridAdapter modelAdapter; // 灯模式列表的适配器
	private LedModeList ledModelInfo;     // 灯模式列表

	// 其他
	private Context context;
	/**
	 * Null until registerRefreshReceiver runs, so onDestroy can tell whether there is anything to
	 * unregister.
	 */
	private RefreshReceiver refreshReceiver;  // 接收刷新灯模式列表的广播
	/**
	 * Category name derived from dev_type and product_code; it is passed as the first argument of
	 * every sendCommand call on this screen.
	 */
	private String deviceType;                // 设备类型

	/**
	 * The id comes from the "dev_id" int extra, or else from the dev_id of a serialized "dev"
	 * extra. The device object used from then on is the one DumpDevMgr returns for that id. If
	 * that lookup gives null, no listener, receiver or query is set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TitleBar.prepareWindow(this);
		setContentView(R.layout.activity_led_white_control);
		context = this;
		
		Intent intent = getIntent();
		if (intent  != null) {
			// -1 means the extra is absent. For example, an intent carrying only a "dev" object
			// with dev_id 7 ends with devId 7; with neither extra, the lookup is made with "-1".
			int devId = intent.getIntExtra("dev_id", -1);
			if (devId == -1) {
				DumbDevice currDevice = (DumbDevice) intent.getSerializableExtra("dev");
				if (currDevice != null) {
					devId = currDevice.dev_id;
				}
			}

			device = DumpDevMgr.getDeviceById(String.valueOf(devId));
			if (device != null) {
				deviceType = DeviceTypes.getCategoryName(device.dev_type, device.product_code);

				// 返回键
				View backView = findViewById(R.id.rl_back);
				backView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

				titleView= (TextView) findViewById(R.id.tv_title);
                titleView.setText(device.dev_name);

                // 更多菜单
				View menuView = findViewById(com.brametra.sdk.R.id.rl_menu);
				menuView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showOptionsMenu();
					}
				});

				// 进度view
				progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
				ViewUtil.disableTouch(progressView);

				// 开灯or关灯
				switchButton = (ImageView) findViewById(R.id.btn_switch);
				switchButton.setOnClickListener(switchClickListener);
				statusText   = (TextView) findViewById(R.id.tv_switch_status);

				// 亮度拖动条
				brightnessBar = (SeekBar) findViewById(R.id.brightness_seekBar);
				brightnessBar.setOnSeekBarChangeListener(brightnessListener);

				// 模式列表
				modelGrid = (GridView) findViewById(R.id.led_model_gv);

				// A null cache entry means the modes were never fetched. Message.obtain starts
				// with arg1 at 0, so a successful sync leaves arg1 at 0 and the handler reloads
				// from the cache. A failed sync stores the result code in arg1 and the error text
				// in obj, and the handler shows that text as a toast.
				ledModelInfo = DeviceCache.getDevice(device.dev_id);
				if (ledModelInfo == null) {
					// 同步灯模式列表
					new Thread() {
						@Override
						public void run() {
							ThreadUtil.setBackgroundThreadPriority();
							
							ApiResult result = DeviceCache.syncDevice(UserManager.getUserInfo(), device.dev_id);
							Message msg = Message.obtain();
							msg.what = MSG_RELOAD_MODELS;
							if (!result.isSuccess()) {
								msg.arg1 = result.code;
								msg.obj = "查询LED灯的模式信息失败(" + result.code +")";
							}
							
							handler.sendMessage(msg);
						}
					}.start();
				} else {
					initModelView(ledModelInfo);
				}

				// Starts from the stored led_w value; the reply to queryStatus overwrites it with
				// the device's reported brightness.
				brightnessBar.setProgress(device.led_w);

				// 开关
				updateSwitchView(switchButton, device.switch_status);

				// 查询状态
                queryStatus();

				// 接收刷新LED灯模式列表的广播
				registerRefreshReceiver();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterRefreshReceiver();
	}
	
	/**
	 * 更多菜单
	 */
	private void showOptionsMenu() {
		// The array positions match the switch cases in order: 0 details, 1 rename, 2 location, 3
		// mode delete toggle, 4 delete device. The last item is the only one with its own color.
		int blueColor = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
		ActionSheet action = new ActionSheet(this,
				new String[] {"详细信息", "修改名称", "修改位置", "删除模式", "删除设备"},
				new int[] {blueColor, blueColor, blueColor, blueColor, Color.parseColor("#88ff0000")},
				blueColor,
				new ActionSheet.OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						switch (position) {
						case 0:
							openDeviceDetail();
							break;
						case 1:
							renameDevice();
							break;
						case 2:
							changeLocation();
							break;
						case 3:
							deleteSelectedModel();
							break;
						case 4:
							confirmDeleteDevice(context, device);
							break;
						}
					}
				});
		action.show();
	}

	/**
	 * Re-reads the name and location from the manager's entry so changes made while this screen
	 * was paused show up. The title is refreshed even when the lookup fails.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        if (device == null) {
            return;
        }

        // 重新读取设备名称和位置
        DumbDevice dev = DumpDevMgr.getDeviceById(String.valueOf(device.dev_id));
        if (dev != null) {
            device.dev_name = dev.dev_name;
            device.dev_locate = dev.dev_locate;
        }
        titleView.setText(device.dev_name);

    }

    /**
	 * 打开设备详情页面
	 */
	private void openDeviceDetail() {
		Intent intent = new Intent(this, DumbDevDetailActivity.class);
		intent.putExtra("dev", device);
		startActivity(intent);
	}

	/**
	 * 修改设备名称
	 */
	private void renameDevice() {
		// Input is trimmed first. Empty input makes the validator return false with a toast. An
		// unchanged name returns true without sending a request. Names are limited to 20
		// characters.
		InputDialog inputDialog = new InputDialog(this, "修改设备名称", device.dev_name, new InputDialog.InputValidator() {
			@Override
			public boolean validate(String input) {
				input = input.trim();
				if (TextUtils.isEmpty(input)) {
					Toast.makeText(context, "设备名不能为空", Toast.LENGTH_SHORT).show();
					return false;
				}

				if (!device.dev_name.equals(input)) {
					updateNameAndLocation(input, device.dev_locate);
				}

				return true;
			}
		});
		inputDialog.setMaxLength(20);
		inputDialog.show();
	}

	private void changeLocation() {
		// A request is sent only when the chosen location differs from the current one; the name
		// is sent unchanged.
		DevLocationPopup idLocPopup = new DevLocationPopup(context, device.dev_locate, new DevLocationPopup.LocationSelectListener() {
			@Override
			public void onLocationSelected(String selLocation) {
				if (!device.dev_locate.equals(selLocation)) {
					updateNameAndLocation(device.dev_name, selLocation);
				}
			}
		});
		idLocPopup.show();
	}

	/**
	 * 修改设备的名称和位置
	 */
	private void updateNameAndLocation(final String name, final String locate) {
		showProgress();
		ThreadUtil.execute(new Runnable() {
			@Override
			public void run() {
				final ApiResult result = DumbDeviceApi.modDumbDevice(UserManager.getUserInfo(), device.dev_id, name, locate);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result.isSuccess()) {
							device.dev_name = name;
							device.dev_locate = locate;
							titleView.setText(name);

							// 同步更新设备管理中的数据
							DumbDevice dev = DumpDevMgr.getDeviceById(String.valueOf(device.dev_id));
							if (dev != null) {
								dev.dev_name = name;
								dev.dev_locate = locate;
							}
						} else {
							ToastUtil2.show("修改失败(" + result.code + ")" + result.message);
						}

						hideProgress();
					}
				});
			}
		});
	}

	/**
	 * 删除当前选中的模式
	 */
	private void deleteSelectedModel() {
		// When hasNonDefaultMode() is true, each call switches the adapter's edit mode on or off.
		if (modelAdapter == null) {
			// No adapter exists before the mode list loads, so this menu item does nothing until
			// then.
			return;
		}
		if (!modelAdapter.hasNonDefaultMode()) {
			Toast.makeText(context, "默认模式不可删除", Toast.LENGTH_SHORT).show();
		} else {
			modelAdapter.setEditMode(!modelAdapter.isEditMode());
		}
	}

	/**
	 * 删除设备
	 */
	private void confirmDeleteDevice(Context context, final DumbDevice device) {
		String msg = "是否确定删除设备[" + device.dev_name + "]?";
		StyledDialog dialog = new StyledDialog.Builder(context).setTitle("提示").setMessage(msg)
				.setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
					@Override
					public void onClick(StyledDialog dialog) {
						dialog.dismiss();
					}
				}).setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
					@Override
					public void onClick(StyledDialog dialog) {
						DeviceCenter.deleteDevice(device, new ResultCallback() {
							@Override
							public void onStart() {
								showProgress();
							}

							@Override
							public void onResult(final ApiResult result) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (result.isSuccess()) {
											WhiteLEDControlActivity.this.finish();
										} else {
											hideProgress();
											Toast.makeText(context, "删除设备失败(" + result.code + ")", Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						});

						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Each command gets a new DeviceControlUtil bound to its own callback object. "query" is sent
	 * with an empty value, and the reply is handled in QueryCallback.onQueryResult.
	 */
	private void queryStatus() {
		DeviceControlUtil devCtrlUtil = new DeviceControlUtil(new QueryCallback());
		devCtrlUtil.sendCommand(deviceType, "query", "", device.addr_str, "" + device.dev_id, device.product_code);
		showProgress();
	}

	/**
	 * 更新开关状态
	 */
	private void updateSwitchView(ImageView switchButton, int status) {
		switch (status){
			case 0:
				statusText.setText("已关闭");
				switchButton.setBackgroundResource(R.drawable.dev_power_off_btn_selector);
				break;
			case 1:
				statusText.setText("已打开");
				switchButton.setBackgroundResource(R.drawable.dev_power_open_btn_selector);
				break;
			default: //异常:未知
				statusText.setText("未知");
				switchButton.setBackgroundResource(R.drawable.dev_power_off_btn_selector);
				break;
		}
	}

	/**
	 * 弹出添加白灯模式对话框
	 */
	private void showAddModelDialog() {
		InputDialog inputDialog = new InputDialog(context,
				"添加模式", null, new InputDialog.InputValidator() {
			@Override
			public boolean validate(String input) {
				input = input.trim();
				if (!TextUtils.isEmpty(input)) {
					if (!DeviceCache.hasLedMode(device.dev_id, input)) {
						addModel(input);
						return true;
					} else {
						Toast.makeText(context, "模式名称已经存在", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "模式名称不能为空", Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		});

		inputDialog.setMaxLength(10);
		inputDialog.show();
	}

	/**
	 * 添加白灯模式，根据当前亮度
	 */
	private void addModel(final String name) {
        final LedMode mode = new LedMode();
        mode.name = name;
		mode.led_w = brightnessBar.getProgress();

		showProgress();
		new Thread() {
			public void run() {
				// 优先级设为后台线程
				ThreadUtil.setBackgroundThreadPriority();

				final ApiResult result = DeviceCache.saveLedModeRemote(UserManager.getUserInfo(), device.dev_id, mode);
				if (!result.isSuccess()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							hideProgress();
							String info = "添加模式[" + mode.name + "]失败(" + result.code + ")";
							Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							reloadModels(); // 重新加载模式

							hideProgress();
							String info = "添加模式[" + mode.name + "]成功";
							Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
						}
					});
				}
			};
		}.start();
	}

	// 开灯or关灯
	private View.OnClickListener switchClickListener = new View.OnClickListener() {

		// The command is chosen from the stored switch_status: 1 sends "close", and any other
		// value (0 or unknown) sends "open". The status is not changed here; SwitchCallback
		// updates it only after a successful reply.
		@Override
		public void onClick(View v) {
			LogManager.debug(TAG, "onClick() !!! ");

			switch (v.getId()) {
				case R.id.btn_switch:
					LogManager.debug(TAG, "onClick() m_dump_dev : " + String.valueOf(device));
					DeviceControlUtil devCtrlUtil = new DeviceControlUtil(new SwitchCallback(device));
					if(device.switch_status == 1)
						//发送关灯指令
						devCtrlUtil.sendCommand(deviceType, "close", "", device.addr_str, "" + device.dev_id, device.product_code);

					else
						//发送开灯指令
						devCtrlUtil.sendCommand(deviceType, "open", "", device.addr_str, "" + device.dev_id, device.product_code);

					//显示进度条
					showProgress();
					break;
			}
		}
	};

	// 接收LED灯模式选择事件
	private ModeGridAdapter.ModeActionListener modelListener = new ModeGridAdapter.ModeActionListener() {
		// Moves the bar to the mode's stored brightness and sends that value as an "adjust"
		// command. Because setProgress is called from code, onProgressChanged sees fromUser false,
		// so the brightness listener does not send a second command.
		@Override
		public void onModeSelected(int pos) {
			LedMode currMode = (LedMode) modelAdapter.getItem(pos);
			int w = currMode.led_w;
			brightnessBar.setProgress(w);
			
			//以具体值的形式发送LED控制指令
			DeviceControlUtil devCtrlUtil = new DeviceControlUtil(new AdjustCallback(device));
			devCtrlUtil.sendCommand(deviceType, "adjust", "" + w, device.addr_str, "" + device.dev_id, device.product_code);

			showProgress();
		}
		
		@Override
		public void onAddClick() {
			showAddModelDialog();
		}
		
		// Posted through the handler so that the overlay changes run on the UI thread, whichever
		// thread the adapter calls from.
		@Override
		public void onDeleteStart() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showProgress();
				}
			});
		}
		
		// errMsg is shown in both outcomes. The grid is reloaded from the cache only on success.
		@Override
		public void onDeleteResult(final boolean success, final String errMsg) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (success) {
						reloadModels(); // 更新列表
					}

					hideProgress();
					Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	};


	// 接收亮度拖动
	private boolean seekBarTouched = false;
	/**
	 * seekBarTouched is overwritten by every progress change, so it reflects only the latest
	 * change. A change made from code, such as a query reply or a mode selection, clears it. An
	 * adjust command is therefore sent only when a drag ends after user-driven movement.
	 */
	private SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 只有用户拖动过才发送亮度指令
			if (seekBarTouched) {
				// The flag is cleared before sending so that the setProgress(1) below cannot lead
				// to a repeat send.
				seekBarTouched = false;

				if (seekBar.getId() == R.id.brightness_seekBar) {
					int value = brightnessBar.getProgress();
					// Brightness 0 is never sent. For example, a drag to 0 moves the bar back to 1
					// and sends "adjust" with "1".
					if (value == 0) { // 亮度最小为1
						value = 1;
						brightnessBar.setProgress(1);
					}
					
					//以具体值的形式发送LED控制指令
					DeviceControlUtil devCtrlUtil = new DeviceControlUtil(new AdjustCallback(device));
					devCtrlUtil.sendCommand(deviceType, "adjust", "" + value , device.addr_str, "" + device.dev_id, device.product_code);
					showProgress();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
			// 记录进度变化是否由用户拖动引起
			seekBarTouched = fromUser;
		}
	};
	
	/**
	 * 显示进度条
	 */
	private void showProgress() {
		// Both overlay methods post to the handler, so worker threads can call them directly.
		// Calls from the UI thread take effect on a later message-loop pass, after work already
		// queued.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
			}
		});
	}
	
	/**
	 * 隐藏进度条
	 */
	private void hideProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
			}
		});
	}
	
	/**
	 * With fewer than five modes the grid gets one extra column (3 modes give 4 columns); with
	 * five or more it gets exactly one column per mode. Each call builds a new adapter and
	 * replaces the previous one.
	 */
	private void initModelView(LedModeList modelList) {
		if (modelList == null) {
			LogManager.error(TAG, "initModelView() LED彩灯，显示彩灯模式，列表为空！");
			return;
		}
		
		int size = modelList.led_mode_list.size();
		modelGrid.setNumColumns(size < 5 ? size+1 : size); // 单排显示
		
		modelAdapter = new ModeGridAdapter(context, device.dev_id, ledModelInfo.led_mode_list, modelListener);
		modelGrid.setAdapter(modelAdapter);
		modelAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads the cached list again, so anything written to DeviceCache by a sync, save or delete
	 * shows up in a newly built grid.
	 */
	private void reloadModels() {
		ledModelInfo = DeviceCache.getDevice(device.dev_id);
		initModelView(ledModelInfo);
	}

	/**
	 * 亮度调节指令的结果回调
	 */
	private class AdjustCallback implements DeviceControlUtil.CommandCallback {
        private DumbDevice device;
		private ApiResult result;
		
		public AdjustCallback(DumbDevice device) {
			this.device = device;
		}

		@Override
		public void onResult(ApiResult r) {
			this.result = r;
			
			Message msg = handler.obtainMessage(MSG_ADJUST_RESULT, this);
			handler.sendMessage(msg);
		}
		
		public void onAdjustResult() {
			if (result.isSuccess()) {
				LogManager.debug(TAG, "电器控制成功");
                device.switch_status = 1;
                updateSwitchView(switchButton, device.switch_status); // 更新开关状态
			} else {
				LogManager.debug(TAG, "电器控制失败：" + result.message);
				Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
			}

			setAvailable(!result.isLocalError());
			hideProgress();
		}
	}

	/**
	 * 开关指令的结果回调
	 */
	private class SwitchCallback implements DeviceControlUtil.CommandCallback {
        private DumbDevice device;
		private ApiResult result;
		private int previousStatus;
		
		public SwitchCallback(DumbDevice device) {
			previousStatus = device.switch_status;
			this.device = device; 
		}

		@Override
		public void onResult(ApiResult r) {
			this.result = r;
			
			Message msg = handler.obtainMessage(MSG_SWITCH_RESULT, this);
			handler.sendMessage(msg);
		}
		
		public void onSwitchResult() {
			if (result.isSuccess()) {
				LogManager.debug(TAG, "电器控制成功");
                device.switch_status = previousStatus;
                device.switchStatus();
                updateSwitchView(switchButton, device.switch_status);
			} else {
				LogManager.debug(TAG, "电器控制失败：" + result.message);
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
            }
			
			setAvailable(!result.isLocalError());
			hideProgress();
		}
	}

	/**
	 * 状态查询指令的结果回调
	 */
	private class QueryCallback implements DeviceControlUtil.CommandCallback {
		private ApiResult result;

		public QueryCallback() {}

		@Override
		public void onResult(ApiResult r) {
			this.result = r;

			Message msg = handler.obtainMessage(MSG_QUERY_RESULT, this);
			handler.sendMessage(msg);
		}

		public void onQueryResult() {
			boolean available = !result.isLocalError();
			if (result.isSuccess()) {
				LogManager.debug(TAG, "电器控制成功");

				try {
					JSONObject jsonObj = (JSONObject) result.data;
					int status = jsonObj.getInt("status");
					int w = jsonObj.getInt("w");

					LogManager.debug(TAG, "handleRecvMsg() status : " + status);
					if (status == 1) {
						device.switch_status = 1;
						device.b_available = true;
					} else if (status == 0) {
						device.switch_status = 0;
						device.b_available = true;
					} else {
						//异常:未知
						device.switch_status = 2;
						device.b_available = false;
						available = false;
					}
					updateSwitchView(switchButton, device.switch_status);

					/*
					 * 根据JSON消息参数W的值，设置SeekBar亮度值
					 */
					brightnessBar.setProgress(w);
				} catch (Exception e) {
					LogManager.errorWithException(TAG, e);
				}

			} else {
				LogManager.debug(TAG, "电器控制失败：" + result.message);
				Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
			}

			setAvailable(available);
			hideProgress();
		}
	}

	
	/**
	 * Values for Message.what; the handler below tells the result types apart by these codes.
	 */
	private static final String TAG = "LEDColorControlActivity";
	private static final int MSG_RELOAD_MODELS = 1001;
	private static final int MSG_ADJUST_RESULT = 1002;
	private static final int MSG_SWITCH_RESULT = 1003;
	private static final int MSG_QUERY_RESULT  = 1004;

	/**
	 * The callback runs on the looper of the thread that builds the activity, which is the main
	 * thread, so all view updates in it are done there. Only a String obj is read as error text;
	 * the callbacks send themselves as obj and are cast back by message code.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String err = "";
			if (msg.obj instanceof String) {
				err = (String) msg.obj;
			}
			
			switch (msg.what) {
			case MSG_RELOAD_MODELS:
				// A non-zero arg1 is the sync failure code from onCreate. The receiver's empty
				// message has arg1 0, so it always leads to a reload.
				if (msg.arg1 != 0) { // 错误码不为0
					Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
				} else {
					reloadModels();
				}
				
				break;
				
			case MSG_ADJUST_RESULT:
				AdjustCallback adjustCallback = (AdjustCallback) msg.obj;
				adjustCallback.onAdjustResult();

				break;
				
			case MSG_SWITCH_RESULT:
				SwitchCallback switchCallback = (SwitchCallback)msg.obj;
				switchCallback.onSwitchResult();

				break;
				
			case MSG_QUERY_RESULT:
				QueryCallback queryCallback = (QueryCallback)msg.obj;
				queryCallback.onQueryResult();

				break;
			}
			
			return false;
		}
	});

	/**
	 * 注册刷新LED
	 */
	private void registerRefreshReceiver() {
		if (refreshReceiver == null) {
			refreshReceiver = new RefreshReceiver();
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.brametra.data.refresh");
			context.registerReceiver(refreshReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
		}
	}
	
	/**
	 * 解注册刷新LED
	 */
	private void unregisterRefreshReceiver() {
		if (refreshReceiver != null) {
			context.unregisterReceiver(refreshReceiver);
		}
	}

	/**
	 * Writes the flag on the shared device object and then announces the change to other listeners
	 * with a refresh broadcast.
	 */
	private void setAvailable(boolean available) {
		device.b_available = available;

		// 发送刷新广播
		BroadcastHelper.sendRefreshBroadcast();
	}

	/**
	 * 接收刷新灯模式列表的广播
	 */
	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.brametra.data.refresh")) {
				Bundle bundle = intent.getExtras();
				String msg = bundle.getString("data_type");

				if(msg.equals("data_refresh_led_model")) {
					// 刷新UI需要在UI线程中进行
					handler.sendEmptyMessage(MSG_RELOAD_MODELS);
				}
			}
		}
	}
	
}
