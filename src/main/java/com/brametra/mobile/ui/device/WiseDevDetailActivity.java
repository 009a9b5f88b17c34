/*
 * Shows the detail screen for one smart-home device, where the user can rename it, change its
 * location, set up the network on devices of type 27 and unbind a hub. onCreate resolves the
 * device and initView wires each row to the dialog that edits it. Every server or device call runs
 * off the main thread. Its result is posted back through the main-looper handler, and showProgress
 * and hideProgress toggle a touch-blocking overlay around it. The device-type label also carries
 * hidden test gestures: triple-click shows account and device-list info, and long-press triggers a
 * device sync.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.duer.smartmate.out.BaiduUserInfo;
import com.baidu.duer.smartmate.out.DuerSDK;
import com.baidu.duer.smartmate.out.bean.DeviceBean;
import com.baidu.duer.smartmate.out.oauth.IResponseCallback;
import com.baidu.duer.smartmate.out.oauth.IResponseWithParamCallback;
import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DeviceCenter;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.model.HomeVerInfo;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.duer.DuerDeviceManager;
import com.brametra.mobile.ui.newmain.ReLoginActivity;
import com.brametra.mobile.view.DialogBuilder;
import com.brametra.mobile.view.WifiListPopup;
import com.brametra.mobile.view.WifiPasswordPopup;
import com.brametra.sdk.device.WiseDeviceApi;
import com.brametra.sdk.callback.StatusCallback;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.StyledDialog;
import com.brametra.database.CacheDatabase;
import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.app.core.net.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiseDevDetailActivity extends Activity {
	private static String TAG = "HomeWiseDeviceModifyActivity";
	private Context context;

	private RelativeLayout progressView;

	private TextView nameView;
	private RelativeLayout locateLayout;
	private TextView locateView;
	private DeviceInfo device;

	private LinearLayout netConfigLayout;
	private RelativeLayout netConfigRow;
	private TextView netTypeView;
	private TextView netDescView;
	private TextView devTypeView;

	/**
	 * Bound to the main looper, so runnables posted from worker threads and SDK callbacks may
	 * touch views.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private WifiListPopup wifiListDialog;

	/**
	 * Prefers the live entry held by WiseDeviceManager for the dev_id extra and falls back to the
	 * serialized "dev" extra. If neither yields a device, initView is skipped and no view field is
	 * assigned.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TitleBar.addTitleBarWithLayout(this, "设备信息", R.layout.activity_home_wise_device_mod);
		context = this;
		Intent intent = getIntent();
        if(intent != null){
            String dev_id = intent.getStringExtra("dev_id");
            device = WiseDeviceManager.getDeviceById(dev_id);
            if(device == null){
                device = (DeviceInfo) intent.getSerializableExtra("dev");
            }
            LogManager.debug(TAG, "retrieveDataFromIntent() m_device_info = " + device);
            if(device != null){
                initView();
            }
        }
	}
	
	/**
	 * Requires device to be non-null. It fills the rows from the device's fields and attaches
	 * click handlers. For type-27 devices it also starts the first Wi-Fi status query, so the
	 * progress overlay must be found before that call.
	 */
	public void initView() {
        LogManager.debug(TAG, "initView() m_device_info = " + device);
        progressView = (RelativeLayout) findViewById(com.baidu.duer.sdk.R.id.progress);
		ViewUtil.disableTouch(progressView);

		devTypeView = (TextView) findViewById(R.id.txt_dev_type);
		devTypeView.setText(DeviceManager.getDeviceName(device.dev_type));

		nameView = findViewById(R.id.tv_dev_name);
		nameView.setText(device.dev_name);

		findViewById(R.id.rl_dev_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRenameDialog();
			}
		});

		locateLayout = (RelativeLayout) findViewById(R.id.rl_dev_locate);
		locateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocateDialog();
			}
		});
		locateView = (TextView) findViewById(R.id.tv_dev_locate);
		locateView.setText(device.dev_locate);

		// Only hub devices get the unbind row; other devices never reach showUnbindConfirm.
		if (device.b_center_control) {
			//宿主机
			ViewUtil.setVisibilityIfChanged(findViewById(R.id.rl_dev_model), View.GONE);
			TextView mode = findViewById(R.id.txt_dev_model);
			if (!TextUtils.isEmpty(device.dev_model)) {
				mode.setText(device.dev_model);
			} else {
				mode.setText("未知");
			}

			ViewUtil.setVisibilityIfChanged(findViewById(R.id.rl_unbind_hub_dev), View.VISIBLE);
			findViewById(R.id.tv_unbind_hub_dev).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showUnbindConfirm();
				}
			});
		}

		netConfigLayout = (LinearLayout) findViewById(R.id.ll_net_config);
		netConfigRow = (RelativeLayout) findViewById(R.id.rl_net_config);
		// Only type 27 shows the network rows, so netTypeView and netDescView are assigned only
		// here and used only by the Wi-Fi paths.
		if (device.dev_type == 27) {
			ViewUtil.setVisibilityIfChanged(netConfigLayout, View.VISIBLE);

			netTypeView = findViewById(R.id.tv_net_type);
			netDescView = findViewById(R.id.tv_net_desc);
			netConfigRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showWifiList();
				}
			});
			queryWifiStatus();
		}

		setupDebugListeners();
	}

	/**
	 * Counts clicks on the type label across the screen's life with no time window. Any three
	 * clicks open the info dialog, and the count then resets to zero.
	 */
	private int clickCount = 0;
	private void setupDebugListeners() {
		//连续点击三次，用于测试，显示该设备的信息
		devTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickCount ++;
				if (clickCount >= 3) {
					clickCount = 0;
					final StringBuilder sb = new StringBuilder();

					sb.append("User Mobile ： ").append(UserManager.getUserInfo().mobile).append("\n");
					sb.append("Client ID ： ").append(DuerDeviceManager.getClientId()).append("\n");
					sb.append("Device List Info ： ").append("\n");
					// A one-element array gives the anonymous callbacks a mutable slot for the
					// dialog's TextView. It stays null until the dialog inflates its content,
					// hence the null check before updating.
					final TextView[] infoView = new TextView[1];

					new DialogBuilder(WiseDevDetailActivity.this).setContent(R.layout.v_linearlayout, new DialogBuilder.ViewCallback() {
						@Override
						public void onViewCreated(View view, Dialog dialog) {
							LinearLayout layout = view.findViewById(R.id.v_linearLayout);
							TextView tv = new TextView(view.getContext());
							tv.setBackgroundResource(R.color.white);
							tv.setText(sb.toString());
							tv.setTextIsSelectable(true);
							infoView[0] = tv;
							layout.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
						}
					}).create().show();

					// Chains two async SDK calls: first the current Baidu user, then the devices
					// for this app's client id. Each DeviceBean appends its id, ip, cuid and
					// client id to the same StringBuilder, and the dialog text is replaced on the
					// main thread. A failed user lookup is silently dropped, so the dialog keeps
					// only the first three lines.
					DuerSDK.asyncGetCurrentBaiduUserInfo(AppRuntime.getInstance().context, new IResponseWithParamCallback() {
						@Override
						public void onSuccess(Object response) {
							onUserInfo((BaiduUserInfo) response);
						}

						@Override
						public void onError(long errCode, String msg) {

						}
						public void onUserInfo(BaiduUserInfo info) {
							DuerSDK.getDeviceListByClientId(AppRuntime.getInstance().context, new String[]{DuerDeviceManager.getClientId()}, new IResponseWithParamCallback() {
								@Override
								public void onSuccess(Object response) {
									onDeviceListLoaded((List<DeviceBean>)response);
								}

								@Override
								public void onError(long errCode, String msg) {
									ToastUtil2.show("Get Device List Error： " + msg);
								}

								public void onDeviceListLoaded(List<DeviceBean> list) {
									for (DeviceBean bean : list) {
										sb.append("\nDevice: ").append("\n");
										sb.append("device id:\t").append(bean.getId()).append("\n");
										sb.append("ip:\t").append(bean.getIp()).append("\n");
										sb.append("cuid:\t").append(bean.getCuid()).append("\n");
										sb.append("client id:\t").append(bean.getClientId()).append("\n");
									}
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (infoView[0] != null) {
												infoView[0].setText(sb.toString());
											}
										}
									});
								}
							});
						}
					});

				}
			}
		});
		// Returning true consumes the long press. The sync request goes out on a pool thread
		// because the HTTP post blocks.
		devTypeView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				//长按，用于测试。 通知 Duer server 同步设备
				ToastUtil2.show("通知 Duer 同步设备");
				ThreadUtil.execute(new Runnable() {
					@Override
					public void run() {
						// If building the JSON throws, the exception is swallowed and the partly
						// filled request is still posted.
						final JSONObject req = new JSONObject();
						try {
							req.put("bot_id", "YOUR_BOT_ID");
							req.put("logid", "123");
							final JSONArray openid = new JSONArray();
							openid.put(UserManager.getUserInfo().mobile);
							req.put("open_uids", openid);
						} catch (Exception e) {
						}

						ApiResult apiResult = HttpUtils.postBizRet("https://xiaodu.baidu.com/saiya/smarthome/devicesync", req);

						if (apiResult.isSuccess()) {
							ToastUtil2.show("OK. " + apiResult.message);
						} else {
							ToastUtil2.show("Failed[" + apiResult.code + "]，" + apiResult.message);
						}
					}
				});
				return true;
			}
		});
	}

	/**
	 * Only the positive button starts the unbind. The negative button just dismisses the dialog.
	 */
	private void showUnbindConfirm() {
		new StyledDialog.Builder(context)
				.setTitle("提示")
				.setMessage("是否确定解绑主机[" + device.dev_name + "]?")
				.setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
					@Override
					public void onClick(StyledDialog dialog) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
					@Override
					public void onClick(StyledDialog dialog) {
						unbindDevice();
					}
				})
				.create()
				.show();
	}

	/**
	 * The Duer unauthorization and the hub unbind are started together. Neither waits for the
	 * other, and the Duer result is ignored.
	 */
	private void unbindDevice() {

		//1、解除与 Duer 的绑定
		DuerSDK.unoauth(AppRuntime.getInstance().context, DuerDeviceManager.getClientId(), new IResponseCallback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError(long errCode, String msg) {

			}
		});


		//2、解绑主机，成功后重新登录
		WiseDeviceManager.loginUser(device.chip_id_str, String.valueOf(device.product_code), new StatusCallback() {
			@Override
			public void onStart() {
				showProgress();
			}

			@Override
			public void onFailure( final int code,  final  String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						ToastUtil2.show("删除设备失败 code[" + code + "]，" + message);
					}
				});
			}

			@Override
			public void onFinish() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						ReLoginActivity.start(context, "解除绑定成功", "正在更新家庭信息，请稍后...", UserManager.getUserInfo().mobile, UserManager.getUserInfo().password);
						finish();
					}
				});

			}
		});

	}

	/**
	 * Falls back to the password popup with no preset SSID when the scan list is null or empty, or
	 * when every entry has an empty SSID. In that case the user types the network name by hand.
	 */
	private void showWifiList() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> scanResultList = wifiManager.getScanResults();
		if(scanResultList==null||scanResultList.isEmpty()){
			new WifiPasswordPopup(context, device.addr_str, false, null, null, wifiConfigCallback).show();
			return;
		}
		List<ScanResult> newList = new ArrayList<ScanResult>();
		for (ScanResult scanResult : scanResultList) {
			if(!TextUtils.isEmpty(scanResult.SSID))
				newList.add(scanResult);
		}
		if(newList.isEmpty()){
			new WifiPasswordPopup(context, device.addr_str, false, null, null, wifiConfigCallback).show();
			return;
		}
		// WPA-encrypted networks open the password popup with the SSID filled in. Other networks
		// go straight to wifiConfigCallback with a null password.
		wifiListDialog = new WifiListPopup(context, new WifiListPopup.WifiSelectListener() {
			@Override
			public void onWifiSelected(ScanResult result) {
				if (NetworkUtils.isWpaEncrypted(result)) {
					WifiPasswordPopup dlg = new WifiPasswordPopup(context, device.addr_str, false, result.SSID, null, wifiConfigCallback);
					dlg.show();
				} else {
					wifiConfigCallback.onPasswordEntered(device.addr_str, result.SSID, null);
				}
			}
		});
		wifiListDialog.show();
	}

	/**
	 * Runs on its own thread and shows the overlay first. Every branch of the posted UI update
	 * ends by hiding it.
	 */
	private void queryWifiStatus() {
		showProgress();
		new Thread() {
			public void run() {
				ThreadUtil.setBackgroundThreadPriority();
				ApiResult result;
				// Asks at most three times while the result is retryable; then the failure is
				// shown and the spinner hidden.
				int attempts = 0;
				do {
					result = DeviceCenter.queryWifiState(device.addr_str);
				} while (result.isRetryable() && ++attempts < 3);


				// A failure caused by the device being offline marks the manager's copy
				// unavailable. The refresh broadcast is sent only when that flag actually flips
				// from true to false, so repeated failures don't rebroadcast.
				if (!result.isSuccess()) {
					final int errorCode = result.code;
					handler.post(new Runnable() {
						public void run() {
							hideProgress();

							DeviceInfo de = WiseDeviceManager.getDeviceById(device.dev_id);
							if (de != null && ErrorCodes.isDeviceOffline(errorCode)) {
								if (de.b_available) {
									de.b_available = false;
									Intent intent = new Intent("com.brametra.data.refresh");
									intent.putExtra("data_type", "data_refresh_wise_dev_status");
									context.sendBroadcast(intent);
								}
							}
							netTypeView.setText("未知网络");
							Toast.makeText(context, "查询wifi状态失败(" + errorCode + ")", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					LogManager.debug(TAG, "查询wifi状态：" + result.data.toString());
					final JSONObject status = (JSONObject) result.data;
					handler.post(new Runnable() {
						public void run() {
							try {
								// A net_status of 0, or a missing one since optInt defaults to 0,
								// shows "not connected". A net_type other than "wifi" or "lan"
								// leaves the label unchanged. If "wifi" has no ssid, getString
								// throws, the exception is swallowed, and the type label is
								// already set while the SSID label is not.
								if (status.optInt("net_status") == 0) {
									netTypeView.setText("未连接");
								} else {
									String netType = status.optString("net_type");
									if (netType != null) {
										if (netType.equals("wifi")) {
											netTypeView.setText("无线网络");
											String ssid = status.getString("ssid");
											netDescView.setText(ssid);
										} else if (netType.equals("lan")) {
											netTypeView.setText("有线网络");
										}
									}
								}
							} catch (JSONException e) {
							}
							// Placed after the try block so the overlay is hidden even when
							// parsing fails.
							hideProgress();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Shared by the list and password popups. ip is always the device's address as passed by
	 * showWifiList. On success the labels are set from the entered SSID rather than re-queried
	 * from the device.
	 */
	private WifiPasswordPopup.PasswordListener wifiConfigCallback = new WifiPasswordPopup.PasswordListener(){
		public void onPasswordEntered(final String ip, final String ssid, final String password){
			showProgress();
			new Thread() {
				public void run() {
					ThreadUtil.setBackgroundThreadPriority();
					ApiResult result = DeviceCenter.setWifiSSIDPassword(ip, ssid, password);
					if (!result.isSuccess()) {
						handler.post(new Runnable() {
							public void run() {
								hideProgress();

								Toast.makeText(context, "Wi-Fi配置失败，请检查输入并确保该Wi-Fi可被搜索到", Toast.LENGTH_LONG).show();
							}
						});
					} else {
						handler.post(new Runnable() {
							public void run() {
								hideProgress();

								netTypeView.setText("无线网络");
								netDescView.setText(ssid);
								Toast.makeText(context, "网络配置成功", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}.start();
		}
	};

	/**
	 * Saves only when the chosen location differs from the current one, so picking the same place
	 * makes no request.
	 */
	private void showLocateDialog(){
		DevLocationPopup locationPopup = new DevLocationPopup(this, device.dev_locate, new DevLocationPopup.LocationSelectListener(){
			public void onLocationSelected(String location){
				if(!device.dev_locate.equals(location))
					saveDevice(device.dev_name, location);
			}
		});
		locationPopup.show();
	}

	/**
	 * The name is trimmed before checking. An empty result shows a toast and returns false, and an
	 * unchanged name returns true without a request. The input is capped at 20 characters.
	 */
	private void showRenameDialog(){
		InputDialog dialog = new InputDialog(this, "修改设备名称", device.dev_name, new InputDialog.InputValidator(){
			public boolean validate(String input){
				input = input.trim();
				if(TextUtils.isEmpty(input)){
					Toast.makeText(WiseDevDetailActivity.this, "设备名不能为空", Toast.LENGTH_SHORT).show();
					return false;
				}
				if(!device.dev_name.equals(input))
					saveDevice(input, device.dev_locate);
				return true;
			}
		});
		dialog.setMaxLength(20);
		dialog.show();
	}

	/**
	 * The change is sent to the server on a pool thread and applied on the main thread. The
	 * server's version numbers are stored in the cache under the user's home_id. A JSON error
	 * there is only logged, and the local name and location are still updated.
	 */
	private void saveDevice(final String dev_name, final String dev_locate) {
		showProgress();
		ThreadUtil.execute(new Runnable() {
			@Override
			public void run() {

				ApiResult apiResult = WiseDeviceApi.modifyWiseDevice(UserManager.getUserInfo(), device.dev_id, dev_name, dev_locate);

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (apiResult.isSuccess()) {
							try {
								JSONObject data = (JSONObject) apiResult.data;
								HomeVerInfo verInfo = new HomeVerInfo();
								verInfo.devVer = data.getInt("dev_ver");
								verInfo.memberVer = data.getInt("member_ver");
								verInfo.friendVer = data.getInt("friend_ver");
								verInfo.dumpDevVer = data.getInt("dump_dev_ver");
								verInfo.homeId = data.getString("home_id");
								CacheDatabase.saveHomeVer(UserManager.getUserInfo().home_id, verInfo);
							} catch (JSONException e) {
								LogManager.errorWithException(TAG, e);
							}
							device.dev_name = dev_name;
							device.dev_locate = dev_locate;
							nameView.setText(dev_name);
							locateView.setText(dev_locate);
							// The activity's copy may be the deserialized intent extra rather than
							// the manager's object. The manager's entry is therefore updated
							// separately before the refresh broadcast.
							DeviceInfo de = WiseDeviceManager.getDeviceById(device.dev_id);
							if (de != null) {
								de.dev_name = dev_name;
								de.dev_locate = dev_locate;
							}
							DeviceManager.broadcastDeviceRefresh();
						} else {
							// On failure, a version-error record is added for the home and nothing
							// local changes.
							CacheDatabase.addVerErrorHistory(UserManager.getUserInfo().home_id, "dump_dev", 1, "modify rec error");
							Toast.makeText(WiseDevDetailActivity.this, "修改失败(" + apiResult.code + ")", Toast.LENGTH_SHORT).show();
						}
						hideProgress();
					}
				});
			}
		});

	}

	/**
	 * Posts instead of setting visibility directly, so it can be called from any thread. Posts run
	 * in order, so a show followed by a hide from the same flow ends hidden.
	 */
	private void showProgress() {
		handler.post(new Runnable() {
			public void run() {
				ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
			}
		});
	}

	private void hideProgress() {
		handler.post(new Runnable() {
			public void run() {
				ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
			}
		});
	}

}
