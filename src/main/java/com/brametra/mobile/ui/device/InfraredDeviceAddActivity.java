/*
 * Shows a form for adding an infrared-controlled appliance to a device, then submits it to the
 * cloud through one of two device APIs. Launch extras pick the device, location and appliance
 * type, and brand data for that type loads before initViews fills the form. Brand and model
 * selections return as messages on the shared handler, which also hides the progress overlay after
 * every message it handles. Saving runs on a background thread, which reports back through the
 * same handler: message 5 on success closes the screen, and message 4 carries error text to a
 * toast. A successful save also stores the returned version numbers and the chosen brand and
 * model, and queryBrandModel reads that brand and model back as defaults on the next add for the
 * same location and type.
 */
package com.brametra.mobile.ui.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.database.CacheDatabase;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.device.BrandInfoBiz;
import com.brametra.mobile.device.BrandInfoBiz.OnLoadListener;
import com.brametra.mobile.device.UltraDevCtlMgr;
import com.brametra.mobile.device.UltraDevCtlMgr.UltraDevLastInfo;
import com.brametra.mobile.model.BrandInfo;
import com.brametra.mobile.model.HomeVerInfo;
import com.brametra.mobile.view.BrandModelDialog;
import com.brametra.mobile.view.BrandSelectDialog;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.device.WiseDeviceApi;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.InputDialog.InputValidator;

import org.app.base.log.LogManager;
import org.app.core.net.http.HttpClient;
import org.json.JSONObject;

/**
 * Registered as a click listener, but its own onClick only logs; each view that acts uses its own
 * anonymous listener.
 */
public class InfraredDeviceAddActivity extends Activity
		implements OnClickListener {
	private static String logTag = "HomeDumpDeviceInfraredAddActivity";
	
	public AppRuntime appRuntime;
	
	private Context context;
	/**
	 * Set from the "dev_id" extra, where -1 stands for missing; onCreate and saveDevice both check
	 * for -1.
	 */
	private int devId;
	private int ctlCode = 0;/** 电视 2，空调 6，风扇 7 **/
	private String ctlType;
	private String devName;
	private String devLocate;
	private String devAddr;
	/**
	 * Chooses WiseDeviceApi over DumbDeviceApi in saveDevice; only launchForWiseDevice sets it.
	 */
	private boolean isWiseDev = false;
	
	private TextView deviceNameView;
	private TextView ctlTypeView;
	private TextView locateView;
	private TextView factoryView;
	private TextView modelView;
	
	/**
	 * Shown during brand loading and during saving, and hidden by the handler after any message,
	 * including unknown codes.
	 */
	private RelativeLayout progressLayout;

	/**
	 * Runs on the looper of the thread that creates the activity, so background saves and the
	 * selection dialogs can touch views through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String dataStr = (String) msg.obj;
			switch (msg.what) {
			// Carries the brand and model as Bundle strings, as posted by queryBrandModel.
			case 1003:
				Bundle data = msg.getData();
				if(null == data) {
					Toast.makeText(context,"\u8fd4\u56de\u6570\u636e\u9519\u8bef \uff01",Toast.LENGTH_SHORT).show();
					return;
				}
				String brand = data.getString("dev_brand_cn_name");
				String model = data.getString("dev_model");
				
				// Only both empty counts as unselected; with one empty, the other is shown and the
				// empty one is cleared.
				if (TextUtils.isEmpty(brand) && TextUtils.isEmpty(model)) {
					factoryView.setText("\u672a\u9009\u62e9");
					modelView.setText(null);
				} else {
					factoryView.setText(brand);
					modelView.setText(model);
				}
				LogManager.debug(logTag, "handleMessage() \u4ece\u54c1\u724c\u578b\u53f7\u9009\u62e9\u6846\u9009\u4e2d\u540e\u8fd4\u56de\u7684\u54c1\u724c=" + brand 
						+ ", \u578b\u53f7=" + model);
				
				break;
			case 5:/** 云端添加成功 **/
				closeActivity();
				break;
			case 4:/** 云端添加失败****/
				Toast.makeText(context,dataStr, Toast.LENGTH_SHORT).show();
				break;
			// These codes rebuild the form through initViews, which also resets the name to the
			// type and re-reads the saved brand and model.
			case 3025:
			case 3026:
				initViews();
				break;
			case 3027:
			case 3028:
				Toast.makeText(context,""+msg.obj,Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			// Runs after every branch except the early return on missing data.
			progressLayout.setVisibility(View.GONE);
		}
	};
	/**
	 * Sets ctlCode to 2, 6 or 7 for the three known types before opening a dialog, because
	 * BrandModelDialog reads it at construction; the third type opens the plain brand list
	 * instead.
	 */
	private OnClickListener factoryModelClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if ("\u7535\u89c6".equals(ctlType)) {
				ctlCode = 2;
				showCodeSelector();
			} else if ("\u7a7a\u8c03".equals(ctlType)) {
				ctlCode = 6;
				showCodeSelector();
			} else if ("\u98ce\u6247".equals(ctlType)) {
				ctlCode = 7;
				showFanSelector();
			} else {
				LogManager.error(logTag, "\u4e0d\u652f\u6301\u6b64\u7c7b\u578b\u8bbe\u5907\u7c7b\u578b");
			}
		}
	};

	/**
	 * Passes the numeric id as is; onCreate requires dev_id and ctl_type and ignores the rest if
	 * either is missing.
	 */
	public static void launchForDevice(Context context, String ctlType, DumbDevice device) {
		Intent intent = new Intent(context, InfraredDeviceAddActivity.class);
		intent.putExtra("dev_id", device.dev_id);
		intent.putExtra("dev_name", device.dev_name);
		intent.putExtra("dev_locate", device.dev_locate);
		intent.putExtra("dev_addr", device.addr_str);
		intent.putExtra("ctl_type", ctlType);
		context.startActivity(intent);
	}
	
	/**
	 * No name extra is sent, and the flag makes saveDevice use WiseDeviceApi.
	 */
	public static void launchForWiseDevice(Context context, String ctlType, DeviceInfo device) {
		int devId = -1;
		// A non-numeric id stays -1, which onCreate then treats as missing; for example "12a"
		// fails to parse and gives -1.
		try {
			devId = Integer.parseInt(device.dev_id);
		} catch (Exception e) {}
		
		Intent intent = new Intent(context, InfraredDeviceAddActivity.class);
		intent.putExtra("dev_id", devId);
		intent.putExtra("dev_locate", device.dev_locate);
		intent.putExtra("dev_addr", device.addr_str);
		intent.putExtra("is_wise_dev", true);
		intent.putExtra("ctl_type", ctlType);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		TitleBar.addTitleBarWithLayout(this,"\u589e\u52a0\u5bb6\u7535", R.layout.activity_add_infrared_dev);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		this.context = this;
		this.appRuntime = AppRuntime.getInstance();
		
		TextView titleRight = (TextView) findViewById(com.brametra.sdk.R.id.tv_title_right);
		titleRight.setVisibility(View.VISIBLE);
		titleRight.setText("\u786e\u5b9a");
		titleRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops taps that come too soon after the previous one, so one screen does not
				// start several save threads.
				if (AppRuntime.ClickGuard.isRapidClick()) 
					return;
				if (!validateInput())
					return;
				// The overlay stays up until the save thread posts a result to the handler.
				progressLayout.setVisibility(View.VISIBLE);
				saveDevice();
			}
		});

		progressLayout = (RelativeLayout) findViewById(com.baidu.duer.sdk.R.id.progress);
		// Visible from the start; requestControlData and the handler hide it later.
		progressLayout.setVisibility(View.VISIBLE);
		
		Intent intent = getIntent();
		if (intent == null) {
			LogManager.error(logTag, "onCreate() intent is null !");
		} else {
			devId = intent.getIntExtra("dev_id", -1);
			ctlType = intent.getStringExtra("ctl_type");
			// With either key missing, the form is never filled, so deviceNameView stays null and
			// validateInput rejects every save.
			if (devId == -1 || TextUtils.isEmpty(ctlType)) {
				LogManager.error(logTag, "\u5173\u952e\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\uff1a" + " devId=" + devId + "\uff0c ctlType=" + ctlType);
			} else {
				devName = intent.getStringExtra("dev_name");
				devLocate = intent.getStringExtra("dev_locate");
				devAddr = intent.getStringExtra("dev_addr");
				isWiseDev = intent.getBooleanExtra("is_wise_dev", false);
				
				requestControlData();
			}
		}
	}

	/**
	 * The three known types load their brand list before the form is filled, because
	 * queryBrandModel and the later brand lookups use it; any other type fills the form right
	 * away.
	 */
	private void requestControlData() {
		OnLoadListener loadListener = new OnLoadListener() {
			@Override
			public void onLoaded() {
				// Hides the overlay, then builds the form, which posts message 1003.
				progressLayout.setVisibility(View.GONE);
				initViews();
			}
		};
		
		if ("\u7535\u89c6".equals(ctlType)) {
			progressLayout.setVisibility(View.VISIBLE);
			BrandInfoBiz.loadTvBrandInfo(loadListener);
		} else if ("\u7a7a\u8c03".equals(ctlType)) {
			progressLayout.setVisibility(View.VISIBLE);
			BrandInfoBiz.loadAcBrandInfo(loadListener);
		} else if ("\u98ce\u6247".equals(ctlType)) {
			progressLayout.setVisibility(View.VISIBLE);
			BrandInfoBiz.loadFanBrandInfo(loadListener);
		} else {
			initViews();
		}
	}
	
	public void initViews() {
		ctlTypeView = (TextView) findViewById(R.id.txt_ctl_type_chosen);
		ctlTypeView.setText(ctlType);
		
		View name_layout = findViewById(R.id.rl_dev_name);
		name_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRenameDialog();
			}
		});
		deviceNameView = (TextView) findViewById(R.id.tv_dev_name);
		// The type text doubles as the default device name until the user renames it.
		deviceNameView.setText(ctlType);
		// Posts message 1003 instead of setting text directly. When initViews runs on the main
		// thread, the handler runs after this method returns, so factoryView and modelView are
		// already assigned.
		queryBrandModel(ctlType);
		
		locateView = (TextView) findViewById(R.id.tv_dev_locate);
		locateView.setText(devLocate);
		
		View factoryModeLayout = findViewById(R.id.layout_ctl_factory_model);
		factoryModeLayout.setOnClickListener(factoryModelClickListener);
		factoryView = (TextView) findViewById(R.id.txt_ctl_factory);
		modelView = (TextView) findViewById(R.id.txt_ctl_model);
	}

	/**
	 * Accepts the edit only through the validator, which writes the trimmed text to the name view
	 * itself.
	 */
	private void showRenameDialog() {
		InputValidator nameValidator = new InputValidator() {
			@Override
			public boolean validate(String input) {
				boolean ret = true;

				// Trimming makes a name of only spaces count as empty, so the toast shows and the
				// dialog input is rejected.
				input = input.trim();
				if (TextUtils.isEmpty(input)) {
					Toast.makeText(InfraredDeviceAddActivity.this, "\u8bbe\u5907\u540d\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
					ret = false;
				} else {
					deviceNameView.setText(input);
				}
				return ret;
			}
		};

		InputDialog renameDialog = new InputDialog(this, "\u4fee\u6539\u8bbe\u5907\u540d", deviceNameView.getText(), nameValidator);
		// Caps the name at 20 characters as typed in the dialog.
		renameDialog.setMaxLength(20);
		renameDialog.show();
	}
	
	/**
	 *  查询该位置该类型设备已保存的品牌和型号，并交给 handler 显示
	 */
	private void queryBrandModel(String ctlType) {
		UltraDevLastInfo devInfo = UltraDevCtlMgr.getUltraDevLastInfo(devLocate, ctlType);
		Bundle data = new Bundle();
		// With no saved record, both values are empty strings, which the handler shows as
		// unselected.
		if (devInfo != null)
			data.putString("dev_brand_cn_name", devInfo.devFactory);
		else 
			data.putString("dev_brand_cn_name", "");
		
		if (devInfo != null)
			data.putString("dev_model", devInfo.devModel);
		else 
			data.putString("dev_model", "");
		
		Message msg = new Message();
		msg.setData(data);
		msg.what = 1003;
		handler.sendMessage(msg);
	}
	
	private void showCodeSelector() {
		// Gets the handler so that the dialog's result can come back as a message; devId and
		// devAddr go to the dialog as well.
		new BrandModelDialog(context, ctlCode, handler, devId, devAddr);
	}

	private void showFanSelector() {
		new BrandSelectDialog(this, handler).setContent(0, null).create().show();
	}

	@Override
	public void onClick(View v) {
		LogManager.info(logTag, "onClick() ");
		switch (v.getId()) {
			
		}
	}

	/**
	 * Checks name, then model, then location, and stops at the first empty one with its own toast;
	 * a null name view means the form was never built.
	 */
	private boolean validateInput() {
		boolean result = true;
		String tips = "";
		
		if (deviceNameView == null)
			return false;
		String devName = deviceNameView.getText().toString();
		if (TextUtils.isEmpty(devName)) {
			tips = "\u8bbe\u5907\u540d\u4e0d\u80fd\u4e3a\u7a7a ";
			result = false;
			Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
			return result;
		} 
		
		// An empty model view covers both no selection and the cleared state that message 1003
		// leaves.
		String devModel = modelView.getText().toString();
		if (TextUtils.isEmpty(devModel)) {
			tips = "\u8bbe\u5907\u578b\u53f7\u4e0d\u80fd\u4e3a\u7a7a ";
			result = false;
			Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
			return result;
		}
		
		String devLocate = locateView.getText().toString();
		if (TextUtils.isEmpty(devLocate)) {
			tips = "\u8bbe\u5907\u6240\u5728\u4f4d\u7f6e\u4e0d\u80fd\u4e3a\u7a7a ";
			result = false;
			Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
			return result;
		}

		return result;
	}
	
	/**
	 *  提交到云端，成功后保存版本信息和本次选择的品牌型号
	 */
	private void saveDevice() {
		// Network calls cannot run on the main thread; every result goes back through the handler.
		new Thread() {
			public void run() {
				ThreadUtil.setBackgroundThreadPriority();
				Message msg = handler.obtainMessage();
				// Read once at the start; the same home id keys both the version save and the
				// error history.
				String homeId = UserManager.getUserInfo().home_id;
				// Returns before any message is posted.
				if (devId == -1) {
					LogManager.error(logTag, "addDevice() \u6dfb\u52a0\u5173\u8054\u8bbe\u5907\uff0cmDevId=null");
					return;
				}

				try {
					String devName = deviceNameView.getText().toString();
					String devLocate = locateView.getText().toString();
					String devFactory = factoryView.getText().toString();
					String devModel = modelView.getText().toString();

					String devBrand = "";
					String remoteModel = "";
					String remoteModel2 = "";
					BrandInfo brandInfo = null;
					if ("\u7535\u89c6".equals(ctlType)) {
						brandInfo = BrandInfoBiz.getTvBrandByCnName(devFactory);
					} else if ("\u7a7a\u8c03".equals(ctlType)) {
						brandInfo = BrandInfoBiz.getAcBrandByCnName(devFactory);
					} else if ("\u98ce\u6247".equals(ctlType)) {
						brandInfo = BrandInfoBiz.getFanBrandByCnName(devFactory);
					}
					
					// A type without a brand, or a factory or model that is empty or still shows
					// its prompt text, stops here with message 4.
					if (brandInfo == null 
							|| TextUtils.isEmpty(devFactory) || "\u9009\u62e9\u5382\u5546".equals(devFactory) 
							|| TextUtils.isEmpty(devModel) || "\u9009\u62e9\u578b\u53f7".equals(devModel)) {
						msg.what = 4;
						msg.obj = "\u5bb6\u7535\u578b\u53f7\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\uff01";
						handler.sendMessage(msg);
						return;
					}
					
					if (brandInfo != null) {
						int modelType;
						devBrand = brandInfo.brand;
						// Type 1 fills remoteModel and type 2 fills remoteModel2; any other value
						// leaves both empty while devBrand is still sent.
						modelType = BrandInfoBiz.getModelType(brandInfo, devModel);
						if (modelType == 1) {
							remoteModel = devModel;
						} else if (modelType == 2) {
							remoteModel2 = devModel;
						}
					}

					ApiResult ret = null;
					if (isWiseDev)
						ret = WiseDeviceApi.addInfraredDumbDevice(UserManager.getUserInfo(),devId, devName,
								devLocate, ctlType, devBrand, remoteModel, remoteModel2);
					else
						ret = DumbDeviceApi.addInfraredDumbDevice(UserManager.getUserInfo(), devId, devName,
								devLocate, ctlType, devBrand, remoteModel, remoteModel2);
					if (ret.isSuccess()) {
						// A missing version key makes getInt throw. That skips the version save,
						// message 5 and the last-info save, and the exception is reported below
						// as message 4.
						JSONObject json =  (JSONObject) ret.data;
						HomeVerInfo ver = new HomeVerInfo();
						ver.devVer = json.getInt("dev_ver");
						ver.memberVer = json.getInt("member_ver");
						ver.friendVer = json.getInt("friend_ver");
						ver.dumpDevVer = json.getInt("dump_dev_ver");
						ver.homeId =  json.getString("home_id");
						CacheDatabase.saveHomeVer(homeId,ver);
	                     
	                     // Message 5 closes the activity, while this thread goes on to save the
	                     // last-used info below.
	                     msg.what = 5;
						msg.obj = "\u8bbe\u5907\u4fe1\u606f\u5df2\u7ecf\u4fdd\u5b58\u5230\u4e91\u7aef !  ";
						handler.sendMessage(msg);
						
						// Records location, type, brand, model and name, so a later add at the
						// same location and type starts with this brand and model.
						UltraDevLastInfo info = new UltraDevLastInfo();
						info.locate = locateView.getText().toString();
						info.ctlType = ctlType;
						info.devFactory = factoryView.getText().toString();
						info.devModel = devModel;
						info.devName = deviceNameView.getText().toString();
						UltraDevCtlMgr.saveUltraDevLastInfo(info);
					} else if(ret.code == HttpClient.CODE_CONNECT_FAILED) {
						msg.what = 4;
						msg.obj="\u4f60\u7684\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"+"("+ ret.code +")";
						handler.sendMessage(msg);
						return;
					} else {
						// Other server failures are recorded in the error history before message 4
						// shows the code and server message.
						CacheDatabase.addVerErrorHistory(homeId, "dump_dev", 1,"add rec error");
						msg.what = 4;
						msg.obj="\u4fdd\u5b58\u8fc7\u7a0b\u6709\u95ee\u9898"+"("+ ret.code +")"+ret.message;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogManager.error(logTag, "addDevice() \u6dfb\u52a0\u5173\u8054\u8bbe\u5907\u62a5\u9519="+ e.getMessage());
					// Any exception, including a JSON parse error or a null result, ends as
					// message 4 with a fixed text and no code.
					handler.obtainMessage(4, "\u4fdd\u5b58\u8fc7\u7a0b\u6709\u95ee\u9898").sendToTarget();
				}
			};
		}.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reached from message 5, so the screen closes only after the cloud save has succeeded.
	 */
	private void closeActivity(){
		finish();
	}
}
