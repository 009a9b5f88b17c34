/*
 * Shows an infrared device's settings (name, location, control type, brand and model) and lets the
 * user rename it or pick a new brand and model. The server update runs on a worker thread.
 * onCreate finds the device and calls loadRemoteCodes, which may load a brand table before
 * initView fills the views and wires the click handlers. Both the rename dialog and the
 * brand-model dialog end in modifyDevModel. The handler carries its results back to the main
 * thread, along with the progress-bar show and hide runnables. The shared deviceInfo object is
 * read by every step and rewritten in place after a successful update.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.database.CacheDatabase;
import com.brametra.mobile.device.BrandInfoBiz;
import com.brametra.mobile.device.BrandInfoMgr;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.device.UltraDevCtlMgr;
import com.brametra.mobile.model.BrandInfo;
import com.brametra.mobile.model.HomeVerInfo;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.view.BrandModelDialog;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.ui.InputDialog;
import org.app.base.log.LogManager;

import org.json.JSONObject;

/**
 * 红外设备设置界面
 */
public class InfraredDevDetailActivity extends Activity {
	private static String TAG = InfraredDevDetailActivity.class
			.getSimpleName();
	/**
	 * The device being shown. It is set once in onCreate, and modifyDevModel overwrites its name,
	 * factory and model fields from its worker thread after the server accepts a change.
	 */
	private DumbDevice deviceInfo;


	private TextView devNameText;
	private TextView ctlTypeText;
	private TextView factoryText;
	private TextView modelText;

	private Context context;

	private View progressView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sets the content layout along with the title bar, so every findViewById below depends on
		// this call coming first.
		TitleBar.addTitleBarWithLayout(this, "设备信息", R.layout.activity_infrared_dev_detail);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		context = this;
		progressView = findViewById(com.baidu.duer.sdk.R.id.progress);
		
		Intent intent = getIntent();
		// An early return here leaves the layout unfilled and no click handlers attached.
		if (intent == null) {
			LogManager.error(TAG, "onCreate() intent is null !");
			return;
		}

		// A missing extra gives -1, which is looked up as the id "-1"; if the cache has no device
		// for the id, the serialized "dev" extra is used instead.
		int intDeviceId = intent.getIntExtra("dev_id", -1);
		String devId =String.valueOf(intDeviceId);
		
		deviceInfo = DumpDevMgr.getDeviceById(devId);
		if (deviceInfo == null) {
			deviceInfo = (DumbDevice) intent.getSerializableExtra("dev");
		}
		
		// With neither source available, the screen stays as the bare layout.
		if (deviceInfo == null) {
			LogManager.error(TAG, "onCreate() m_device_info is null !");
			return;
		}

		loadRemoteCodes();
		LogManager.debug(TAG, "onCreate() end ");		

	}
	
	/**
	 * Also run again from the handler for message codes 3025 and 3026, which rebuilds the views
	 * and re-attaches their listeners.
	 */
	private void loadRemoteCodes() {
		BrandInfoBiz.OnLoadListener listener = new BrandInfoBiz.OnLoadListener() {
			@Override
			public void onLoaded() {
				hideProgressBar();
				
				initView();
			}
		};
		
		// TV, air-conditioner and fan devices load a brand table first, and the views are filled
		// when it finishes. Every other type fills them at once, so the brand-name lookup in
		// initView runs after loading.
		if(deviceInfo.ctl_type.equals("电视")){
			showProgressBar();
			BrandInfoBiz.loadTvBrandInfo(listener);
		}else if(deviceInfo.ctl_type.equals("空调")){
			showProgressBar();
			BrandInfoBiz.loadAcBrandInfo(listener);
		}else if(deviceInfo.ctl_type.equals("风扇")){
			showProgressBar();
			BrandInfoBiz.loadFanBrandInfo(listener);
		}else{
			initView();
		}
	}
	
	/**
	 * ctl_factory holds the brand key that modifyDevModel stores (the English brand name), so it
	 * is mapped back to a Chinese display name here. ctl_model is preferred over ctl_rc_model for
	 * the model text.
	 */
	public void initView() {
		LogManager.debug(TAG, "initView() m_device_info = " + deviceInfo);
		
		ctlTypeText = (TextView) this.findViewById(R.id.txt_ctl_type_chosen);
		ctlTypeText.setText(deviceInfo.ctl_type);
		
		findViewById(R.id.rl_dev_name).setOnClickListener(new View.OnClickListener() {//改名
			
			@Override
			public void onClick(View v) {
				showRenameDialog();
			}
		});
		
		devNameText = (TextView) this.findViewById(R.id.tv_dev_name);
		devNameText.setText(deviceInfo.dev_name);
		
		TextView devLocateText = (TextView) this.findViewById(R.id.tv_dev_locate);
		devLocateText.setText(deviceInfo.dev_locate);
		
		factoryText = (TextView) this.findViewById(R.id.txt_ctl_factory);
		// When ctl_factory is empty, the factory text keeps whatever the layout gives it, and
		// showRenameDialog later resends that text as the brand.
		if(!TextUtils.isEmpty(deviceInfo.ctl_factory)){
			String brandCnName = BrandInfoBiz.getBrandCnName(deviceInfo.ctl_factory,deviceInfo.ctl_type);
			// This third brand map is consulted for every type, but its entry replaces the name
			// only for fan devices.
			BrandInfo fanBrand = BrandInfoMgr.getInstance().getBrandMapThird().get(deviceInfo.ctl_factory);
			if (deviceInfo.ctl_type.equals("风扇") && fanBrand != null) {
				brandCnName = fanBrand.brand_cn_name;
			}
			factoryText.setText(brandCnName);
		}
		
		modelText = (TextView) this.findViewById(R.id.txt_ctl_model);
		if (!TextUtils.isEmpty(deviceInfo.ctl_model)) {
			modelText.setText(deviceInfo.ctl_model);
		} else if (!TextUtils.isEmpty(deviceInfo.ctl_rc_model)) {
			modelText.setText(deviceInfo.ctl_rc_model);
		}
		LogManager.debug(TAG,"initView() 型号ctl_model=" + deviceInfo.ctl_model+ ", ctl_rc_model=" + deviceInfo.ctl_rc_model);

		// The whole factory/model row opens the brand-model picker, which is gated by control type
		// in modelClickListener.
		findViewById(R.id.layout_ctl_factory_model).setOnClickListener(modelClickListener);
		
	}

	private void showRenameDialog() {
		// Prefills the current name and caps input at 20 characters. The validator compares the
		// trimmed text, so "  Lamp " against a stored "Lamp" sends nothing.
		InputDialog renameDialog = new InputDialog(this, "修改设备名称", deviceInfo.dev_name,
				new InputDialog.InputValidator() {
				@Override
				public boolean validate(String newDevName) {
					String devName = newDevName.trim();
					if (TextUtils.isEmpty(devName)) {
						Toast.makeText(context, "设备名不能为空", Toast.LENGTH_SHORT).show();
						return false;
					}								
					// The request is sent only when the trimmed name differs. The factory and
					// model currently on screen are resent with it, so a placeholder there makes
					// modifyDevModel refuse the change. The dialog closes either way.
					if (!deviceInfo.dev_name.equals(devName)) {
						
						String factory = factoryText.getText().toString();
						String model = modelText.getText().toString();
						
						modifyDevModel(devName, factory, model);
					}
					return true;
				}
		});
		renameDialog.setMaxLength(20);
		renameDialog.show();
	}

	

	/**
	 * Created during field initialization on the main thread, so handleMessage and every posted
	 * runnable run on the UI thread. The worker thread in modifyDevModel and the brand-model
	 * dialog report through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			LogManager.debug(TAG, "handleMessage() begin");
			
			// msg.obj is read as a String before the switch for every message code.
			String obj = (String)msg.obj;
			switch (msg.what) {
			// Code 4 carries a ready-made error text from modifyDevModel.
			case 4:
				Toast.makeText(context, obj, Toast.LENGTH_SHORT).show();
				hideProgressBar();
				break;
			case 1003:{// 品牌型号选择结果
				Bundle bundle = msg.getData();
				if(bundle == null){
					LogManager.error(TAG, "handleMessage() bundle is null ");
					Toast.makeText(context, "返回数据错误 ！", Toast.LENGTH_SHORT).show();
					// Returning here also skips the hideProgressBar call at the end.
					return;
				}
				String brandCnName = bundle.getString("dev_brand_cn_name");
				String model = bundle.getString("dev_model");
				// The name currently shown is sent along, so a brand-model change keeps the device
				// name.
				modifyDevModel(devNameText.getText().toString(), brandCnName, model);
				
				LogManager.info(TAG, "handleMessage() 从品牌型号选择框选中后返回的品牌="+brandCnName+", 型号="+model);
				break;
			}
			case 3025:
			case 3026:
				loadRemoteCodes();
				break;
			case 3027:
			case 3028:
				Toast.makeText(context, "" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			
			// Runs for every code that reaches the end of the switch; for code 4 the bar is hidden
			// twice, and the second post finds it already GONE.
			hideProgressBar();
		}
	};

	/**
	 * Picker type code chosen by modelClickListener just before showModelPicker reads it: 2 for
	 * TV, 1 for set-top box, 6 for air conditioner. It is reset to 0 on each click.
	 */
	private int ctlTypeCode = 0;
	private View.OnClickListener modelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ctlTypeCode = 0;
			
			if (deviceInfo.ctl_type.equals("电视")) {
				ctlTypeCode = 2;
				
			} else if (deviceInfo.ctl_type.equals("机顶盒")) {
				ctlTypeCode = 1;
				
			} else if (deviceInfo.ctl_type.equals("空调")) {
				ctlTypeCode = 6;
				
			} else {
				LogManager.error(TAG, "不支持这个类型  : " + deviceInfo.dev_type);
				return;
			}
			showModelPicker();
		}
	};

	private void showModelPicker() {
		// The handler is passed so the chosen brand and model can come back as message code 1003.
		new BrandModelDialog(context,ctlTypeCode, handler,deviceInfo.dev_id,deviceInfo.addr_str);
	}

	

	/**
	 * 发送修改设备的请求
	 */
	private void modifyDevModel(final String devName, final String brand,final String model) {
		LogManager.debug(TAG, "modifyDevModel() 发送 设备修改 信息   ");
		showProgressBar();
		// The network call runs on a new thread; showProgressBar only posts to the handler, so
		// calling it from here is allowed.
		new Thread() {
			@Override
			public void run() {
				ThreadUtil.setBackgroundThreadPriority();
				try {
					String brandEnName = "";
					String ctl_model = "";
					String ctl_rc_model = "";
					
					// TV, air-conditioner and fan brands are resolved. Any other type leaves
					// brandInfo null, and the request is refused with the reselect message.
					BrandInfo brandInfo = null;
					if(deviceInfo.ctl_type.equals("电视")){
						brandInfo = BrandInfoBiz.getTvBrandByCnName(brand);
					}else if(deviceInfo.ctl_type.equals("空调")){
						brandInfo = BrandInfoBiz.getAcBrandByCnName(brand);
					}else if(deviceInfo.ctl_type.equals("风扇")){
						brandInfo = BrandInfoBiz.getFanBrandByCnName(brand);
					}
					
					// A placeholder such as "选择厂商" as the brand, or an empty model, stops the
					// request before any network call.
					if(brandInfo == null || TextUtils.isEmpty(brand) || "选择厂商".equals(brand) 
							|| TextUtils.isEmpty(model) || "选择型号".equals(model)){
						Message msg = handler.obtainMessage();
						msg.what = 4;
						msg.obj = "家电型号异常，请重新选择！";
						handler.sendMessage(msg);
						return;
					}
					
					if(brandInfo != null){
						brandEnName = brandInfo.brand;
						// 1: 控制型号, 2: 遥控器型号
						int modelType = BrandInfoBiz.getModelType(brandInfo, model);
						if(modelType == 1){
							ctl_model = model;
							ctl_rc_model = "";
						}else if(modelType == 2){
							ctl_rc_model = model;
							ctl_model = "";
						}
					}
					
					// Location and control type are resent unchanged; only the name, brand key and
					// model fields change.
					ApiResult result = DumbDeviceApi.modInfraredDumbDevice(
							UserManager.getUserInfo(), deviceInfo.dev_id, devName, 
							deviceInfo.dev_locate, deviceInfo.ctl_type, brandEnName, ctl_model, ctl_rc_model);

					if (result.isSuccess()) {
						JSONObject data = (JSONObject) result.data;
						
						HomeVerInfo homeVerInfo = new HomeVerInfo();
						// A missing key makes getInt or getString throw, which lands in the catch
						// below with the generic failure text, even though the server already
						// applied the change.
						homeVerInfo.devVer = data.getInt("dev_ver");
						homeVerInfo.memberVer = data.getInt("member_ver");
						homeVerInfo.friendVer = data.getInt("friend_ver");
						homeVerInfo.dumpDevVer = data.getInt("dump_dev_ver");
						homeVerInfo.homeId = data.getString("home_id");
						// The version record is stored under the logged-in user's home_id, not the
						// home_id in the response.
						CacheDatabase.saveHomeVer(UserManager.getUserInfo().home_id, homeVerInfo);
						
						// 保存设备信息
						UltraDevCtlMgr.UltraDevLastInfo info = new UltraDevCtlMgr.UltraDevLastInfo();
						info.locate = deviceInfo.dev_locate;
						info.ctlType = deviceInfo.ctl_type;
						// Unlike deviceInfo below, the last-used record keeps the Chinese brand
						// name as given by the caller.
						info.devFactory = brand;
						info.devModel = model;
						info.devName = devName;
						UltraDevCtlMgr.saveUltraDevLastInfo(info);
							
						deviceInfo.dev_name = devName;
						deviceInfo.ctl_factory = brandEnName;
						deviceInfo.ctl_model = ctl_model;
						deviceInfo.ctl_rc_model = ctl_rc_model;
						
						// The device manager's own copy is updated and a refresh broadcast sent
						// only when it holds this device id.
						final DumbDevice dumpDev = DeviceManager.getDeviceById(deviceInfo.dev_id);
						if (dumpDev != null) {
							dumpDev.dev_name = devName;
							dumpDev.ctl_factory = brandEnName;
							dumpDev.ctl_model = ctl_model;
							dumpDev.ctl_rc_model = ctl_rc_model;
							DeviceManager.broadcastDeviceRefresh();
						}

						// Shows the control model, or the remote-control model when it is empty,
						// the same way initView does. With ctl_model "" and ctl_rc_model "A1",
						// this shows "A1".
						final String finalModel = TextUtils.isEmpty(ctl_model) ? ctl_rc_model : ctl_model;
						handler.post(new Runnable() {
							@Override
							public void run() {
								devNameText.setText(devName);
								// The factory text shows the Chinese name passed in, matching what
								// initView derives from the stored key.
								factoryText.setText(brand);
								modelText.setText(finalModel);
								
								hideProgressBar();
							}
						});
						
					} else {
						// The failure is recorded in the version error history before the server's
						// error text is shown through message code 4.
						CacheDatabase.addVerErrorHistory(UserManager.getUserInfo().home_id, "dump_dev", 1,"modify rec error");

						Message msg = handler.obtainMessage();
						msg.what = 4;
						msg.obj =ErrorCodes.getErrorMsg(result.code, null);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					LogManager.errorWithException(TAG, e);
					Message msg = handler.obtainMessage();
					msg.what = 4;
					msg.obj = "修改失败，请重试！";
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	
	/**
	 * Posting through the handler lets callers on any thread, including the worker thread, change
	 * the view safely on the main thread.
	 */
	private void showProgressBar(){
		handler.post(new Runnable(){
			@Override
			public void run(){
				LogManager.debug(TAG, "SHOW PROGRESS BAR");
				ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
			}
		});
	}
	/**
	 * Posted the same way as showProgressBar, so a show and a hide take effect in the order they
	 * were posted.
	 */
	private void hideProgressBar(){
		handler.post(new Runnable(){
			@Override
			public void run(){
				LogManager.debug(TAG, "HIDE PROGRESS BAR");
				ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
			}
		});
	}


}
