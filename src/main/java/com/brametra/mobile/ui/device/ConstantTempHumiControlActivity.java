/*
 * Shows a control screen for one device that arrives as the Serializable "dev" extra, and lists
 * the TV and air-conditioner devices linked to it. The header shows the device's status icon,
 * name, location and battery, with a button that sends a beep command and a menu to rename or
 * delete the device. Linked devices share the device's addr_str; the list holds them plus a
 * trailing add row that opens a type chooser. Server results reach the screen on other threads and
 * are applied through a main-looper handler. A "com.brametra.data.refresh" broadcast rebuilds the
 * linked list, and the field `device` is the state that every method reads and writes.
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
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DeviceCenter;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.ChoiceDialog;
import com.brametra.mobile.ui.newmain.customview.TipPopup;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.ResultCallback;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.StyledDialog;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;
import com.brametra.mobile.service.ServiceActions;

public class ConstantTempHumiControlActivity extends Activity {

	private Context context;
	/**
	 * The device taken from the intent; every method reads it, and rename results and availability
	 * changes are written back into it.
	 */
	private DumbDevice device;
	private View progressView;
	private TextView titleText;
	private ImageView devTypeIcon;
	private ImageView errorIcon;
	private TextView invalidStatusText;
	private TextView devNameText;
	private TextView locationText;
	private LinearLayout batteryLayout;
	private ImageView batteryLevelIcon;
	private TextView batteryLevelText;
	/**
	 * Overwritten by controlCallback with the latest beep result.
	 */
	private ApiResult lastResult = new ApiResult();
	/**
	 * Bound to the main looper, so runnables posted from callbacks on other threads can touch
	 * views.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private DeviceControlUtil deviceController;
	private RelativeLayout tipLayout;
	private ImageView tipIcon;
    private DeviceListAdapter deviceAdapter;
    private ListView deviceListView;
    private RefreshReceiver refreshReceiver;

    @Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		TitleBar.prepareWindow(this);
		setContentView(R.layout.activity_const_temp_humi_control);
		context = this;
		Intent intent = getIntent();
		if (intent != null) {
			// Everything below runs only when the "dev" extra holds a device; without one the
			// layout is shown but nothing is bound.
			device = (DumbDevice) intent.getSerializableExtra("dev");
			if (device != null) {
				findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
				titleText = (TextView) findViewById(R.id.tv_title);
				titleText.setText(device.dev_name);
				findViewById(com.brametra.sdk.R.id.rl_menu).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showMoreMenu();
					}
				});
				progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
				ViewUtil.disableTouch(progressView);
				initTipView();
				initViews();

                deviceListView = (ListView) findViewById(R.id.lv_dev_list);
                deviceAdapter = new DeviceListAdapter();
                new Intent(context, ConstantTempHumiControlActivity.class);
                deviceListView.setAdapter(deviceAdapter);

                refreshReceiver = new RefreshReceiver();
                // Any "com.brametra.data.refresh" broadcast rebuilds the linked list on the main
                // thread.
                registerReceiver(refreshReceiver, new IntentFilter("com.brametra.data.refresh"), ServiceActions.BROADCAST_PERMISSION, null);

                // Fills the linked list once at start, before any refresh broadcast arrives.
                refreshDeviceList();
			}
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(refreshReceiver);
    }

    /**
     * Keeps devices at the same addr_str as this one, skips this device by dev_id, and keeps only
     * ctl_type "电视" (TV) or "空调" (air conditioner). It then resizes the list view to fit every
     * row.
     */
    private void refreshDeviceList() {
        List<DumbDevice> list = new ArrayList<>();
        List<DumbDevice> allList = DeviceManager.getDumpDeviceList();
        for (DumbDevice dev : allList) {
            if (dev.addr_str.equals(device.addr_str)) {
                if (dev.dev_id != device.dev_id &&
                        (dev.ctl_type.equals("电视") || dev.ctl_type.equals("空调"))) {
                    list.add(dev);
                }
            }
        }
        // setDevices calls notifyDataSetChanged, so the rows rebind to the new list.
        deviceAdapter.setDevices(list);

        // Converts 50dp to pixels for the current screen; at density 3 this is 150 px.
        int height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());

        // one row per device plus the "add" row
        ViewGroup.LayoutParams params = deviceListView.getLayoutParams();
        // Example: two linked devices at density 2 give 100 px × 3 = 300 px. The view is tall
        // enough for every row, including the add row.
        params.height = height * (list.size() + 1);
        deviceListView.setLayoutParams(params);
    }

    /**
     * Makes the tip area visible; pressing it swaps the tip_normal and tip_pressed drawables and
     * opens a TipPopup anchored on tipIcon with the tip string.
     */
    private void initTipView() {
		tipLayout = (RelativeLayout) findViewById(R.id.rl_tip);
		tipIcon = (ImageView) findViewById(R.id.iv_tip);
		ViewUtil.setVisibilityIfChanged(tipLayout, View.VISIBLE);
		final String tip = getString(R.string.tip_constant_temp_hum);
		ViewUtil.bindPressState(tipLayout, tipIcon, R.drawable.tip_normal, R.drawable.tip_pressed, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TipPopup popup = new TipPopup(ConstantTempHumiControlActivity.this, tipIcon, tip);
				popup.show();
			}
		});
	}

	/**
	 * Binds the header views and the beep button, then renders them. It needs `device` to be set
	 * already.
	 */
	private void initViews() {
		devTypeIcon = (ImageView) findViewById(R.id.iv_dev_type);
		errorIcon = (ImageView) findViewById(R.id.iv_dev_error);
		invalidStatusText = (TextView) findViewById(R.id.tv_dev_invalid_status);
		devNameText = (TextView) findViewById(R.id.tv_dev_name);
		locationText = (TextView) findViewById(R.id.tv_location);
		batteryLayout = (LinearLayout) findViewById(R.id.ll_dev_battery);
		batteryLevelIcon = (ImageView) findViewById(R.id.iv_dev_battery_level);
		batteryLevelText = (TextView) findViewById(R.id.tv_battery_level);

		findViewById(R.id.btn_device_beep).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBeep();
			}
		});

		refreshDeviceState();
	}

	/**
	 * Works out a status code: 0 when the user or the center is offline, 2 when the device is
	 * shown as abnormal, otherwise the switch status. For a supported device that is available
	 * with switch_status 1, status is 1; if it is unavailable, status becomes 2.
	 */
	private void refreshDeviceState() {
		// Default status, kept for an available, unsupported device.
		int status = 1;
		int switchStatus = device.switch_status;

		// Devices with virtual names are treated as switched on (1), but unavailability can still
		// turn this into 2 below.
		if (DeviceManager.isVirtualDeviceName(device.dev_type, device.ctl_type)) {
			switchStatus = 1;
		}

		if (DeviceCenter.isSupportedDevice(device)) {
			if (!device.b_available) {
				switchStatus = 2;
			}
			// Reads the raw device.switch_status. An available device whose raw status is 2 stays
			// at status 1, so it is not shown as abnormal.
			if (!device.b_available || device.switch_status != 2) {
				status = switchStatus;
			}
		} else {
			if (!device.b_available) {
				status = 2;
			}
		}
		// Checked last so that being offline overrides every status worked out above.
		if (!UserManager.isOnline() || !WiseDeviceManager.isCenterOnline()) {
			status = 0;
		}

		// The status picks which variant of the type icon is loaded.
		int deviceIcon = DeviceManager.getDeviceIcon(device.dev_type, device.ctl_type, status);
		ImageLoader.loadImageResource(devTypeIcon, deviceIcon);

		// 设备是否异常
		if (status == 2) {
			// Status 2 shows the error icon together with the text "异常" (abnormal).
			ViewUtil.setVisibilityIfChanged(errorIcon, View.VISIBLE);
			ImageLoader.loadImageResource(errorIcon, R.drawable.icon_dev_error);
			ViewUtil.setVisibilityIfChanged(invalidStatusText, View.VISIBLE);
			invalidStatusText.setText("异常");
		} else {
			ViewUtil.setVisibilityIfChanged(errorIcon, View.GONE);
			ViewUtil.setVisibilityIfChanged(invalidStatusText, View.GONE);
		}

		// An empty or null name falls back to "未知设备" (unknown device).
		if (!TextUtils.isEmpty(device.dev_name))
			devNameText.setText(device.dev_name);
		else
			devNameText.setText("未知设备");
		locationText.setText(device.dev_locate);

		// 更新电量信息
		if (device.vol_info != null && !DeviceManager.isVirtualType(device.dev_type, device.ctl_type)) {
			// Battery details need vol_info, a non-virtual type, a non-health type and a known
			// device type. When vol_info is missing or the type is virtual, the layout's
			// visibility is left as it was.
			if (DeviceManager.isHealthType(device.dev_type)) {
				batteryLayout.setVisibility(View.GONE);
			} else {
				if (DeviceTypes.isKnownDeviceType(device.dev_type)) {
					batteryLayout.setVisibility(View.VISIBLE);
					int resid = R.drawable.new_battery_icon5;
					// Each step covers 20 points: 75 gives icon4 (>60), 20 gives icon1 (>0 but not
					// >20), and 0 or less gives icon0.
					if (device.vol_info.percent > 80) {
						resid = R.drawable.new_battery_icon5;
					} else if (device.vol_info.percent > 60) {
						resid = R.drawable.new_battery_icon4;
					} else if (device.vol_info.percent > 40) {
						resid = R.drawable.new_battery_icon3;
					} else if (device.vol_info.percent > 20) {
						resid = R.drawable.new_battery_icon2;
					} else if (device.vol_info.percent > 0) {
						resid = R.drawable.new_battery_icon1;
					} else {
						resid = R.drawable.new_battery_icon0;
					}
					batteryLevelIcon.setImageResource(resid);
					// Shows the raw percent even when it is outside 0–100.
					batteryLevelText.setText(device.vol_info.percent + "%");
				}
			}
		}

	}

	/**
	 * This callback's thread is not fixed, so all UI work is posted to the main-looper handler.
	 * Apart from hiding the progress, nothing happens unless DeviceManager still has a device
	 * with this dev_id.
	 */
	private DeviceControlUtil.CommandCallback controlCallback = new DeviceControlUtil.CommandCallback() {
		@Override
		public void onResult(ApiResult result) {
			// Written on the callback's thread, not the main thread.
			lastResult = result;

            // Re-reads the cached device by dev_id. Both the cached copy and this screen's copy
            // are updated so that the lists and this screen agree.
            final DumbDevice newDev = DeviceManager.getDeviceById(device.dev_id);

			if (newDev != null) {
				if (lastResult.isSuccess()) {
					LogManager.debug(TAG, "电器控制成功");
                    newDev.b_available = true;
					device.b_available = true;
                } else {
					// 检查设备是否失联，把失联标记放到本地缓存
					if (ErrorCodes.isDeviceOffline(lastResult.code)) {
						newDev.b_available = false;
                        device.b_available = false;
					}
					final String message = result.message;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// This shows the message captured when the runnable was posted.
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						}
					});
				}

				// 发广播让列表刷新
				Intent intent = new Intent("com.brametra.data.refresh");
				// Uses the same action that RefreshReceiver is registered for, with a data_type
				// extra for other listeners.
				intent.putExtra("data_type", "data_refresh_device_all");
				AppRuntime.getInstance().context.sendBroadcast(intent);

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Re-renders the header after availability may have changed.
						refreshDeviceState();
					}
				});
			}
			// Runs whether or not the device is still cached, so the progress view is cleared in
			// both cases.
			hideProgress();
		}
	};

	/**
	 * Shows progress, then sends a "conf"/"beep" command carrying the device's address, its id as
	 * a string and its product code. The result arrives in controlCallback, which hides the
	 * progress view.
	 */
	private void sendBeep() {
		showProgress();
		try {
			// A new controller is built on each press; the field keeps only the latest one.
			deviceController = new DeviceControlUtil(controlCallback);
			deviceController.sendCommand("conf", "beep", null, device.addr_str, "" + device.dev_id, device.product_code);
		} catch (Exception ex) {
			LogManager.errorWithException(TAG, ex);
		}
	}

	private void showMoreMenu() {
		int themeColor = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
		// Two items: "修改名称" (rename) in the theme color and "删除设备" (delete device) in translucent
		// red. Their indexes 0 and 1 map to the switch below.
		ActionSheet actionSheet = new ActionSheet(this,
				new String[]{"修改名称", "删除设备"},
				new int[]{themeColor, Color.parseColor("#88ff0000")},
				themeColor,
				new ActionSheet.OnItemClickListener() {
					@Override
					public void onItemClick(int index) {
						switch (index) {
							case 0:
								showRenameDialog();
								break;
							case 1:
								showDeleteDialog(context, device);
								break;
						}
					}
				});
		actionSheet.show();
	}

	/**
	 * The validator trims the input. An empty result shows "设备名不能为空" (name cannot be empty) and
	 * returns false. A name equal to the current one returns true without any server call. Input
	 * is capped at 20 characters.
	 */
	private void showRenameDialog() {
		InputDialog dialog = new InputDialog(this, "修改设备名称",
				device.dev_name, new InputDialog.InputValidator() {
			@Override
			public boolean validate(String content) {
				content = content.trim();
				boolean success = true;
				if (TextUtils.isEmpty(content)) {
					Toast.makeText(context, "设备名不能为空", Toast.LENGTH_SHORT).show();
					success = false;
				} else {
					if (!device.dev_name.equals(content)) {
						// Passes the current location, so only the name changes.
						renameDevice(content, device.dev_locate);
					}
				}
				return success;
			}
		});
		dialog.setMaxLength(20);
		dialog.show();
	}

	/**
	 * The server call runs on a worker thread. On success the new name goes to this screen's
	 * device, the views and the DumpDevMgr entry, then a refresh broadcast is sent. Progress
	 * is hidden on both outcomes.
	 */
	private void renameDevice(final String name, final String locate) {
		showProgress();
		ThreadUtil.execute(new Runnable() {
			@Override
			public void run() {
				// A blocking server call, which is why it runs inside ThreadUtil.execute rather
				// than on the main thread.
				final ApiResult result = DumbDeviceApi.modDumbDevice(UserManager.getUserInfo(),
						device.dev_id, name, locate);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result.isSuccess()) {
							device.dev_name = name;
							device.dev_locate = locate;
							titleText.setText(name);
							devNameText.setText(name);

							// DumpDevMgr is looked up by the id as a string. Updating its copy
							// lets onResume, here or on other screens, pick up the new name.
							DumbDevice dev = DumpDevMgr.getDeviceById(String.valueOf(device.dev_id));
							if (dev != null) {
								dev.dev_name = name;
								dev.dev_locate = locate;
							}

							DeviceManager.broadcastDeviceRefresh();
						} else {
							// Shows "修改失败" (change failed) with the result code and message.
							ToastUtil2.show("修改失败(" + result.code + ")" + result.message);
						}
						hideProgress();
					}
				});
			}
		});
	}

	/**
	 * The parameters shadow the fields of the same name. The message warns that the linked TV and
	 * air-conditioner devices are deleted too.
	 */
	private void showDeleteDialog(final Context context, final DumbDevice device) {
		String msg = "是否确定删除设备[" + device.dev_name + "]?";
		msg += "\n该设备关联的电视、空调设备也将被删除。";
		new StyledDialog.Builder(context)
				.setTitle("提示")
				.setMessage(msg)
				.setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
					@Override
					public void onClick(StyledDialog dialog) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
					@Override
					public void onClick(StyledDialog dialog) {
						// onStart shows progress. On success the activity finishes; on failure it
						// hides progress and shows the code and message.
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
											finish();
										} else {
											hideProgress();
											ToastUtil2.show("删除设备失败(" + result.code + ")" + result.message);
										}
									}
								});
							}
						});
						// Dismisses the dialog right after the request starts, without waiting for
						// the result.
						dialog.dismiss();
					}
				}).create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Copies the name and location back from DumpDevMgr so edits saved elsewhere reach this
		// screen; only the title view is set here.
		DumbDevice dev = DumpDevMgr.getDeviceById(String.valueOf(device.dev_id));
		if (dev != null) {
			device.dev_name = dev.dev_name;
			device.dev_locate = dev.dev_locate;
			titleText.setText(device.dev_name);
		}
	}

	/**
	 * Posts to the main-looper handler so it can be called from any thread. Posts to the one queue
	 * run in order, so a show followed by a hide ends hidden.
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

	private static final String TAG = "ConstantTempHumiControlActivity";

    /**
     * Binds rows by position: rows 0..n-1 are linked devices and row n is the add row. getItem and
     * getItemId are not used for binding.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private List<DumbDevice> devices;

        public void setDevices(List<DumbDevice> devs) {
            this.devices = devs;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list still yields the add row, so the count is 1; three devices give a count
            // of 4.
            return devices == null ? 1 : (devices.size() + 1);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in the view's tag instead of calling
            // findViewById again.
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                view = View.inflate(context, R.layout.list_item_infrared_dev, null);
                holder = new ViewHolder();
                holder.contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);
                holder.typeIcon = (ImageView) view.findViewById(R.id.iv_dev_type);
                holder.nameText = (TextView) view.findViewById(R.id.tv_dev_name);
                view.setTag(holder);
            }

            // the last row is the "add" entry
            if (position == devices.size()) {
                // The click listener is reset on every bind because a recycled row can switch
                // between the add role and the device role.
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startAddDevice(context, device);
                    }
                });
                ImageLoader.loadImageResource(holder.typeIcon, R.drawable.icon_round_add);
                holder.nameText.setText("添加");
            } else {
                final DumbDevice dev = devices.get(position);
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "编辑" (edit, index 0) opens InfraredDevDetailActivity with the device and
                        // its id; "删除" (delete, index 1) asks for confirmation. The dialog cannot
                        // be cancelled.
                        new ChoiceDialog(context, new ChoiceDialog.ChoiceListener() {
                            @Override
                            public void onOptionSelected(int index) {
                                if (index == 0) {
                                    Intent intent = new Intent(context, InfraredDevDetailActivity.class);
                                    intent.putExtra("dev_id", dev.dev_id);
                                    intent.putExtra("dev", dev);
                                    startActivity(intent);
                                } else if (index == 1) {
                                    confirmDelete(dev);
                                }
                            }
                        }, "编辑", "删除").setCancelable(false).show();
                    }
                });

                // Linked devices are always drawn with status 1, whatever their availability.
                int deviceIcon = DeviceManager.getDeviceIcon(dev.dev_type, dev.ctl_type, 1);
                ImageLoader.loadImageResource(holder.typeIcon, deviceIcon);
                holder.nameText.setText(dev.dev_name);
            }

            return view;
        }
    }

    /**
     * Caches a row's three child views so that rebinding a recycled row skips the lookups.
     */
    static class ViewHolder {
        LinearLayout contentLayout;
        ImageView typeIcon;
        TextView nameText;
    }

    /**
     * Used for linked devices, so unlike the main device's dialog the message has no cascade
     * warning.
     */
    private void confirmDelete(final DumbDevice device) {
        String msg = "是否确定删除设备[" + device.dev_name + "]?";
        new StyledDialog.Builder(context)
                .setTitle("提示")
                .setMessage(msg)
                .setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog dialog) {
                        deleteDevice(device);
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * On success this rebuilds the linked list in place instead of closing the screen.
     * hideProgress is queued before the result runnable on the same handler, so the progress view
     * goes away first.
     */
    private void deleteDevice(DumbDevice device) {
        DeviceCenter.deleteDevice(device, new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(final ApiResult result) {
                hideProgress();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            refreshDeviceList();
                        } else {
                            Toast.makeText(context, "删除设备失败(" + result.code + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the intent's extras; every matching broadcast causes a full rebuild.
            refreshDeviceList();
        }
    }

    /**
     * Static so other screens can call it. The chosen type and the DumbDevice go to
     * InfraredDeviceAddActivity.launchForDevice.
     */
    public static void startAddDevice(final Context context, final DumbDevice device) {
        InfraredChooserPopup chooserPopup = new InfraredChooserPopup(context,
                new InfraredChooserPopup.InfraredChooseListener() {
                    @Override
                    public void onCommandSelected(int action) {
                        String type = typeNameFromCode(action);
                        // An empty type means the code was not mapped, so nothing is launched.
                        if (!TextUtils.isEmpty(type)) {
                            InfraredDeviceAddActivity.launchForDevice(context, type, device);
                        }
                    }
                });
        chooserPopup.show();
    }

    /**
     * Same flow as the DumbDevice overload, but for a DeviceInfo, and it launches through
     * launchForWiseDevice.
     */
    public static void startAddDevice(final Context context, final DeviceInfo device) {
        InfraredChooserPopup chooserPopup = new InfraredChooserPopup(context,
                new InfraredChooserPopup.InfraredChooseListener() {
                    @Override
                    public void onCommandSelected(int action) {
                        String type = typeNameFromCode(action);
                        if (!TextUtils.isEmpty(type)) {
                            InfraredDeviceAddActivity.launchForWiseDevice(context, type, device);
                        }
                    }
                });
        chooserPopup.show();
    }

    /**
     * Maps 10001 to "电视", 10003 to "空调" and 10004 to "风扇" (fan). Any other code, for example
     * 10002, returns the empty string, which callers treat as no choice.
     */
    private static String typeNameFromCode(int code) {
        String type = "";
        if (code == 10001) {
            type = "电视";
        } else if (code == 10003) {
            type = "空调";
        } else if (code == 10004) {
            type = "风扇";
        }
        return type;
    }

}
