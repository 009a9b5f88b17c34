/*
 * Runs the control panel for a colour-temperature LED: it shows the on/off state, sends brightness
 * and colour-temperature changes, and manages a grid of saved modes. When the content loads, it
 * wires the views, loads the mode list from DeviceCache (syncing it on a background thread if the
 * cache is empty), queries the live lamp state and registers a refresh receiver. Each device
 * command goes through DeviceControlUtil with a callback object. The callback stores its ApiResult
 * and posts itself to the main-thread handler, which calls the matching handle method. Brightness
 * and colour temperature are always sent together as "brightness,colorTemp" under the "adjust"
 * command.
 */
package com.brametra.mobile.ui.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.sdk.cache.DeviceCache;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicecatalog.LedMode;
import com.brametra.sdk.devicecatalog.LedModeList;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import org.app.base.log.LogManager;

import org.json.JSONObject;
import com.brametra.mobile.service.ServiceActions;

/**
 * 调温灯控制面板
 */
public class TempAdjustingLEDControlActivity extends AbsDumbDevActivity {

    private ImageView switchButton;
    private TextView statusText;
    private SeekBar brightnessBar;
    private SeekBar colorTempBar;
    private GridView modelGrid;
    private ModeGridAdapter modelAdapter;

    private LedModeList ledConfig;
    private String productKey;

	private ModeRefreshReceiver refreshReceiver;

    /**
     * The handler is created while the activity is constructed, so it runs on the main looper.
     * Code 1001 reports a mode-list sync (arg1 is the error code, obj is the text). Codes 1002 to
     * 1004 carry the callback object itself in obj. Returning false also lets the default
     * Handler.handleMessage run.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // msg stays empty when obj is not a String, for example for the callback messages or
            // the bare 1001 sent by ModeRefreshReceiver.
            String msg = "";
            if (message.obj instanceof String) {
                msg = (String) message.obj;
            }
            switch (message.what) {
            case 1001:
                // arg1 is 0 both after a successful sync and for the receiver's empty message, so
                // both cases reload the grid from the cache.
                if (message.arg1 != 0) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } else {
                    reloadModels();
                }
                break;
            case 1002:
                ((SwitchOnCallback) message.obj).handleSwitchOnResult();
                break;
            case 1003:
                ((ToggleCallback) message.obj).handleToggleResult();
                break;
            case 1004:
                ((QueryCallback) message.obj).handleQueryResult();
                break;
            }
            return false;
        }
    });

    @Override
    public int getLayoutResId() {
	return R.layout.activity_led_temp_adjusting_control;
    }

    @Override
    public void onContentChanged() {
	super.onContentChanged();

	// productKey is the first argument of every sendCommand in this class, so it must be set
	// before queryLedStatus runs below.
	productKey = DeviceTypes.getCategoryName(device.dev_type, device.product_code);

	switchButton = (ImageView) findViewById(R.id.btn_switch);
	switchButton.setOnClickListener(switchClickListener);

	statusText = (TextView) findViewById(R.id.tv_switch_status);

	brightnessBar = (SeekBar) findViewById(R.id.brightness_seekBar);
	brightnessBar.setOnSeekBarChangeListener(seekBarListener);
	colorTempBar = (SeekBar) findViewById(R.id.color_temperature_seekBar);
	colorTempBar.setOnSeekBarChangeListener(seekBarListener);

	modelGrid = (GridView) findViewById(R.id.led_model_gv);
	ledConfig = DeviceCache.getDevice(device.dev_id);
	// On a cache miss the grid stays empty until the background sync answers through message 1001.
	if (ledConfig == null) {
	    new Thread() {
		@Override
		public void run() {
		    ThreadUtil.setBackgroundThreadPriority();
		    ApiResult result = DeviceCache.syncDevice(UserManager.getUserInfo(), device.dev_id);
		    Message message = Message.obtain();
		    message.what = 1001;
		    // Message.obtain returns a cleared message, so on success arg1 stays 0 and the handler
		    // reloads instead of showing a toast.
		    if (!result.isSuccess()) {
			message.arg1 = result.code;
			message.obj = "查询LED灯的模式信息失败(" + result.code + ")";
		    }
		    handler.sendMessage(message);
		}
	    }.start();
	} else {
	    initModelView(ledConfig);
	}

	// 显示设备状态
	updateSwitchView(switchButton, device.switch_status);

	queryLedStatus();

	registerRefreshReceiver();
    }
    
    @Override
	public void refreshDevice() {
		// Only the name and location are copied from DumpDevMgr; the switch state and levels held
		// here are kept.
		DumbDevice newDevice = DumpDevMgr.getDeviceById(String.valueOf(device.dev_id));
		device.dev_name = newDevice.dev_name;
		device.dev_locate = newDevice.dev_locate;
		titleView.setText(device.dev_name);
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered against context, so it is released here to match
		// registerRefreshReceiver.
		unregisterRefreshReceiver();
	}

    @Override
	protected void showMenu() {
		int mainColor = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
		// The item order must match the indexes in onItemClick; the last entry, deleting the
		// device, is drawn in translucent red.
		new ActionSheet(this, new String[] { "详细信息", "修改名称", "修改位置", "删除模式", "删除设备" },
				new int[] { mainColor, mainColor, mainColor, mainColor, Color.parseColor("#88ff0000") },
				mainColor, new ActionSheet.OnItemClickListener() {
					@Override
					public void onItemClick(int index) {
						switch (index) {
						case 0:
						    openDetail();
							break;
						case 1:
						    renameDevice();
							break;
						case 2:
						    editLocation();
							break;
						case 3:
						    deleteModel();
							break;
						case 4:
						    confirmDelete();
							break;
						}
					}
				}).show();
	}
    
    private void deleteModel() {
		// modelAdapter is null until a mode list has loaded, so the menu item does nothing before
		// then.
		if (modelAdapter == null) {
			return;
		}
		if (modelAdapter.hasNonDefaultMode()) {
		    // This only toggles the grid's edit mode; the adapter performs the deletion and
		    // reports back through onDeleteStart and onDeleteResult.
		    modelAdapter.setEditMode(!modelAdapter.isEditMode());
		} else {
			Toast.makeText(context, "默认模式不可删除", Toast.LENGTH_SHORT).show();
		}

	}


    /** 查询开关状态 */
    private void queryLedStatus() {
	// The progress indicator is hidden again in QueryCallback.handleQueryResult.
	showProgress();
	// 发送查询请求
	new DeviceControlUtil(new QueryCallback()).sendCommand(productKey, "query", "", device.addr_str,
		String.valueOf(device.dev_id), device.product_code);
    }

    /** 根据开关状态刷新界面 */
    private void updateSwitchView(ImageView imageView, int status) {
	switch (status) {
	case 0:
	    statusText.setText("已关闭");
	    imageView.setBackgroundResource(R.drawable.dev_power_off_btn_selector);
	    break;
	case 1:
	    statusText.setText("已打开");
	    imageView.setBackgroundResource(R.drawable.dev_power_open_btn_selector);
	    break;
	// Status 2, which QueryCallback sets for an abnormal reply, ends up here and shows "unknown"
	// with the off image.
	default:
	    statusText.setText("未知");
	    imageView.setBackgroundResource(R.drawable.dev_power_off_btn_selector);
	    break;
	}
    }

    private void showAddModelDialog() {
	InputDialog dialog = new InputDialog(context, "添加模式", null, new InputDialog.InputValidator() {
	    @Override
	    public boolean validate(String value) {
		// The name is trimmed before both checks, so "  a " and "a" count as the same name for the
		// duplicate test against the cache.
		value = value.trim();
		if (TextUtils.isEmpty(value)) {
		    Toast.makeText(context, "模式名称不能为空", Toast.LENGTH_SHORT).show();
		    return false;
		}
		if (DeviceCache.hasLedMode(device.dev_id, value)) {
		    Toast.makeText(context, "模式名称已经存在", Toast.LENGTH_SHORT).show();
		    return false;
		}
		// The save starts only after both checks pass.
		addModel(value);
		return true;
	    }
	});
	dialog.setMaxLength(10);
	dialog.show();
    }

    private void addModel(final String modeName) {
	// A new mode records the bars' current positions as its brightness and colour temperature.
	final LedMode ledModel = new LedMode();
	ledModel.name = modeName;
	ledModel.led_w = brightnessBar.getProgress();
	ledModel.led_temp = colorTempBar.getProgress();
	showProgress();
	new Thread() {
	    @Override
	    public void run() {
		ThreadUtil.setBackgroundThreadPriority();
		// The remote save runs off the main thread; both outcomes post their UI work back through
		// handler.
		final ApiResult result = DeviceCache.saveLedModeRemote(UserManager.getUserInfo(), device.dev_id, ledModel);
		if (!result.isSuccess()) {
		    handler.post(new Runnable() {
			public void run() {
			    hideProgress();
			    String msg = "添加模式[" + ledModel.name + "]失败(" + result.code + ")";
			    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		    });
		} else {
		    handler.post(new Runnable() {
			public void run() {
			    // The grid is reloaded from the cache before the progress indicator is hidden, so
			    // the new mode is already visible.
			    reloadModels();
			    hideProgress();
			    String msg = "添加模式[" + ledModel.name + "]成功";
			    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		    });
		}
	    }
	}.start();
    }

    private void initModelView(LedModeList ledModelList) {
	// The list can be null when reloadModels runs after a failed or empty sync; the grid is then
	// left as it was.
	if (ledModelList == null) {
	    LogManager.error("LEDColorControlActivity", "initModelView() LED彩灯，显示彩灯模式，列表为空！");
	    return;
	}

	int count = ledModelList.led_mode_list.size();
	// With fewer than five modes there is one extra column, for example 3 modes give 4 columns;
	// with 5 or more, for example 7, there is one column per mode.
	modelGrid.setNumColumns(count < 5 ? count + 1 : count);

	// Both callers pass ledConfig itself, so using the field here reads the same list as the
	// parameter.
	modelAdapter = new ModeGridAdapter(context, device.dev_id, ledConfig.led_mode_list, modelClickListener);
	modelGrid.setAdapter(modelAdapter);
	modelAdapter.notifyDataSetChanged();
    }

    private void reloadModels() {
	ledConfig = DeviceCache.getDevice(device.dev_id);
	initModelView(ledConfig);
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

	// This records whether the latest progress change came from the user. Programmatic setProgress
	// calls, from a query reply or a mode selection, set it to false, so they do not trigger a
	// command.
	private boolean seeking = false;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    seeking = fromUser;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	    // If the user touches a bar without changing its value, no command is sent.
	    if (!seeking) {
		return;
	    }
	    seeking = false;
	    showProgress();
	    int brightness = brightnessBar.getProgress();
	    int colorTemp = colorTempBar.getProgress();
	    if (seekBar.getId() == R.id.brightness_seekBar) {
		// A value of 0 is raised to 1 on both the bar and in the command. For example, brightness
		// dragged to 0 with temperature 40 is sent as "1,40".
		if (brightness == 0) {
		    brightnessBar.setProgress(1);
		    brightness = 1;
		}

		// On success, SwitchOnCallback marks the lamp as switched on, because adjusting the lamp
		// turns it on.
		new DeviceControlUtil(new SwitchOnCallback(device)).sendCommand(productKey, "adjust",
			brightness + "," + colorTemp, device.addr_str, String.valueOf(device.dev_id), device.product_code);
	    } else if (seekBar.getId() == R.id.color_temperature_seekBar) {
		if (colorTemp == 0) {
		    colorTempBar.setProgress(1);
		    colorTemp = 1;
		}
		new DeviceControlUtil(new SwitchOnCallback(device)).sendCommand(productKey, "adjust",
			brightness + "," + colorTemp, device.addr_str, String.valueOf(device.dev_id), device.product_code);
	    }
	}
    };

    /** 开关的点击事件 */
    private View.OnClickListener switchClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.btn_switch:
		LogManager.debug("LEDColorControlActivity", "onClick() m_dump_dev : " + device);
		ApiResult result = new ApiResult();
		DeviceControlUtil util = new DeviceControlUtil(new ToggleCallback(device));
		// Only a status of 1 sends "close"; status 0 and the unknown status 2 both send "open".
		if (device.switch_status == 1) {
		    util.sendCommand(productKey, "close", "", device.addr_str,
			    String.valueOf(device.dev_id), device.product_code);
		} else {
		    util.sendCommand(productKey, "open", "", device.addr_str,
			    String.valueOf(device.dev_id), device.product_code);
		}
		showProgress();
		break;
	    }
	}
    };

    /** 模式点击事件 */
    private ModeGridAdapter.ModeActionListener modelClickListener = new ModeGridAdapter.ModeActionListener() {
	@Override
	public void onModeSelected(int position) {
	    // Selecting a mode moves both bars to its stored values and sends them directly. The
	    // programmatic setProgress calls do not go through the bar listener's send path.
	    LedMode mode = (LedMode) modelAdapter.getItem(position);
	    int colorTemp = mode.led_temp;
	    int brightness = mode.led_w;
	    brightnessBar.setProgress(brightness);
	    colorTempBar.setProgress(colorTemp);

	    new DeviceControlUtil(new SwitchOnCallback(device)).sendCommand(productKey, "adjust",
		    brightness + "," + colorTemp, device.addr_str, String.valueOf(device.dev_id), device.product_code);
	    showProgress();
	}

	@Override
	public void onAddClick() {
	    showAddModelDialog();
	}

	@Override
	public void onDeleteStart() {
	    // The UI work is posted to the main-thread handler, so it runs there whichever thread the
	    // adapter calls from.
	    handler.post(new Runnable() {
		@Override
		public void run() {
		    showProgress();
		}
	    });
	}

	@Override
	public void onDeleteResult(final boolean success, final String msg) {
	    handler.post(new Runnable() {
		@Override
		public void run() {
		    // The grid is reloaded only on success, but the message is shown in both cases.
		    if (success) {
			reloadModels();
		    }
		    hideProgress();
		    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	    });
	}

    };

    /** 调节亮度/色温的返回方法，成功后开关置为打开 */
    private class SwitchOnCallback implements DeviceControlUtil.CommandCallback {

	private ApiResult result;
	private DumbDevice device;

	public SwitchOnCallback(DumbDevice device) {
	    this.device = device;
	}

	@Override
	public void onResult(ApiResult result) {
	    this.result = result;
	    Message message = handler.obtainMessage(1002, this);
	    handler.sendMessage(message);
	}

	public void handleSwitchOnResult() {
	    if (result.isSuccess()) {
		LogManager.debug("LEDColorControlActivity", "电器控制成功");
		device.switch_status = 1;
		updateSwitchView(switchButton, device.switch_status);
	    } else {
		LogManager.debug("LEDColorControlActivity", "电器控制失败：" + result.message);
		Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
	    }
	    // Availability changes only on local errors; a failure reported by the device still leaves
	    // the lamp marked available.
	    updateAvailable(!result.isLocalError());
	    hideProgress();
	}
    }

    /** 开关切换的返回方法 */
    private class ToggleCallback implements DeviceControlUtil.CommandCallback {

	private ApiResult result;
	/**
	 * initialStatus is a snapshot taken when the command is built. On success the state is reset
	 * to it before device.switchStatus() is applied, so changes to switch_status made while the
	 * command was in flight are ignored.
	 */
	private int initialStatus;
	private DumbDevice device;

	public ToggleCallback(DumbDevice device) {
	    this.initialStatus = device.switch_status;
	    this.device = device;
	}

	@Override
	public void onResult(ApiResult result) {
	    this.result = result;
	    Message message = handler.obtainMessage(1003, this);
	    handler.sendMessage(message);
	}

	public void handleToggleResult() {
	    if (result.isSuccess()) {
		LogManager.debug("LEDColorControlActivity", "电器控制成功");
		device.switch_status = initialStatus;
		device.switchStatus();
		updateSwitchView(switchButton, device.switch_status);
	    } else {
		LogManager.debug("LEDColorControlActivity", "电器控制失败：" + result.message);
		Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
	    }
	    updateAvailable(!result.isLocalError());
	    hideProgress();
	}
    }

    /** 查询电器状态的返回方法 **/
    private class QueryCallback implements DeviceControlUtil.CommandCallback {

	private ApiResult result;

	@Override
	public void onResult(ApiResult result) {
	    this.result = result;
	    Message message = handler.obtainMessage(1004, this);
	    handler.sendMessage(message);
	}

	public void handleQueryResult() {
	    // This starts from local-error status but can be set to false below when the reply's
	    // status is abnormal.
	    boolean available = !result.isLocalError();
	    if (result.isSuccess()) {
		LogManager.debug("LEDColorControlActivity", "电器控制成功");
		try {
		    JSONObject response = (JSONObject) result.data;
		    LogManager.debug("LEDColorControlActivity", "IQueryHttpResponse.ui_proc 返回结果=" + response.toString());
		    // 电器状态:0-关闭，1-打开，其他-异常
		    int statu = response.getInt("status");
		    // 电器亮度
		    int birghtness = response.getInt("w");
		    // 电器色温
		    int color_temp = response.getInt("ww");

		    if (statu == 1) {
			device.switch_status = 1;
			device.b_available = true;
		    } else if (statu == 0) {

			device.switch_status = 0;
			device.b_available = true;
		    } else {
			// Any status other than 0 or 1 is stored as 2 and marks the device unavailable, which
			// updateSwitchView shows as "unknown".
			device.switch_status = 2;
			device.b_available = false;
			available = false;
		    }

		    LogManager.debug("LEDColorControlActivity", "ui_proc() 查询到的调温灯状态信息 status : " + statu + ", birghtness=" + birghtness
			    + ", color_temp=" + color_temp);
		    // These setProgress calls are not from the user, so the bar listener sends nothing
		    // back to the lamp.
		    brightnessBar.setProgress(birghtness);
		    colorTempBar.setProgress(color_temp);
		} catch (Exception e) {
		    LogManager.error("LEDColorControlActivity", "IQueryHttpResponse.ui_proc() 查询设备信息报错=" + e.getMessage());
		}
	    } else {
		LogManager.debug("LEDColorControlActivity", "电器控制失败：" + result.message);
		Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
	    }
	    // This runs after both branches, so the progress indicator shown by queryLedStatus is
	    // always hidden.
	    updateAvailable(available);
	    updateSwitchView(switchButton, device.switch_status);
	    hideProgress();
	}
    }
    
    private void registerRefreshReceiver(){
		// The null check keeps repeated calls from registering twice. The permission argument
		// limits delivery to broadcasters that hold ServiceActions.BROADCAST_PERMISSION.
		if (refreshReceiver == null) {
			refreshReceiver = new ModeRefreshReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.brametra.data.refresh");
			context.registerReceiver(refreshReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
		}
	}
	
	private void unregisterRefreshReceiver(){
		// This unregisters only if registration happened.
		if (refreshReceiver != null) {
			context.unregisterReceiver(refreshReceiver);
		}
	}
	
	private class ModeRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.brametra.data.refresh")) {
				String dataName = intent.getExtras().getString("data_type");
				// Only mode-list refreshes are handled; the empty message 1001 has arg1 0, so the
				// handler reloads the grid from the cache.
				if (dataName.equals("data_refresh_led_model")) {
				    handler.sendEmptyMessage(1001);
				}
			}
		}
	}

}
