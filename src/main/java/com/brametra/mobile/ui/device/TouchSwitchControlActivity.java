/*
 * Shows and drives a touch switch with up to three channels, with a device found from the
 * launching intent and then looked up in DumpDevMgr. Status queries and on/off commands go through
 * DeviceControlUtil. Their callbacks post Messages to one handler, which applies each result,
 * updates three local channel flags plus the device's switch_status and b_available, and sends a
 * refresh broadcast. Channel names are read from DeviceChannelRegistry and edited through
 * MultiSwitchNameBiz on worker threads, with results posted back to the same handler. At startup
 * the status query runs first, and its result handler then starts the channel-name query.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DeviceCenter;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.device.MultiSwitchNameBiz;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.ResultCallback;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.device2.DeviceChannelRegistry;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.StyledDialog;
import org.app.base.log.LogManager;

import org.json.JSONObject;

public class TouchSwitchControlActivity extends Activity {

	private static final String TAG = "TouchSwitchControlActivity";
	/**
	 * Holds the same object as this, so anonymous listeners can reach the activity as a Context.
	 */
	private Context context;

	/**
	 * Stays null when the intent or the lookup gives nothing; onCreate then returns before binding
	 * views, and onResume checks for null, but the other methods assume it is set.
	 */
	private DumbDevice device;
	private TextView titleView;
	private View progressView;
	
	/**
	 * Local copy of each channel's on state. The reverse buttons read these flags to choose
	 * whether to send on or off, and successful results rewrite them.
	 */
	private boolean switch1On = false;
	private boolean switch2On = false;
	private boolean switch3On = false;
	
	private Button openAllButton;
	private Button closeAllButton;
	private ImageView reverseSwitch1Button;
	private ImageView reverseSwitch2Button;
	private ImageView reverseSwitch3Button;
	private TextView channel1NameView;
	private TextView channel2NameView;
	private TextView channel3NameView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TitleBar.prepareWindow(this);
		setContentView(R.layout.activity_touch_switch_control);
		context = this;
		
		Intent intent = getIntent();
		// Returning here leaves device and every view field null.
		if(intent == null) return;
		
		int devId = intent.getIntExtra("dev_id", -1);
		// -1 means no id was passed. Example: an intent with only a serialized "dev" whose dev_id
		// is 7 looks up "7"; with neither extra the lookup is made for "-1".
		if(devId==-1) { //没提供dev_id时,从传入的dev中取出dev_id
			DumbDevice dev = (DumbDevice) intent.getSerializableExtra("dev");
			if(dev != null) {
				devId = dev.dev_id;
			}
		}
		device = DumpDevMgr.getDeviceById(String.valueOf(devId));
		if(device == null) return;
		
		findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(device.dev_name);
		findViewById(com.brametra.sdk.R.id.rl_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptionsMenu();
			}
		});
		
		// Tapping the overlay only hides it; any request in flight still runs and will call
		// hideProgress later.
		progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
		progressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressView.setVisibility(View.GONE);
			}
		});
		
		openAllButton = (Button) findViewById(R.id.btn_open_all_switch);
		closeAllButton = (Button) findViewById(R.id.btn_close_all_switch);
		reverseSwitch1Button = (ImageView) findViewById(R.id.btn_reverse_switch1);
		reverseSwitch2Button = (ImageView) findViewById(R.id.btn_reverse_switch2);
		reverseSwitch3Button = (ImageView) findViewById(R.id.btn_reverse_switch3);
		openAllButton.setOnClickListener(clickListener);
		closeAllButton.setOnClickListener(clickListener);
		reverseSwitch1Button.setOnClickListener(clickListener);
		reverseSwitch2Button.setOnClickListener(clickListener);
		reverseSwitch3Button.setOnClickListener(clickListener);
		
		channel1NameView = (TextView) findViewById(R.id.tv_channel_1_name);
		channel1NameView.setOnClickListener(clickListener);
		channel2NameView = (TextView) findViewById(R.id.tv_channel_2_name);
		channel2NameView.setOnClickListener(clickListener);
		channel3NameView = (TextView) findViewById(R.id.tv_channel_3_name);
		channel3NameView.setOnClickListener(clickListener);
		//这两种产品不显示第三路
		if((device.product_code == 1588) ||
			(device.product_code == 1596)) {
			// Only the third row's views are hidden; the all-on and all-off payloads below still
			// include no_3.
			ViewUtil.setVisibilityIfChanged(findViewById(R.id.ll_three), View.GONE);
			ViewUtil.setVisibilityIfChanged(findViewById(R.id.view_line_three), View.GONE);
		}

		// Shows the names already in the registry at once; querySwitchStatus later leads to
		// queryChannelNames, which refreshes them again.
		refreshChannelNames();
		querySwitchStatus();
	}

	private void showOptionsMenu() {
		int iosBlue = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
		ActionSheet actionSheet = new ActionSheet(this, new String[]{"详细信息","修改名称","修改位置","删除设备"}, 
				new int[]{iosBlue,iosBlue,iosBlue,Color.parseColor("#88ff0000")}, iosBlue,
				new ActionSheet.OnItemClickListener() {
			
			@Override
			public void onItemClick(int itemId) {
				// itemId is the index into the label array above, so reordering the labels
				// requires reordering these cases.
				switch(itemId) {
				case 0:
					openDeviceDetail();
					break;
				case 1:
					showRenameDeviceDialog();
					break;
				case 2:
					showLocateDeviceDialog();
					break;
				case 3:
					confirmDeleteDevice(context, device);
					break;
				}
			}
		});
		actionSheet.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(device == null) return;
		// Copies name and location from the manager's current record into device and the title;
		// the switch flags are not touched here.
		DumbDevice dev = DumpDevMgr.getDeviceById(String.valueOf(device.dev_id));
		if(dev == null) return;
		device.dev_name = dev.dev_name;
		device.dev_locate = dev.dev_locate;
		titleView.setText(device.dev_name);
	}

	private void openDeviceDetail() {
		Intent intent = new Intent(this, DumbDevDetailActivity.class);
		intent.putExtra("dev", device);
		startActivity(intent);
	}

	private void showRenameDeviceDialog() {
		final String hint = "修改设备名称";
		InputDialog dialog = new InputDialog(this, hint, device.dev_name, 
			new InputDialog.InputValidator() {
				@Override
				public boolean validate(String text) {
					// Returning false keeps the dialog open. Empty input after trimming is
					// refused, and an unchanged name closes the dialog without a request.
					text = text.trim();
					boolean close = true;
					if(TextUtils.isEmpty(text)){
						Toast.makeText(context, "设备名不能为空", Toast.LENGTH_SHORT).show();
						close = false;
					} else if(!device.dev_name.equals(text)) {
						// The trimmed text is sent and the current location is kept.
						renameDevice(text, device.dev_locate);
					}
					return close;
				}
			});
		dialog.setMaxLength(20);
		dialog.show();
	}

	private void showLocateDeviceDialog() {
		DevLocationPopup dialog = new DevLocationPopup(context, device.dev_locate,
				new DevLocationPopup.LocationSelectListener() {
					@Override
					public void onLocationSelected(String newLocation) {
						// Only a changed location sends a request, and the name is kept.
						if(!device.dev_locate.equals(newLocation)) {
							renameDevice(device.dev_name, newLocation);
						}
					}
				});
		dialog.show();
	}
	
	/**
	 * The API call runs on a worker thread and its outcome is applied through the handler. Local
	 * fields and the title change only on success, and progress is hidden in both cases.
	 */
	private void renameDevice(final String devName, final String locate) {
		showProgress();
		ThreadUtil.execute(new Runnable() {
			@Override
			public void run() {
				final ApiResult result = DumbDeviceApi.modDumbDevice(UserManager.getUserInfo(), device.dev_id, devName, locate);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(result.isSuccess()) {
							device.dev_name = devName;
							device.dev_locate = locate;
							titleView.setText(devName);
						} else {
							ToastUtil2.show("修改失败("+result.code+")" + result.message);
						}
						hideProgress();
					}
				});
			}
		});
	}
	
	/**
	 * Both parameters shadow the fields of the same name, so the Toast below uses the context
	 * passed in.
	 */
	private void confirmDeleteDevice(Context context, final DumbDevice device) {
		String msg = "是否确定删除设备[" + device.dev_name + "]?";
		StyledDialog dialog = new StyledDialog.Builder(context)
			.setTitle("提示").setMessage(msg)
			.setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
				@Override
				public void onClick(StyledDialog dialog) {
					dialog.dismiss();
				}
			}).setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
				@Override
				public void onClick(final StyledDialog dialog) {
					// The confirm dialog is dismissed right after the delete starts, without
					// waiting. On success the activity finishes with the progress still visible;
					// on failure the progress is hidden and the activity stays open.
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
					dialog.dismiss();
				}
			}).create();
		dialog.show();
	}
	
	/**
	 * For each control tap, a new DeviceControlUtil is built with a callback that carries an
	 * operation code from 1002 to 1006. The handler later uses that code as Message.what to route
	 * the result. Payloads list "no_N:V" pairs separated by commas.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DeviceControlUtil controler;
			switch(v.getId()) {
				case R.id.btn_open_all_switch:
					LogManager.debug(TAG, "onClick() btn_open_all_switch   ");
					controler = new DeviceControlUtil(new SwitchControlCallback(1002, device));
					controler.sendCommand("general","control",
							"no_1:1,no_2:1,no_3:1",
							device.addr_str,
							device.dev_id + "",
							device.product_code);
					showProgress();
					break;
					
				case R.id.btn_close_all_switch:
					LogManager.debug(TAG, "onClick() btn_close_all_switch   ");
					controler = new DeviceControlUtil(new SwitchControlCallback(1003, device));
					controler.sendCommand("general","control",
							"no_1:0,no_2:0,no_3:0",
							device.addr_str,
							device.dev_id + "",
							device.product_code);
					showProgress();
					break;
					
				case R.id.btn_reverse_switch1:
					LogManager.debug(TAG, "onClick() btn_reverse_switch1   ");
					// The command is the opposite of the current flag. Example: switch1On true
					// sends "no_1:0".
					String status = switch1On ? "no_1:0" : "no_1:1";
					controler = new DeviceControlUtil(new SwitchControlCallback(1004, device));
					controler.sendCommand("general","control",
							status,
							device.addr_str,
							device.dev_id + "",
							device.product_code);
					showProgress();
					break;
					
				case R.id.btn_reverse_switch2:
					LogManager.debug(TAG, "onClick() btn_reverse_switch2   ");
					status = switch2On ? "no_2:0" : "no_2:1";
					controler = new DeviceControlUtil(new SwitchControlCallback(1005, device));
					controler.sendCommand("general","control",
							status,
							device.addr_str,
							device.dev_id + "",
							device.product_code);
					showProgress();
					break;
					
				case R.id.btn_reverse_switch3:
					LogManager.debug(TAG, "onClick() btn_reverse_switch3   ");
					status = switch3On ? "no_3:0" : "no_3:1";
					controler = new DeviceControlUtil(new SwitchControlCallback(1006, device));
					controler.sendCommand("general","control",
							status,
							device.addr_str,
							device.dev_id + "",
							device.product_code);
					showProgress();
					break;
					
				case R.id.tv_channel_1_name:
					showRenameChannelDialog(1);
					break;
					
				case R.id.tv_channel_2_name:
					showRenameChannelDialog(2);
					break;
					
				case R.id.tv_channel_3_name:
					showRenameChannelDialog(3);
					break;					
			}
			
		}
	};
	
	/**
	 * Stores the result until the handler runs it; the operation code serves as both the
	 * Message.what and the branch in applyControlResult.
	 */
	private class SwitchControlCallback implements DeviceControlUtil.CommandCallback {

		private DumbDevice device;
		private int operation;
		private ApiResult result;
		
		public SwitchControlCallback(int operation, DumbDevice device) {
			this.operation = operation;
			this.device = device;
		}
		
		@Override
		public void onResult(ApiResult result) {
			this.result = result;
			// The callback itself goes in obj so the handler can call applyControlResult on it.
			Message msg = handler.obtainMessage(operation, this);
			handler.sendMessage(msg);
		}
		
		/**
		 * On success, the flags are set or flipped by operation, and switch_status is 0 only when
		 * all three are off. Example: operation 1004 with all flags false turns switch1On true, so
		 * switch_status becomes 1.
		 */
		public void applyControlResult() {
			boolean compflag = true;
			
			if(result.isSuccess()) {
				
				LogManager.debug(TAG, "触摸开关控制成功" + result.data);
				
				switch(operation) {
				case 1002:
					switch1On = true;
					switch2On = true;
					switch3On = true;
					break;
					
				case 1003:
					switch1On = false;
					switch2On = false;  
					switch3On = false;
					break;
					
				case 1004:
					switch1On = !switch1On;
					break;
					
				case 1005:
					switch2On = !switch2On;
					break;
				
				case 1006:
					switch3On = !switch3On;
					break;
				}
				
				if(switch1On==false &&
						switch2On==false &&
						switch3On==false) {
					device.switch_status = 0;
				} else {
					device.switch_status = 1;
				}
				device.b_available = true;
				
				// Any nonzero svc_ret_N marks the device unavailable. getInt throws if a key is
				// missing or data is not a JSONObject, and checks already made still count.
				// Example: svc_ret_1 is 0 and svc_ret_2 is missing, so b_available stays true.
				try {
					JSONObject jResult = (JSONObject)result.data;
					int retStatus1 = jResult.getInt("svc_ret_1");
					if(retStatus1 != 0){
						device.b_available = false;
					}
					int retStatus2 = jResult.getInt("svc_ret_2");
					if(retStatus2 != 0){
						device.b_available = false;
					}
					int retStatus3 = jResult.getInt("svc_ret_3");
					if(retStatus3 != 0){
						device.b_available = false;
					}
						
				} catch (Exception ex) {
					LogManager.errorWithException(TAG, ex);
				}
				// Carries the channel return codes into the final availability decision below.
				compflag = device.b_available;
				
				// Icons are redrawn even when a return code marked the device unavailable, because
				// the flags were already changed.
				refreshSwitchIcons();
				
			} else {
				LogManager.debug(TAG, "触摸开关控制失败：" + result.message);
				Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
			}
			// A local error or a nonzero channel return code marks the device unavailable. A
			// failure reported by the remote side leaves it available.
			setDeviceAvailable(!result.isLocalError() && compflag);
			hideProgress();
		}
	}
	
	/**
	 * Same hand-off pattern as the control callback, always using message code 1001.
	 */
	private class StatusQueryCallback implements DeviceControlUtil.CommandCallback {

		private ApiResult result;
		private DumbDevice device;
		
		public StatusQueryCallback(DumbDevice device) {
			this.device = device;
		}
		
		@Override
		public void onResult(ApiResult result) {
			this.result = result;
			Message msg = handler.obtainMessage(1001, this);
			handler.sendMessage(msg);
		}
		
		/**
		 * optInt yields 0 for a missing key, so a missing status counts as off. A value other than
		 * 0 or 1 leaves that flag as it was but still makes switch_status 1. Example: status_1 = 2
		 * keeps switch1On and sets switch_status 1.
		 */
		public void applyStatusResult() {
			if(result.isSuccess()) { //查询状态成功。
				LogManager.debug(TAG, "ui_proc() 触摸开关状态查询成功 " + result.data);
				
				try { // {"status_1":0,"status_2":0,"status_3":0}
					JSONObject jResult = (JSONObject)result.data;
					int status_1 = jResult.optInt("status_1");
					int status_2 = jResult.optInt("status_2");
					int status_3 = jResult.optInt("status_3");
					
					if(status_1 == 0){ switch1On = false; }
					else if(status_1 == 1){ switch1On = true; }
					if(status_2 == 0){ switch2On = false; }
					else if(status_2 == 1){ switch2On = true; }
					if(status_3 == 0){ switch3On = false; }
					else if(status_3 == 1){ switch3On = true; }
					
					if(status_1 == 0 && status_2 == 0 && status_3 == 0){
						device.switch_status = 0;
					}else{
						device.switch_status = 1;
					}
				} catch(Exception ex) {
					LogManager.errorWithException(TAG, ex);
				}
				
				// Set to true after a success even if parsing threw; setDeviceAvailable below then
				// sets it to !isLocalError().
				device.b_available = true;
				refreshSwitchIcons();
			} else {
				LogManager.debug(TAG, "ui_proc() 触摸开关状态失败：" + result.message);
				Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
			}
			setDeviceAvailable(!result.isLocalError());
			// Runs whether the status query succeeded or failed; its completion hides the progress
			// shown by querySwitchStatus.
			queryChannelNames();
		}
	}	
	
	

	private void querySwitchStatus() {
		ApiResult result = new ApiResult();
		result.code = -1;
		DeviceControlUtil controler = new DeviceControlUtil(new StatusQueryCallback(device));
		// An empty payload with the "query" action asks for all channel states.
		controler.sendCommand("general","query",
				"",
				device.addr_str,
				device.dev_id + "",
				device.product_code);
		showProgress();
	}

	/**
	 * On success the labels are re-read from the registry. A retryable failure gets a network
	 * message, and any other failure shows its code.
	 */
	private void queryChannelNames() {
		ThreadUtil.execute(new Runnable() {
			@Override
			public void run() {
				final ApiResult result = MultiSwitchNameBiz.queryMultiSwitchName(UserManager.getUserInfo(), device.dev_id);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(result.isSuccess()) {
							refreshChannelNames();
						} else if(result.isRetryable()) {
							Toast.makeText(context, "网络异常，查询开关名称失败", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "查询开关名称失败(" + result.code + ")", Toast.LENGTH_SHORT).show();
						}
						hideProgress();
					}
				});
			}
		});
	}
	
	private void refreshChannelNames() {
		// Each label gets its channel number as a suffix, so the registry value alone is the
		// editable name.
		channel1NameView.setText(DeviceChannelRegistry.getValue(device.dev_id, 1) + "（1路）");
		channel2NameView.setText(DeviceChannelRegistry.getValue(device.dev_id, 2) + "（2路）");
		channel3NameView.setText(DeviceChannelRegistry.getValue(device.dev_id, 3) + "（3路）");
	}

	private void refreshSwitchIcons() {
		if(switch1On) {
			reverseSwitch1Button.setBackgroundResource(R.drawable.img_switch_reverse_on);
		} else {
			reverseSwitch1Button.setBackgroundResource(R.drawable.img_switch_reverse_off);
		}
		if(switch2On) {
			reverseSwitch2Button.setBackgroundResource(R.drawable.img_switch_reverse_on);
		} else {
			reverseSwitch2Button.setBackgroundResource(R.drawable.img_switch_reverse_off);
		}
		if(switch3On) {
			reverseSwitch3Button.setBackgroundResource(R.drawable.img_switch_reverse_on);
		} else {
			reverseSwitch3Button.setBackgroundResource(R.drawable.img_switch_reverse_off);
		}
	}
	
	private void showRenameChannelDialog(final int channel) {
		// The old name is captured when the dialog opens; trimmed input equal to it closes the
		// dialog without a request.
		final String oldName = DeviceChannelRegistry.getValue(device.dev_id, channel);
		final String hint = "修改触摸按键名称";
		InputDialog dialog = new InputDialog(context, hint, oldName, 
				new InputDialog.InputValidator() {
					@Override
					public boolean validate(String text) {
						text = text.trim();
						boolean close = true;
						if(TextUtils.isEmpty(text)){
							Toast.makeText(context, "按键名称不能为空", Toast.LENGTH_SHORT).show();
							close = false;
						} else if(text.equals(oldName)) { //未做修改
						} else {
							renameChannel(channel, text);
						}
						return close;
					}
				});
		// Channel names are limited to 10 characters, compared with 20 for device names.
		dialog.setMaxLength(10);
		dialog.show();
	}
	
	private void renameChannel(final int channel, final String newName){
		showProgress();
		
		ThreadUtil.execute(new Runnable(){
			@Override
			public void run(){
				// Runs off the main thread; the labels change only after a success, by re-reading
				// the registry.
				final ApiResult result = MultiSwitchNameBiz.modifyMultiSwitchName(UserManager.getUserInfo(), device.dev_id, channel, newName);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(result.isSuccess()) {
							refreshChannelNames();
						} else if(result.isRetryable()) {
							Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "修改按键名称失败(" + result.code + ")", Toast.LENGTH_SHORT).show();
						}
						hideProgress();
					}
				});
			}
		});
		
	}
	
	/**
	 * Visibility changes are always posted, even from the handler's own thread. Because show and
	 * hide share one queue, a show posted before work starts is handled before the hide that the
	 * work's result posts.
	 */
	private void showProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
			}
		});
	}
	
	private void hideProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
			}
		});
	}

	private void setDeviceAvailable(boolean available) {
		// The flag is written before the broadcast, so receivers of the refresh see the new value.
		device.b_available = available;
		BroadcastHelper.sendRefreshBroadcast();
	}
	
	
	/**
	 * Every callback result reaches the UI through this handler. 1001 is a status query and
	 * 1002–1006 are control operations. Other codes are ignored but still reported as handled.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
			case 1001:
				StatusQueryCallback cb = (StatusQueryCallback) msg.obj;
				cb.applyStatusResult();
				break;
			case 1002:
			case 1003:
			case 1004:
			case 1005:
			case 1006:
				SwitchControlCallback controlCallback = (SwitchControlCallback) msg.obj;
				controlCallback.applyControlResult();
				break;
			}
			return true;
		}
	});
	
}
