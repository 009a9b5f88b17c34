/*
 * Feeds a list of device rows to an AsyncRecyclerView. refresh() rebuilds a flat list of ListItem
 * entries on the main thread from pending share requests, sorted smart devices and grouped plain
 * devices; the view-type, create and bind methods then turn each entry into a title, device,
 * confirmation or empty row. Device rows work out a display status from the device and from
 * whether the user and the hub are online, show a control area that depends on the device kind,
 * and wire clicks to commands, confirmation flows or detail screens. Server calls and commands run
 * off the main thread and report back through the main-looper handler, where callbacks update the
 * device objects and call refresh() or notifyDataSetChanged(). The items list and empty flag are
 * touched from main-thread code, which the checkMainThread calls assert.
 */
package com.brametra.mobile.ui.device;

import static com.brametra.sdk.helper.ViewUtil.setVisibilityIfChanged;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.database.DBManager;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.d.model.ClimateScene;
import com.brametra.mobile.biz.BaseServiceBiz;
import com.brametra.mobile.device.DeviceCenter;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceControlUtil.CommandCallback;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.DeviceManager.DeviceGroup;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.device.HomeWeatherSceneHelper;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.service.CountdownMgr;
import com.brametra.mobile.service.CountdownMgr.CountdownCallback;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.ScrollingTextView;
import com.brametra.mobile.ui.duer.DuerDeviceManager;
import com.brametra.mobile.ui.newmain.customview.SwitchButton;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.mobile.view.BloodPressureMonitorPopWin;
import com.brametra.mobile.view.WifiListPopup;
import com.brametra.mobile.view.WifiListPopup.WifiSelectListener;
import com.brametra.mobile.view.WifiPasswordPopup;
import com.brametra.mobile.view.WifiPasswordPopup.PasswordListener;
import com.brametra.sdk.callback.SimpleCallback;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.device.WiseDeviceApi;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.ShareMsg;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.ui.AsyncRecyclerView.Adapter;
import com.brametra.sdk.ui.AsyncRecyclerView.ViewHolder;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.StyledDialog;
import com.brametra.sdk.ui.StyledDialog.OnButtonClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.app.base.log.LogManager;
import org.app.util.codec.base64.Base64Util;
import org.app.core.net.NetworkUtils;
import org.app.date.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View types used throughout are 0 title, 1 device, 2 empty placeholder and 3 pending-device
 * confirmation; getItemType and onCreateViewHolder must agree on these numbers.
 */
@SuppressLint({ "HandlerLeak", "CutPasteId" })
public class DeviceCenterAdapter extends Adapter {

	// Used to inflate rows, show toasts and dialogs and start activities; only setContext assigns
	// it, so it has to be set before rows are created or clicked.
	private Context context;
	// Flat row list produced by buildItems; null until the first refresh runs, which getItemCount
	// treats as zero rows.
	private List<ListItem> items;
	// Holds the most recently shown Wi-Fi list popup from promptWifiSelect.
	private WifiListPopup wifiDialog;
	// Main-looper handler through which background threads and command callbacks post their UI
	// updates.
	private Handler handler = new Handler(Looper.getMainLooper());
	// Set by refresh when the rebuilt list has no rows; the adapter then reports one extra row, of
	// type 2, that shows the empty placeholder.
	private boolean empty;

	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Reading items from another thread could race with refresh replacing the list, so the
		// main thread is asserted here.
		ThreadUtil.checkMainThread("DeviceCenterAdapter.getItemViewType");
		// In empty mode every position, including the single extra row, is the placeholder.
		if(empty) return 2;
		int itemType;
		try {
			ListItem item = items.get(position);
			itemType = getItemType(item);
		} catch (IndexOutOfBoundsException e) {
			LogManager.logException(e);
			itemType = 2;
		}
		return itemType;
	}

	// Inflates the layout for the view type and caches its child views in the holder so binding
	// does no lookups; an unknown type throws IllegalStateException.
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder;
		View view;
		switch (viewType) {
		case 0:
			view = View.inflate(context, R.layout.device_center_item_title, null);
			TitleViewHolder t = new TitleViewHolder(view);
			t.titleText = (TextView) view.findViewById(R.id.tv_title);
			holder = t;
			break;
		case 1:
			view = View.inflate(context, R.layout.device_center_item_device, null);
			DeviceViewHolder d = new DeviceViewHolder(view);
			d.root = (RelativeLayout) view.findViewById(R.id.rl_device);
			d.typeIcon = (ImageView) view.findViewById(R.id.iv_dev_type);
			d.errorIcon = (ImageView) view.findViewById(R.id.iv_dev_error);
			d.centerText = (TextView) view.findViewById(R.id.tv_center_dev);
			d.statusText = (TextView) view.findViewById(R.id.tv_dev_invalid_status);
			d.nameText = (TextView) view.findViewById(R.id.tv_dev_name);
			d.batteryLayout = (LinearLayout) view.findViewById(R.id.ll_dev_battery);
			d.locationText = (TextView) view.findViewById(R.id.tv_location);
			d.batteryIcon = (ImageView) view.findViewById(R.id.iv_dev_battery_level);
			d.batteryText = (TextView) view.findViewById(R.id.tv_battery_level);

			d.tvPowerLayout = (RelativeLayout) view.findViewById(R.id.rl_tv_power);
			d.tvPowerIcon = (ImageView) view.findViewById(R.id.iv_tv_power);

			d.speakerLayout = (LinearLayout) view.findViewById(R.id.ll_speaker);
			d.songNameText = (ScrollingTextView) view.findViewById(R.id.tv_playing_song_name);
			d.speakerPlayLayout = (RelativeLayout) view.findViewById(R.id.rl_speaker_play_pause);
			d.speakerPlayIcon = (ImageView) view.findViewById(R.id.iv_speaker_play_pause);

			d.acPowerLayout = (RelativeLayout) view.findViewById(R.id.rl_ac_power);
			d.acCenterIcon = (ImageView) view.findViewById(R.id.iv_ac_power_center);
			d.acOffIcon = (ImageView) view.findViewById(R.id.iv_ac_power_off);
			d.acOnIcon = (ImageView) view.findViewById(R.id.iv_ac_power_on);
			d.acOffView = view.findViewById(R.id.view_ac_power_off);
			d.acOnView = view.findViewById(R.id.view_ac_power_on);

			d.switchLayout = (RelativeLayout) view.findViewById(R.id.rl_sbtn_power);
			d.powerSwitch = (SwitchButton) view.findViewById(R.id.sbtn_power);

			d.doorLockArea = view.findViewById(R.id.rl_door_lock_area);
			d.doorLockIcon = (ImageView) view.findViewById(R.id.iv_door_lock_action);
			d.doorLockTimer = (TextView) view.findViewById(R.id.iv_door_lock_timer);

			d.addUltraArea = view.findViewById(R.id.ll_add_ultra_dev_area);
			d.separator = view.findViewById(R.id.view_seperator);
			holder = d;
			break;
		case 3:
			view = View.inflate(context, R.layout.new_dev_confirm_msg_for_device_model, null);
			ConfirmViewHolder h = new ConfirmViewHolder(view);
			h.timeText = (TextView) view.findViewById(R.id.device_msg_time);
			h.contentText = (TextView) view.findViewById(R.id.device_content);
			h.okButton = (Button) view.findViewById(R.id.btn_device_ok);
			h.cancelButton = (Button) view.findViewById(R.id.btn_device_cancel);
			h.separator = view.findViewById(R.id.view_seperator);
			h.line = view.findViewById(R.id.view_line);
			holder = h;
			break;
		case 2:
			view = View.inflate(context, R.layout.v_empty_view_4_device_center, null);
			// The placeholder takes the parent's current height so it fills the whole list area.
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getHeight()));
			EmptyViewHolder emptyViewHolder = new EmptyViewHolder(view);
			// Visibility is decided once, at creation: the placeholder shows only if
			// DeviceManager.loaded is already true.
			view.setVisibility(DeviceManager.loaded ? View.VISIBLE : View.GONE);
			holder = emptyViewHolder;
			break;
		default:
			throw new IllegalStateException("unknown view type : " + viewType);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		ThreadUtil.checkMainThread("DeviceCenterAdapter.onBindViewHolder");
		// The placeholder row has nothing to bind.
		if(empty) return;
		// An out-of-range position is logged and skipped, and any other exception from a binder is
		// logged rather than thrown, so the row keeps whatever the binder had set before the
		// failure.
		try {
			ListItem item;
			try {
				item = items.get(position);
			} catch (IndexOutOfBoundsException e) {
				LogManager.logException(e);
				return;
			}
			// getItemType never returns 2 for a real item, so only 0, 1 and 3 need cases.
			switch (getItemType(item)) {
			case 0:
				bindTitle((TitleViewHolder) holder, item);
				break;
			case 1:
				bindDeviceItem((DeviceViewHolder) holder, item, position);
				break;
			case 3:
				bindConfirmView((ConfirmViewHolder) holder, item, position);
				break;
			}
		} catch (IndexOutOfBoundsException e) {
			LogManager.logException(e);
		}catch (Exception e) {
            LogManager.errorWithException("DeviceCenterAdapter",e);
        }
	}

	@Override
	public int getItemCount() {
		ThreadUtil.checkMainThread("DeviceCenterAdapter.getItemCount");
		int count;
		if(items == null) {
			count = 0;
		} else {
			count = items.size();
		}
		// Example: after a refresh that found no rows, items has size 0 and empty is true, so one
		// row is reported for the placeholder.
		return empty ? count + 1 : count;
	}

	// Empties the current list on the main thread without notifying the view and without changing
	// the empty flag; the change shows only after a later refresh or notifyDataSetChanged.
	public void clearItems(){
	    ThreadUtil.runOnMainThread(handler, new Runnable() {
            
            @Override
            public void run() {
                ThreadUtil.checkMainThread("DeviceCenterAdapter.clearContent");
                if(items != null){
                    items.clear();
                }
            }
        });
	}
	// Header wins over request; any item that is neither, such as a device row, is type 1.
	private int getItemType(ListItem item) {
		if (item.isHeader) {
			return 0;
		} else if (item.isRequest) {
			return 3;
		} else {
			return 1;
		}
	}

	private void bindTitle(final TitleViewHolder holder, ListItem item) {
		// An empty or null title falls back to a fixed unknown-type label.
		if (!TextUtils.isEmpty(item.title)) {
			holder.titleText.setText(item.title);
		} else {
			holder.titleText.setText("未知类型");
		}
	}

	// Binds a pending share request: draws separators by the next row's type, works out the
	// minutes left before the request expires, and wires accept and reject. Type "10" requests are
	// accepted as plain devices and "wise.req" requests as smart devices; any other type only gets
	// its separators set.
	private void bindConfirmView(final ConfirmViewHolder holder, 
	        final ListItem item, int position) {
		ThreadUtil.checkMainThread("DeviceCenterAdapter.setDeviceNewsViewData");
		// Between two request rows a thin line is drawn, before any other kind of row the thicker
		// separator, and the last row of the list gets neither.
		if (position < items.size() - 1) {
			try {
				ListItem nextItem = items.get(position + 1);
				if (getItemType(nextItem) == 3) {
					setVisibilityIfChanged(holder.separator, View.GONE);
					setVisibilityIfChanged(holder.line, View.VISIBLE);
				} else {
					setVisibilityIfChanged(holder.separator, View.VISIBLE);
					setVisibilityIfChanged(holder.line, View.GONE);
				}
			} catch (IndexOutOfBoundsException e) {
				LogManager.logException(e);
				return;
			}
		} else {
			setVisibilityIfChanged(holder.separator, View.GONE);
			setVisibilityIfChanged(holder.line, View.GONE);
		}

		// The receive time is parsed once and stored in cache_time on the request, so later binds
		// reuse it; a value below 1 means not parsed yet, and create_time is preferred over
		// send_time.
		if (item.request.type.equals("10")) {
			if (item.request.cache_time < 1) {
				if (!TextUtils.isEmpty(item.request.create_time)) {
					item.request.cache_time = parseDateToMillis(item.request.create_time);
				} else {
					item.request.cache_time = parseDateToMillis(item.request.send_time);
				}
			}

			// If parsing failed, cache_time stays 0, so it is parsed again on each bind and
			// elapsed time counts from the epoch, which gives 0 minutes left.
			long timePass = elapsedSince(item.request.cache_time);
			// Requests expire 180000 ms (three minutes) after the receive time. Example: 70000 ms
			// elapsed leaves 110000 ms, rounded up to 2 minutes; past three minutes the result is
			// 0 and the within-one-minute text is shown. The text is computed only when the row
			// binds.
			int remainMin = minutesRemaining(180000, timePass);
			String content;
			if (remainMin > 0) {
				content = remainMin + "分钟后过期";
			} else {
				content = "1分钟内过期";
			}
			holder.contentText.setText("发现 “" + item.request.user_comment + "” 设备");
			if (content != null) {
				holder.timeText.setText(content);
			}
			// Accept needs only a bound home here; addDumbDevice checks login and hub state
			// itself.
			holder.okButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (canOperate(0)) {
						addDumbDevice(context, item.request);
					}
				}
			});
			// Reject deletes the stored request and rebuilds the list, with no server call.
			holder.cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (canOperate(0)) {
						removeDevice(item.request);
					}
				}
			});
		} else if (item.request.type.equals("wise.req")) {
			// Same expiry handling as the type "10" branch; only the accept action differs.
			if (item.request.cache_time < 1) {
				if (!TextUtils.isEmpty(item.request.create_time)) {
					item.request.cache_time = parseDateToMillis(item.request.create_time);
				} else {
					item.request.cache_time = parseDateToMillis(item.request.send_time);
				}
			}

			long timePass = elapsedSince(item.request.cache_time);
			int remainMin = minutesRemaining(180000, timePass);
			String content;
			if (remainMin > 0) {
				content = remainMin + "分钟后过期";
			} else {
				content = "1分钟内过期";
			}
			holder.contentText.setText("发现 “" + item.request.user_comment + "” 设备");
			if (content != null) {
				holder.timeText.setText(content);
			}
			holder.okButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// addWiseDevice checks login and hub state itself and shows separate messages
					// for each.
					if (canOperate(0)) {
						addWiseDevice(context, item.request);
					}
				}
			});
			holder.cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (canOperate(0)) {
						removeDevice(item.request);
					}
				}
			});
		}
	}

	// Holders are recycled, so every optional area and status view is hidden first and the
	// specific binder re-shows only what applies; without this a row could keep controls from the
	// device bound before it. Items with a DumbDevice go to the plain binder, all others use their
	// DeviceInfo.
	private void bindDeviceItem(final DeviceViewHolder holder, ListItem item, int position) {
		setVisibilityIfChanged(holder.errorIcon, View.GONE);
		setVisibilityIfChanged(holder.centerText, View.GONE);
		setVisibilityIfChanged(holder.statusText, View.GONE);
		setVisibilityIfChanged(holder.batteryLayout, View.GONE);
		setVisibilityIfChanged(holder.tvPowerLayout, View.GONE);
		setVisibilityIfChanged(holder.speakerLayout, View.GONE);
		setVisibilityIfChanged(holder.acPowerLayout, View.GONE);
		setVisibilityIfChanged(holder.switchLayout, View.GONE);
		setVisibilityIfChanged(holder.doorLockArea, View.GONE);
		setVisibilityIfChanged(holder.addUltraArea, View.GONE);
		if (item.device != null) {
			bindDumbDevView(holder, item, position);
		} else {
			bindWiseDevView(holder, item, position);
		}
	}

	// Writes a derived switch_status onto the item's DumbDevice, picks the icon from type, control
	// type and that status, shows the control area for the device's kind, and sets the row click
	// to open a control screen. Status 2 shows the error marker; status 1 is read as on by the
	// switch and the door lock.
	private void bindDumbDevView(final DeviceViewHolder holder, 
	        ListItem item, int position) {
	    final DumbDevice dev = item.device;
        
	    // Virtual devices take availability from whatever carries their commands: the hub device
	    // when DeviceManager.hasIrHub says so, otherwise the remote-control device at the same
	    // address; a missing carrier makes them unavailable. They start at status 1 before the
	    // rules below.
	    if(DeviceManager.isVirtualDeviceName(dev.dev_type, dev.ctl_type)){
	        boolean available;
	        if (DeviceManager.hasIrHub(dev)) {
	            DeviceInfo centerDev = WiseDeviceManager.getCenterDev();
	            available = centerDev != null && centerDev.b_available;
	        } else {
	            DumbDevice rcDevice = DeviceManager.getRemoteControlByAddr(dev.addr_str);
	            available = rcDevice != null && rcDevice.b_available;
	        }
            dev.b_available = available;
            dev.switch_status = 1;
	    }
		// Supported devices: unavailable becomes 2, except type 46, which then drops to 0; an
		// available device keeps its status unless it is 2, which becomes 1. Unsupported devices
		// are 2 when unavailable and 1 otherwise. Example: an available supported device left at 2
		// by an earlier bind comes out as 1.
		if (DeviceCenter.isSupportedDevice(dev)) {
			if(!dev.b_available) {
				dev.switch_status = 2;
			}
			if(dev.dev_type == 46 && dev.switch_status == 2){
				dev.switch_status = 0;
			}
			if(dev.b_available && dev.switch_status == 2) {
				dev.switch_status = 1;
			}
		} else {
			if (!dev.b_available) {
				dev.switch_status = 2;
			} else {
				dev.switch_status = 1;
			}
		}
		// Runs last, so when the user or hub is offline the status is 0 whatever was decided
		// above, and no error marker is shown for that row.
		if (!UserManager.isOnline() || !WiseDeviceManager.isCenterOnline()) {
			dev.switch_status = 0;
		}
		
		int deviceIcon = DeviceManager.getDeviceIcon(dev.dev_type, dev.ctl_type, dev.switch_status);
		ImageLoader.loadImageResource(holder.typeIcon, deviceIcon);
		// Only status 2 shows the error icon and the abnormal-status text; the other status values
		// leave them hidden from bindDeviceItem.
		if(dev.switch_status == 2) {
			setVisibilityIfChanged(holder.errorIcon, View.VISIBLE);
			ImageLoader.loadImageResource(holder.errorIcon, R.drawable.icon_dev_error);
			setVisibilityIfChanged(holder.statusText, View.VISIBLE);
			holder.statusText.setText("异常");
		}
		
		if (!TextUtils.isEmpty(dev.dev_name)) {
			holder.nameText.setText(dev.dev_name);
		} else {
			holder.nameText.setText("未知设备");
		}
		// Location is set even when null, so a recycled row does not keep the previous device's
		// location.
		holder.locationText.setText(dev.dev_locate);

		// The battery area appears only for known, non-virtual types that are not
		// infrared-controlled and whose level is below 20 percent: 16 to 19 uses the highest low
		// icon, 1 to 15 the middle one, 0 or less the empty one. Example: 12 percent shows the
		// middle icon and "12%".
		if (dev.vol_info != null && !DeviceManager.isVirtualType(dev.dev_type, dev.ctl_type)) {
			if (DeviceManager.isIrControlType(dev.dev_type, dev.product_code)) {
				holder.batteryLayout.setVisibility(View.GONE);
			} else {
				if (DeviceTypes.isKnownDeviceType(dev.dev_type)) {
					if (dev.vol_info.percent < 20) {
						holder.batteryLayout.setVisibility(View.VISIBLE);
						int batteryIcon;
						if (dev.vol_info.percent > 15) {
							batteryIcon = R.drawable.new_battery_icon2;
						} else if (dev.vol_info.percent > 0) {
							batteryIcon = R.drawable.new_battery_icon1;
						} else {
							batteryIcon = R.drawable.new_battery_icon0;
						}
						holder.batteryIcon.setImageResource(batteryIcon);
						holder.batteryText.setText(dev.vol_info.percent + "%");
					}
				}
			}
		}
		// Infrared devices with a control type get a quick power control: a TV gets one open
		// button, an air conditioner separate off and on buttons, and other infrared control types
		// none.
		if (DeviceManager.isInfraredType(dev.dev_type) && !TextUtils.isEmpty(dev.ctl_type)) {
			if (dev.ctl_type.equals("电视")) {
				setVisibilityIfChanged(holder.tvPowerLayout, View.VISIBLE);
				ImageLoader.loadImageResource(holder.tvPowerIcon, R.drawable.icon_dev_tv_power);
				holder.tvPowerLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (canOperate(1)) {
							DeviceCenterFragment.showLoadingView();
							// The TV command carries no parameters; SwitchCallback hides the
							// loading view when the result arrives.
							new DeviceControlUtil(new SwitchCallback(context, dev)).sendCommandFull("tv", "open", "", 0, dev.addr_str, "" + dev.dev_id, dev.product_code);
						}
					}
				});
			} else if (dev.ctl_type.equals("空调")) {
				setVisibilityIfChanged(holder.acPowerLayout, View.VISIBLE);
				ImageLoader.loadImageResource(holder.acCenterIcon, R.drawable.icon_dev_ac_power_center);
				ImageLoader.loadImageResource(holder.acOffIcon, R.drawable.icon_dev_ac_power_off);
				ImageLoader.loadImageResource(holder.acOnIcon, R.drawable.icon_dev_ac_power_on);
				holder.acOffView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (canOperate(1)) {
							DeviceCenterFragment.showLoadingView();
							Toast.makeText(context, "好的，关上空调！", Toast.LENGTH_SHORT).show();
							// The parameter string joins mode, current temperature, wind speed and
							// wind direction with commas, in that order.
							new DeviceControlUtil(new SwitchCallback(context, dev)).sendCommandFull("air_c", "close", dev.ac_mode + "," + dev.ac_curr_temp + "," + dev.ac_curr_wind_speed + "," + dev.ac_curr_wind_dir, 0, dev.addr_str, "" + dev.dev_id, dev.product_code);
						}
					}
				});
				holder.acOnView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (canOperate(1)) {
							DeviceCenterFragment.showLoadingView();
							Toast.makeText(context, "好的，打开空调！", Toast.LENGTH_SHORT).show();
							new DeviceControlUtil(new SwitchCallback(context, dev)).sendCommandFull("air_c", "open", dev.ac_mode + "," + dev.ac_curr_temp + "," + dev.ac_curr_wind_speed + "," + dev.ac_curr_wind_dir, 0, dev.addr_str, "" + dev.dev_id, dev.product_code);
						}
					}
				});
			}
		} else if (DeviceCenter.isRcDevice(dev)) {
			// Remote-control devices get a switch showing on for status 1; a tap sends the
			// device's command through DeviceCenter, and SwitchCallback applies the result.
			setVisibilityIfChanged(holder.switchLayout, View.VISIBLE);
			boolean powerOn = dev.switch_status == 1;
			holder.powerSwitch.setSwitchOn(powerOn);
			holder.powerSwitch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (canOperate(1)) {
						DeviceCenterFragment.showLoadingView();
						DeviceCenter.sendDumbCommand(dev, new SwitchCallback(context, dev));
					}
				}
			});
		} else if(DeviceManager.isInfraredPlaceholder(dev)){
		    // The placeholder row offers only an add action, which starts
		    // ConstantTempHumiControlActivity in add-device mode for the current hub device.
		    setVisibilityIfChanged(holder.addUltraArea, View.VISIBLE);
		    holder.addUltraArea.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(canOperate(1)) {
                        ConstantTempHumiControlActivity.startAddDevice(context, WiseDeviceManager.getCenterDev());
                    }
                    
                }
            });
		} else if (dev.dev_type == 46) {
			// Type 46 gets the door lock control: the icon shows open for status 1 and closed
			// otherwise, and the timer text is cleared before the countdown listener is registered
			// for this device id.
			setVisibilityIfChanged(holder.doorLockArea, View.VISIBLE);
			ImageLoader.loadImageResource(holder.doorLockIcon, dev.switch_status == 1 ? R.drawable.icon_dev_door_lock_open : R.drawable.icon_dev_door_lock_close);
			holder.doorLockTimer.setText("");
			// onTick posts its work to the main handler so that status and view changes happen on
			// the main thread.
			CountdownMgr.register(dev.dev_id, "DeviceCenterAdapter", new CountdownCallback() {

				@Override
				public void onTick(final long millis) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Two negative values are signals, not times: -1001 sets status 1 and
							// the open icon, -1002 sets status 0, clears the timer and shows the
							// closed icon. Other values are milliseconds left, shown as whole
							// seconds plus one and capped at 5; e.g. 3200 ms shows "4s" and 5000
							// ms shows "5s".
							if (millis == -1001L) {
								dev.switch_status = 1;
								ImageLoader.loadImageResource(holder.doorLockIcon, R.drawable.icon_dev_door_lock_open);
							} else if(millis == -1002L) {
								dev.switch_status = 0;
								holder.doorLockTimer.setText("");
								ImageLoader.loadImageResource(holder.doorLockIcon, R.drawable.icon_dev_door_lock_close);
							} else {
								int count = Math.min(5, (int) (millis / 1000) + 1);
								holder.doorLockTimer.setText(count + "s");
							}
						}
					});
				}
			});
			holder.doorLockIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap does nothing while status is 1. Otherwise the login password is asked
					// for, the open command is sent, and only on success a 5000 ms countdown
					// starts for this device, which drives onTick above.
					if (canOperate(1) && dev.switch_status != 1) {
						SimpleCallback onDone = new SimpleCallback() {

							@Override
							public void onComplete() {
								CountdownMgr.start(dev.dev_id, 5000L);
							}
						};
						checkPasswordThen(dev, onDone);
					}
				}
			});
		}
		// Opens the control screen matching dev_type, passing the device and its id as extras;
		// types 11 and 13 choose by control type, and any unmatched type opens
		// DumbDevInfoActivity, so every branch sets an intent.
		holder.root.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canOperate(0)) {
					Intent intent = null;
					if (dev.dev_type == 24) {
						intent = new Intent(context, WhiteLEDControlActivity.class);
					} else if (dev.dev_type == 26) {
						intent = new Intent(context, ColorLEDControlActivity.class);
					} else if (dev.dev_type == 38) {
						intent = new Intent(context, DimmingLEDControlActivity.class);
					} else if (dev.dev_type == 39) {
						intent = new Intent(context, TempAdjustingLEDControlActivity.class);
					} else if (dev.dev_type == 9) {
						intent = new Intent(context, WiseCurtainControlActivity.class);
					} else if (dev.dev_type == 23 || dev.dev_type == 44) {
						intent = new Intent(context, ElectricitySocketControlActivity.class);
					} else if (dev.dev_type == 13 || dev.dev_type == 11) {
						if (dev.ctl_type.equals("空调")) {
							intent = new Intent(context, AirConditionerControlActivity.class);
						} else if (dev.ctl_type.equals("电视")) {
							intent = new Intent(context, InfraredTVControlActivity.class);
						} else if ("风扇".equals(dev.ctl_type)) {
							intent = new Intent(context, FanControlActivity.class);
						} else {
							intent = new Intent(context, ConstantTempHumiControlActivity.class);
						}
					} else if (dev.dev_type == 16) {
						intent = new Intent(context, TempAndHumActivity.class);
					} else if (dev.dev_type == 43) {
						intent = new Intent(context, TouchSwitchControlActivity.class);
					} else if(dev.dev_type == 51) {
						intent = new Intent(context, AirCleanerActivity.class);
					} else if (dev.dev_type == 54) {
						intent = new Intent(context,SensorSwitchPowerActivity.class);
					} else if (dev.dev_type == 55) {
						intent = new Intent(context,SmokeStoveActivity.class); 
					} else if (dev.dev_type == 56) { // 电磁炉
						intent = new Intent(context,ElectromagneticFurnaceActivity.class);
					} else if (dev.dev_type == 57) { // 净水器
						intent = new Intent(context,WaterPurifierActivity.class);
					} else if (dev.dev_type == 10) {
						intent = new Intent(context,SensorSwitchPowerActivity.class);
					}else {
						intent = new Intent(context, DumbDevInfoActivity.class);
					}
					if (intent != null) {
						intent.putExtra("dev", dev);
						intent.putExtra("dev_id", dev.dev_id);
						context.startActivity(intent);
					}
				}
			}

		});

		ThreadUtil.checkMainThread("DeviceCenterAdapter.setDumbDevViewData");
		// A thicker separator closes each group, except when the group's last row is also the
		// list's last row.
		if (item.isGroupEnd && position != items.size() - 1) {
			setVisibilityIfChanged(holder.separator, View.VISIBLE);
		} else {
			setVisibilityIfChanged(holder.separator, View.GONE);
		}
	}

    // Asks for the login password, at most 20 characters. When the trimmed input equals the stored
    // user password the open command is started and true returned; otherwise a toast is shown and
    // false returned.
    private void checkPasswordThen(final DumbDevice dev,
            final SimpleCallback onDone) {
        InputDialog dialog = new InputDialog(DeviceCenterAdapter.this.context, "输入登录密码", "",
                new com.brametra.sdk.ui.InputDialog.InputValidator() {
                    @Override
                    public boolean validate(String input) {
                        String password = input.trim();
                        if(!UserManager.getUserInfo().password.equals(password)){
                            Toast.makeText(DeviceCenterAdapter.this.context, "密码不正确", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        runDeviceOpen(dev, onDone);
                        return true;
                    }
                });
        dialog.setMaxLength(20);
        dialog.show();
    }
	// Sends the general open command on a ThreadUtil pool thread, posting the loading view before
	// and its hiding after. callback.onComplete runs on that background thread and only on
	// success; a failure toasts the result message and code.
	private void runDeviceOpen(final DumbDevice dev, final SimpleCallback callback) {
        ThreadUtil.execute(new Runnable() {
            
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceCenterFragment.showLoadingView();
                    }
                });
                final ApiResult result = DeviceControlUtil.sendGeneralCommand("general", "open",
                        "", dev.addr_str, "" + dev.dev_id, dev.product_code);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceCenterFragment.hideLoadingView();
                    }
                });
                if(result.isSuccess()) {
                    callback.onComplete();
                } else {
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            ToastUtil2.show("操作失败" + result.message + "(" + result.code + ")");
                        }
                    });
                }
            }
        });
    }

	// Works out a display status for a smart device: 1 by default, type 100 follows isPowerOn, an
	// offline device or an offline user or hub gives 0, and unavailability gives 2. Example: an
	// unavailable device with the hub offline still shows 2, because that check runs last. Unlike
	// the plain binder, nothing is written back to the device.
	private void bindWiseDevView(final DeviceViewHolder holder, ListItem item, int position) {
		final DeviceInfo dev = item.state;
		int deviceStatus = 1;
		if(dev.dev_type == 100) {
			if(dev.isPowerOn) {
				deviceStatus = 1;
			} else {
				deviceStatus = 0;
			}
		}
		if(!dev.b_online) {
			deviceStatus = 0;
		}
		if (!UserManager.isOnline() || !WiseDeviceManager.isCenterOnline()) {
			deviceStatus = 0;
		}
		if(!dev.b_available) {
			deviceStatus = 2;
		}
		
		int deviceIcon = DeviceManager.getDeviceIcon(dev.dev_type, null, deviceStatus);
		ImageLoader.loadImageResource(holder.typeIcon, deviceIcon);
		// Only one marker appears: a device with b_center_control shows the center label and none
		// of the others, then the fault marker, then the offline text.
		if(dev.b_center_control) {
			setVisibilityIfChanged(holder.centerText, View.VISIBLE);
		} else if (deviceStatus == 2) {
			setVisibilityIfChanged(holder.errorIcon, View.VISIBLE);
			ImageLoader.loadImageResource(holder.errorIcon, R.drawable.icon_dev_error);
			setVisibilityIfChanged(holder.statusText, View.VISIBLE);
			holder.statusText.setText("异常");
		} else if (!dev.b_online) {
			setVisibilityIfChanged(holder.statusText, View.VISIBLE);
			holder.statusText.setText("离线");
		}

		if (!TextUtils.isEmpty(dev.dev_name)) {
			holder.nameText.setText(dev.dev_name);
		} else {
			holder.nameText.setText("未知设备");
		}
		holder.locationText.setText(dev.dev_locate);
		
		// Types 27, 103 and 107 fill the speaker views: song text empty when offline and null
		// otherwise, play icon hidden only for 27, and the pause image while music_status is
		// MUSIC_PLAY. The speaker area itself is set to GONE here.
		if (dev.dev_type == 27 || dev.dev_type == 103 || dev.dev_type == 107) {
			setVisibilityIfChanged(holder.speakerLayout, View.GONE);
			String songName;
			if (!dev.b_online) {
				songName = "";
			} else {
				songName = null;
			}
			holder.songNameText.setText(songName);
			if (dev.dev_type == 27) {
				holder.speakerPlayIcon.setVisibility(View.GONE);
			} else {
				holder.speakerPlayIcon.setVisibility(View.VISIBLE);
			}
			if (dev.music_status == DeviceInfo.MUSIC_PLAY) {
				ImageLoader.loadImageResource(holder.speakerPlayIcon, R.drawable.icon_dev_speaker_pause);
			} else {
				ImageLoader.loadImageResource(holder.speakerPlayIcon, R.drawable.icon_dev_speaker_play);
			}
			holder.speakerPlayLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (canOperate(1)) {
						ToastUtil2.show("定位播放音乐...，拿掉");
					}
				}
			});
		} else if (DeviceCenter.isTvDevice(dev)) {
			// TV devices get a power switch that mirrors isPowerOn; PowerCallback flips that flag
			// when the command succeeds.
			setVisibilityIfChanged(holder.switchLayout, View.VISIBLE);
			boolean powerOn = dev.isPowerOn;
			holder.powerSwitch.setSwitchOn(powerOn);
			holder.powerSwitch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (canOperate(1)) {
						DeviceCenterFragment.showLoadingView();
						DeviceCenter.sendTvCommand(dev, new PowerCallback(context, dev));
					}
				}
			});
		}
		// The offline notice does not stop the click. Only type 107 has a destination: the speaker
		// hub screen when DuerDeviceManager has a device, otherwise the detail screen plus a
		// notice to rebind. Every other type gets an unsupported-device toast.
		holder.root.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canOperate(0)) {
					if(dev.b_online == false){
						Toast.makeText(context, "设备离线，请确保设备没有断电以及网络畅通", Toast.LENGTH_SHORT).show();
					}
					Intent intent = null;
					if (dev.dev_type == 107) {
						if (DuerDeviceManager.getInstance().getDevice() != null) {
							intent = new Intent(context, SpeakerHubControlActivity.class);
						} else {
							intent = new Intent(context, WiseDevDetailActivity.class);
							ToastUtil2.show("小度音箱全面升级，支持APP点播音乐，远程控制音箱等等，请进行重新绑定主机操作，不影响已绑定设备");
						}
					}
					if (intent != null) {
						intent.putExtra("dev_id", dev.dev_id);
						context.startActivity(intent);
					}else {
					     ToastUtil2.show("本App暂时不支持此设备");
					}
				}
			}
		});

		ThreadUtil.checkMainThread("DeviceCenterAdapter.setWiseDevViewData");
		// Same group separator rule as the plain-device rows.
		if (item.isGroupEnd && position != items.size() - 1) {
			setVisibilityIfChanged(holder.separator, View.VISIBLE);
		} else {
			setVisibilityIfChanged(holder.separator, View.GONE);
		}
	}

	// Rebuilds the whole list, sets empty mode when it has no rows, and redraws every row. The
	// work is handed to ThreadUtil.runOnMainThread with the main handler.
	public void refresh() {
	    ThreadUtil.runOnMainThread(handler, new Runnable() {
            
            @Override
            public void run() {
                ThreadUtil.checkMainThread("DeviceCenterAdapter.onDataChanged");
                items = buildItems();
                // Kept in step with items so that getItemCount and getItemViewType switch to the
                // single placeholder row.
                if(items.size() == 0) {
                	empty = true;
                } else {
                	empty = false;
                }
                notifyDataSetChanged();
            }
        });
	}

	// 只刷新现有条目的状态，不重建列表
	public void updateDeviceStatus() {
	    // Redraws all rows against the current items, so status changes written onto the device
	    // objects show without rebuilding the list from the managers.
	    ThreadUtil.runOnMainThread(handler, new Runnable() {
            
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
	}

	// Rows come out in a fixed order: pending requests in reverse of the order the database
	// returned them, then the smart-device title and devices, then one title per plain-device
	// group followed by its devices. A section with no smart devices adds no title.
	private List<ListItem> buildItems() {
		List<ListItem> items = new ArrayList<ListItem>();
		List<String> types = new ArrayList<String>();
		types.add("10");
		types.add("wise.req");
		// Only share messages of the two request types that bindConfirmView handles are loaded,
		// for the current user's mobile number.
		List<ShareMsg> requests = DBManager.getShareMsgByTypes(UserManager.getUserInfo().mobile, types);
		for (int i = requests.size() - 1; i >= 0; i--) {
		    ListItem item = new ListItem();
			item.isRequest = true;
			item.request = requests.get(i);
			items.add(item);
		}

		List<DeviceInfo> wiseDevices = DeviceCenter.getSortedDevices();
		if (wiseDevices.size() > 0) {
		    ListItem header = new ListItem();
			header.title = "智能设备";
			header.isHeader = true;
			items.add(header);
		}
		for (final DeviceInfo dev : wiseDevices) {
		    ListItem item = new ListItem();
			item.state = dev;
			items.add(item);
			// Speaker entries copy music_status from WiseDeviceManager's speaker record when one
			// exists, so the play or pause image matches it.
			if (dev.dev_type == 27 || dev.dev_type == 103 || dev.dev_type == 107) {
				DeviceInfo imp_dev = WiseDeviceManager.findSpeakerById(dev.dev_id);
				if (imp_dev != null) {
					dev.music_status = imp_dev.music_status;
				}
			}
		}
		// The last smart-device row gets isGroupEnd, which draws the section separator.
		if(wiseDevices.size() > 0) {
			items.get(items.size() - 1).isGroupEnd = true;
		}

		List<DumbDevice> dumbDevices = DeviceManager.getDumpDeviceList();
		List<DeviceGroup> groups = DeviceManager.groupDevices(dumbDevices);
		for (DeviceGroup group : groups) {
		    ListItem header = new ListItem();
			header.isHeader = true;
			header.title = group.groupName;
			items.add(header);
			for (final DumbDevice dev : group.devices) {
			    ListItem item = new ListItem();
				item.device = dev;
				items.add(item);
			}
			// The group's last row gets isGroupEnd; for a group with no devices that row is its
			// own title.
			items.get(items.size() - 1).isGroupEnd = true;
		}

		return items;
	}

	// Parses "yyyy-MM-dd HH:mm:ss" in the default time zone; any failure, including a null string,
	// is logged and returns 0, which callers read as not parsed.
	private long parseDateToMillis(String date) {
		long cacheTime = 0;
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date2 = simpledateformat.parse(date);
			cacheTime = date2.getTime();
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.error("DeviceCenterAdapter", "cacheTime() Error:" + AppRuntime.stackTraceToString(e));
		}
		return cacheTime;
	}

	// Milliseconds from the timestamp to DateUtils' current truncated time; negative when the
	// timestamp lies in the future.
	private long elapsedSince(long timestamp) {
		return DateUtils.currentTimeTruncatedMillis() - timestamp;
	}

	// Rounds the time left up to whole minutes and floors it at 0. Example: duration 180000 with
	// 60001 elapsed leaves 119999 ms, one full minute plus a remainder, so 2 is returned; exactly
	// 120000 left also gives 2, and 0 left gives 0.
	private int minutesRemaining(int duration, long timePass) {
		long remainTime = duration - timePass;
		if (remainTime < 0) {
			return 0;
		} else {
			int remainMin = (int) (remainTime / 60000L);
			if (remainTime % 60000L > 0) {
				remainMin += 1;
			}
			return remainMin;
		}
	}

	// Needs a logged-in user and an online hub, otherwise asks the main activity to refresh and
	// shows a toast. It then asks for a location, confirms the device with the server, and handles
	// the reply on the main looper: 1057 carries the server's JSON, 1058 is the failure path that
	// drops the stored request.
	private void addDumbDevice(final Context context, final ShareMsg msg) {
		if (UserManager.isLoggedIn() && WiseDeviceManager.isCenterOnline()) {
			LogManager.debug("DeviceCenterAdapter", "onNewDumbDevConfirm ");
			new DevLocationPopup(context, "", new DevLocationPopup.LocationSelectListener() {

				@Override
				public void onLocationSelected(final String location) {
					DeviceCenterFragment.showLoadingView();
					// The reply cases below hide the loading view shown here; in the type 13 scene
					// case that happens only once the user answers the dialog or the background
					// scene save ends.
					confirmDumbDev(msg.chip_id, location, msg.dev_name, new Handler(Looper.getMainLooper()) {

						@Override
						public void handleMessage(Message message) {
							switch (message.what) {
							case 1057:
								JSONObject data = (JSONObject) message.obj;
								final DumbDevice dev = buildDevice(msg, data, location);
								// If a required JSON field is missing no device can be built; the
								// confirmation already succeeded, so success is still shown and
								// the list rebuilt.
								if (dev == null) {
									Toast.makeText(context, "添加新设备成功", Toast.LENGTH_SHORT).show();
									DeviceCenterFragment.hideLoadingView();
									refresh();
									break;
								}
								// Remote-control types reload the remote-control bound users,
								// repeating while the result is retryable, before success is
								// shown; a final failure is only logged.
								if(DumpDevMgr.isRemoteControlType(dev.dev_type)){
								    new Thread(){
                                        @Override
                                        public void run() {
                                            ThreadUtil.setBackgroundThreadPriority();
                                            ApiResult result;
                                            do {
                                                result = DumpDevMgr.loadRcBindUsers();
                                            } while(result.isRetryable());
                                            if(!result.isSuccess()) {
                                                LogManager.error("DeviceCenterAdapter", "刷新遥控器绑定用户关系的信息失败，code=" + result.code);
                                            }
                                            handler.post(new Runnable() {
                                                
                                                @Override
                                                public void run() {
                                                    Toast.makeText(context, "添加新设备成功", Toast.LENGTH_SHORT).show();
                                                    DeviceCenterFragment.hideLoadingView();
                                                    refresh();
                                                }
                                            });
                                        }
                                    }.start();
								} else if(dev.dev_type == 13){
                                    // Type 13 devices set up a home weather scene. When SceneCache
                                    // already has a linked scene the user is asked whether to
                                    // replace it; otherwise a new scene is made from an empty
                                    // ClimateScene in the background.
                                    final ClimateScene climateScene = SceneCache.findLinkageScene(dev);
                                    if (climateScene != null) {
                                        // The success toast below appears as soon as this dialog
                                        // opens; cancelling only hides the loading view and
                                        // rebuilds, confirming saves the replacement scene off the
                                        // main thread.
                                        new StyledDialog.Builder(context).setTitle("提示").setMessage("替换原家庭天气场景？")
                                                .setCancelable(false).setCanceledOnTouchOutside(false)
                                                .setNegativeButton("取消", new OnButtonClickListener() {

                                                    @Override
                                                    public void onClick(StyledDialog paramStyledDialog) {
                                                        paramStyledDialog.dismiss();
                                                        DeviceCenterFragment.hideLoadingView();
                                                        refresh();
                                                    }
                                                }).setPositiveButton("确定", new OnButtonClickListener() {

                                                    @Override
                                                    public void onClick(StyledDialog paramStyledDialog) {
                                                        paramStyledDialog.dismiss();
                                                        ThreadUtil.execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                final ClimateScene scene = HomeWeatherSceneHelper
                                                                        .createHomeWeatherScene(climateScene, dev);
                                                                ApiResult ret = null;
                                                                // setScene is tried at most three times and stops
                                                                // early on a non-retryable result; the last result
                                                                // picks the toast, and the loop always runs at least
                                                                // once, so ret is set.
                                                                for (int i = 0; i < 3; i++) {
                                                                    ret = BaseServiceBiz.setScene(UserManager.getUserInfo(), scene);
                                                                    if (!ret.isRetryable()) {
                                                                        break;
                                                                    }
                                                                }
                                                                if (ret.isSuccess()) {
                                                                    handler.post(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(context, "替换原家庭天气成功",
                                                                                    Toast.LENGTH_SHORT).show();
                                                                            DeviceCenterFragment.hideLoadingView();
                                                                            refresh();
                                                                        }
                                                                    });
                                                                } else {
                                                                    handler.post(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(context, "替换原家庭天气失败",
                                                                                    Toast.LENGTH_SHORT).show();
                                                                            DeviceCenterFragment.hideLoadingView();
                                                                            refresh();
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });

                                                    }
                                                }).create().show();
                                        Toast.makeText(context, "添加新设备成功", Toast.LENGTH_SHORT).show();
                                    } else {
                                        ThreadUtil.execute(new Runnable() {

                                            @Override
                                            public void run() {
                                                final ClimateScene scene = HomeWeatherSceneHelper
                                                        .createHomeWeatherScene(new ClimateScene(), dev);
                                                ApiResult ret = null;
                                                // Same bounded retry as the replace path: up to
                                                // three attempts, stopping on a non-retryable
                                                // result.
                                                for (int i = 0; i < 3; i++) {
                                                    ret = BaseServiceBiz.setScene(UserManager.getUserInfo(), scene);
                                                    if (!ret.isRetryable()) {
                                                        break;
                                                    }
                                                }
                                                if (!ret.isSuccess()) {
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // The failure text names the room from dev_locate.
                                                            Toast.makeText(DeviceCenterAdapter.this.context, "房间" + dev.dev_locate + "生成家庭天气失败",
                                                                    Toast.LENGTH_SHORT).show();
                                                            DeviceCenterFragment.hideLoadingView();
                                                            refresh();
                                                        }
                                                    });
                                                }else{
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(context, "添加新设备成功",
                                                                    Toast.LENGTH_SHORT).show();
                                                            DeviceCenterFragment.hideLoadingView();
                                                            refresh();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
								} else if(dev.product_code == 0x0202 && dev.dev_type == 18){
									// A type 18 device with product code 0x0202 also gets a
									// BloodPressureMonitorPopWin built for it before success is
									// shown.
									new BloodPressureMonitorPopWin(context, dev);
									Toast.makeText(context, "添加新设备成功", Toast.LENGTH_SHORT).show();
									DeviceCenterFragment.hideLoadingView();
									refresh();
								} else {
									Toast.makeText(context, "添加新设备成功", Toast.LENGTH_SHORT).show();
									DeviceCenterFragment.hideLoadingView();
									refresh();
								}
								break;
							// The stored request is deleted, which itself rebuilds the list, and
							// refresh runs once more after the loading view is hidden.
							case 1058:
								Toast.makeText(context, "添加新设备失败", Toast.LENGTH_SHORT).show();
								removeDevice(msg);
								DeviceCenterFragment.hideLoadingView();
								refresh();
								break;
							default:
								break;
							}
						}
					});
				}
			}).show();
		} else {
			WiseDeviceManager.refreshMainActivity();
			Toast.makeText(context, "用户不在线或主机不在线！", Toast.LENGTH_SHORT).show();
		}
	}

	// Runs on a new background-priority thread and repeats the server confirmation while the
	// result is retryable. Failure sends 1058 with an ErrorCodes text, success sends 1057 with the
	// result data as a JSONObject; an exception is only logged, and the handler then gets no
	// message.
	private void confirmDumbDev(final String chipId, final String location, final String devName, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				try {
					ThreadUtil.setBackgroundThreadPriority();
					ApiResult result;
					do {
						result = DumbDeviceApi.confirmNewDumbDevice(UserManager.getUserInfo(), chipId, location, devName);
					} while(result.isRetryable());
					if (!result.isSuccess()) {
						// obtainMessage binds the message to the passed handler, so it is
						// delivered on that handler's main looper.
						Message message = handler.obtainMessage();
						message.what = 1058;
						message.obj = ErrorCodes.errorMessage(result.code, "接入新设备失败");
						handler.sendMessage(message);
						LogManager.error("DeviceCenterAdapter", "confirm_dumb_dev() 确认新设备失败ret=" + result.code);
						return;
					} else {
						JSONObject data = (JSONObject) result.data;
						LogManager.debug("DeviceCenterAdapter", "添加新设备成功，返回：" + data);
						Message message = handler.obtainMessage();
						message.what = 1057;
						message.obj = data;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogManager.errorWithException("DeviceCenterAdapter",e);
				}
			}
		}.start();
	}

	// Deletes the stored share message by the request's chip id, then rebuilds the list so its
	// confirmation row disappears.
	private void removeDevice(final ShareMsg msg) {
		DBManager.delShareMsgByChipId(msg.chip_id);
		refresh();
	}

	// Login and hub state are checked separately with different toasts; only the hub check also
	// asks the main activity to refresh.
	private void addWiseDevice(final Context context, final ShareMsg msg) {
		if (!UserManager.isLoggedIn()) {
			Toast.makeText(context, "用户已经离线", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!WiseDeviceManager.isCenterOnline()) {
			WiseDeviceManager.refreshMainActivity();
			Toast.makeText(context, "主机已经离线", Toast.LENGTH_SHORT).show();
			return;
		}
		new DevLocationPopup(context, "", new DevLocationPopup.LocationSelectListener() {

			@Override
			public void onLocationSelected(final String location) {
				DeviceCenterFragment.showLoadingView();
				// Any message from confirmWiseDevice hides the loading view and rebuilds the
				// list. 1059 goes on to the Wi-Fi prompt. 1060 drops the stored request.
				confirmWiseDevice(msg.chip_id, location, msg.dev_name, new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(final Message message) {
						String text = "";
						// The reply text comes from message.obj only when it is a String; an empty
						// text falls back to a fixed success or failure message.
						if(message.obj != null && message.obj instanceof String) {
							text = (String) message.obj;
						}
						switch (message.what) {
						case 1059:
							if (TextUtils.isEmpty(text)) {
								text = "新设备加入成功";
							}
							Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
							// promptWifiSelect does not wait for the user, so the loading view is
							// hidden and the list rebuilt right after it returns.
							promptWifiSelect(context, msg);
							break;
						case 1060:
							if (TextUtils.isEmpty(text)) {
								text = "新设备加入失败";
							}
							Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
							removeDevice(msg);
							break;
						default:
							break;
						}
						DeviceCenterFragment.hideLoadingView();
						refresh();
					}
				});

			}
		}).show();
	}

	// Only type 27 requests go on: json_data is Base64-decoded into JSON with ssid and net_mode,
	// and only the wifi and wifi_lan modes lead to a prompt. With no scan results, or none with a
	// non-empty SSID, a manual password popup opens; otherwise a list of the named networks lets
	// the user pick one. A missing key or bad JSON is logged and no prompt appears.
	private void promptWifiSelect(final Context context, final ShareMsg msg) {
		if (msg.dev_type == 27) { // 音响，要求输入wifi信息
			try {
				JSONObject netInfo = new JSONObject(Base64Util.decodeBase64(msg.json_data));
				// The SSID from the request is only logged; the network used comes from the user's
				// choice.
				String ssid = netInfo.getString("ssid");
				String net_mode = netInfo.getString("net_mode");
				LogManager.debug("DeviceCenterAdapter", "onWiseDevAdded ssid=" + ssid + ", net_mode=" + net_mode);
				if (net_mode.equals("wifi") || net_mode.equals("wifi_lan")) {
					WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
					List<ScanResult> scanResults = wifiManager.getScanResults();
					if(scanResults == null || scanResults.isEmpty()){
						new WifiPasswordPopup(context, msg.dev_addr, false, null, null, wifiCallback).show();						
					} else {
						List<ScanResult> list = new ArrayList<ScanResult>();
						for(ScanResult sr : scanResults){
							if(!TextUtils.isEmpty(sr.SSID)){
								list.add(sr);
							}
						}
						if(list.isEmpty()) {
							new WifiPasswordPopup(context, msg.dev_addr, false, null, null, wifiCallback).show();
						} else {
						    wifiDialog = new WifiListPopup(context, new WifiSelectListener() {
								
								@Override
								public void onWifiSelected(final ScanResult selectedWifi) {
									// WPA-protected networks ask for a password, others go
									// straight to wifiCallback with a null password.
									if (NetworkUtils.isWpaEncrypted(selectedWifi)) {
										new WifiPasswordPopup(context, msg.dev_addr, false, selectedWifi.SSID, null, wifiCallback).show();
									} else {
										wifiCallback.onPasswordEntered(msg.dev_addr, selectedWifi.SSID, null);
									}
								}
							});
							wifiDialog.show();
						}
					}
				}
			} catch (JSONException e) {
				LogManager.errorWithException("DeviceCenterAdapter",e);
			}
		}
	}

	/*
	 * 确认新的智能硬件设备
	 */
	private void confirmWiseDevice(final String chipId, final String location, final String devName, final Handler handler) {
	    // Same repeat-while-retryable confirmation as confirmDumbDev but on the ThreadUtil pool;
	    // failure sends 1060 with an ErrorCodes text, success sends 1059 with a fixed text, and
	    // the returned data is only logged.
	    ThreadUtil.execute(new Runnable() {
            
            @Override
            public void run() {
                try {
                    ApiResult result;
                    do {
                        result = WiseDeviceApi.confirmNewWiseDevice(UserManager.getUserInfo(), chipId, location, devName);
                    } while(result.isRetryable());
                    if (!result.isSuccess()) {
                        Message message = handler.obtainMessage();
                        message.what = 1060;
                        message.obj = ErrorCodes.errorMessage(result.code, "添加新设备失败");
                        handler.sendMessage(message);
                        LogManager.error("DeviceCenterAdapter", "confirmWiseDevice() 确认新设备失败ret=" + result.code);
                    } else {
                        JSONObject data = (JSONObject) result.data;
                        LogManager.debug("DeviceCenterAdapter", "添加新设备成功，返回：" + data);
                        Message message = handler.obtainMessage();
                        message.what = 1059;
                        message.obj = "添加新设备成功";
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    LogManager.errorWithException("DeviceCenterAdapter", e);
                }
            }
        });
		
	}

	// Builds a DumbDevice from the request's type, the server's dev_id, dev_name and dev_addr, and
	// the chosen location; product_code is optional. A missing required key, or a dev_id that is
	// not a number, makes it return null.
	private DumbDevice buildDevice(ShareMsg msg, JSONObject data, String location) {
		DumbDevice device = null;
		try {
			device = new DumbDevice();
			device.dev_type = msg.dev_type;
			device.dev_id = data.getInt("dev_id");
			device.dev_name = data.getString("dev_name");
			device.addr_str = data.getString("dev_addr");
			device.dev_locate = location;
			if(data.has("product_code")){
			    device.product_code = data.getInt("product_code");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LogManager.error("DeviceCenterAdapter", "getDevFromInfo() 生成设备消息异常=" + AppRuntime.stackTraceToString(e));
			device = null;
		}
		return device;
	}

	// Sends the chosen SSID and password to the device at addr on a new background thread, then
	// hides the loading view and toasts the outcome on the main thread; the password is null for
	// open networks.
	private PasswordListener wifiCallback = new PasswordListener() {

		@Override
		public void onPasswordEntered(final String addr, final String ssid, final String password) {
			DeviceCenterFragment.showLoadingView();
			new Thread() {
				public void run() {
					ThreadUtil.setBackgroundThreadPriority();
					ApiResult ret = DeviceCenter.setWifiSSIDPassword(addr, ssid, password);
					if (!ret.isSuccess()) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								DeviceCenterFragment.hideLoadingView();
								Toast.makeText(context, "Wi-Fi配置失败，请检查输入并确保该Wi-Fi可被搜索到", Toast.LENGTH_LONG).show();
							}
						});
					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								DeviceCenterFragment.hideLoadingView();
								Toast.makeText(context, "网络配置成功", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}.start();
		}
	};

    // Level 1 needs the user and then the hub online, then falls through to level 0, which needs a
    // valid bound home. Each failed check toasts and returns false; a level other than 0 or 1
    // passes with no checks.
    private boolean canOperate(int match) {
        switch(match){
        case 1:
            if(!UserManager.isOnline()) {
                Toast.makeText(context, "用户离线，不可执行操作", Toast.LENGTH_SHORT).show();
                return false;
            }
            if(!WiseDeviceManager.isCenterOnline()) {
                // Only a hub-offline failure also asks the main activity to refresh.
                WiseDeviceManager.refreshMainActivity();
                Toast.makeText(context, "主机离线，不可执行操作", Toast.LENGTH_SHORT).show();
                return false;
            }
            // falls through to the bound-home check
        case 0:
            if(!UserManager.hasValidHome()) {
            	Toast.makeText(context, "无绑定主机", Toast.LENGTH_SHORT).show();
                return false;
            }
            break;
        }
        return true;
    }

	// One row of the list. buildItems gives each item one role: header with title, request with
	// its ShareMsg, or device holding either a DumbDevice or a DeviceInfo; isGroupEnd marks the
	// last row of a section.
	private class ListItem {
		// 设备数据
		boolean isHeader;
		String title;
		boolean isGroupEnd;
		/**
		 * A non-null device selects the plain-device binder; otherwise state is read and must be
		 * set.
		 */
		DumbDevice device;
		DeviceInfo state;
		boolean isRequest;
		ShareMsg request;
	}
	
	private class TitleViewHolder extends ViewHolder{
		TextView titleText;

		public TitleViewHolder(View view) {
			super(view);
		}
	}
	
	// Has no bound views; the placeholder's content comes from its layout alone.
	private class EmptyViewHolder extends ViewHolder{
		
		public EmptyViewHolder(View view) {
			super(view);
		}
	}
	
	// One holder shape serves every device kind, with all optional control areas present in the
	// layout and shown per bind.
	private class DeviceViewHolder extends ViewHolder{
		RelativeLayout root;
		ImageView typeIcon;
		ImageView errorIcon;
		TextView centerText;
		TextView statusText;
		TextView nameText;
		LinearLayout batteryLayout;
		TextView locationText;
		ImageView batteryIcon;
		TextView batteryText;
		RelativeLayout tvPowerLayout;
		ImageView tvPowerIcon;
		LinearLayout speakerLayout;
		ScrollingTextView songNameText;
		RelativeLayout speakerPlayLayout;	// 音箱播放暂停
		ImageView speakerPlayIcon;
		RelativeLayout acPowerLayout;		// 空调开关
		ImageView acCenterIcon;
		ImageView acOffIcon;
		ImageView acOnIcon;
		View acOffView;
		View acOnView;
		RelativeLayout switchLayout;		// 设备开关
		SwitchButton powerSwitch;
		View doorLockArea;					// 门锁
		ImageView doorLockIcon;				// 门锁按钮，可点击开锁
		TextView doorLockTimer;
		View addUltraArea;
		View separator;
		public DeviceViewHolder(View view) {
			super(view);
		}
	}
	
	// separator and line are alternatives chosen by the next row's type in bindConfirmView.
	private class ConfirmViewHolder extends ViewHolder{
		TextView timeText;
		TextView contentText;
		Button okButton;
		Button cancelButton;
		View separator;
		View line;
		public ConfirmViewHolder(View view) {
			super(view);
		}
	}
	
	// Result handler for plain-device commands, applied on the main thread. Success marks the
	// device available, resets switch_status to the value recorded at creation and then calls
	// switchStatus; an offline error on an available device marks its remote-control device
	// unavailable. Any failure toasts its message, and every result hides the loading view.
	private class SwitchCallback implements CommandCallback {
		private ApiResult result;
		private Context context;
		private int previousStatus;
		private DumbDevice device;

		public SwitchCallback(Context context, DumbDevice device) {
			this.context = context;
			// Recorded at tap time because rebinds before the reply recompute switch_status on the
			// same object.
			this.previousStatus = device.switch_status;
			this.device = device;
		}

		@Override
		public void onResult(ApiResult result) {
			// Stored on the instance so applyResult can read it once the posted runnable runs on
			// the main thread.
			this.result = result;
			handler.post(new Runnable() {

				@Override
				public void run() {
					applyResult();
				}
			});
		}

		public void applyResult() {
			if (result.isSuccess()) {
				LogManager.debug("DeviceCenterAdapter", "电器控制成功");
				device.b_available = true;
				device.switch_status = previousStatus;
				device.switchStatus();
				notifyDataSetChanged();
			} else {
				if(ErrorCodes.isOffline(result.code) && device.b_available) {
					DumbDevice rcDevice = DeviceManager.getRemoteControlByAddr(device.addr_str);
					if(rcDevice != null) {
						rcDevice.b_available = false;
					}
					notifyDataSetChanged();
				}
				LogManager.debug("DeviceCenterAdapter", "电器控制失败：" + result.message);
				Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
			}
			DeviceCenterFragment.hideLoadingView();
		}
	};

	// Same pattern for smart-device TV commands: success sets isPowerOn to the opposite of the
	// value recorded at creation, and an offline error on an available device marks the device
	// itself unavailable.
	private class PowerCallback implements CommandCallback {
		private ApiResult result;
		private Context context;
		private boolean previousPower;
		private DeviceInfo device;

		public PowerCallback(Context context, DeviceInfo device) {
			this.context = context;
			this.previousPower = device.isPowerOn;
			this.device = device;
		}

		@Override
		public void onResult(ApiResult result) {
			this.result = result;
			handler.post(new Runnable() {

				@Override
				public void run() {
					applyResult();
				}
			});
		}

		public void applyResult() {
			if (result.isSuccess()) {
				LogManager.debug("DeviceCenterAdapter", "电器控制成功");
				device.b_available = true;
				// Flips from the recorded value rather than the current one, so a rebind before
				// the reply does not change the outcome.
				device.isPowerOn = previousPower ? false : true;
				notifyDataSetChanged();
			} else {
				if(ErrorCodes.isOffline(result.code) && device.b_available) {
					device.b_available = false;
					notifyDataSetChanged();
				}
				LogManager.debug("DeviceCenterAdapter", "电器控制失败：" + result.message);
				ToastUtil2.show(result.message);
			}
			DeviceCenterFragment.hideLoadingView();
		}
	};
}
