/*
 * Drives a screen that remote-controls one infrared air conditioner and lets the user rename it or
 * change its brand and model. Button clicks change the local temperature, wind, mode and swing
 * fields, then send them as one comma-joined payload through DeviceControlUtil. The reply arrives
 * on a background callback and is forwarded to a main-looper Handler. On success the handler
 * copies the new state into the screen's device and into DeviceManager's copy; on failure it shows
 * a toast. Name and model edits run on a worker thread and report back through the same Handler,
 * either by posting a Runnable or by sending a failure message.
 */
package com.brametra.mobile.ui.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.device.BrandInfoBiz;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.UltraDevCtlMgr;
import com.brametra.mobile.model.BrandInfo;
import com.brametra.mobile.model.HomeVerInfo;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.view.BrandModelDialog;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.database.CacheDatabase;

import org.app.base.log.LogManager;
import org.json.JSONObject;

/**
 * Uses fields and helpers it does not declare: device, context, titleView, showProgress,
 * hideProgress and updateAvailable. They come from AbsDumbDevActivity, and device must already be
 * filled in before onContentChanged reads it.
 */
public class AirConditionerControlActivity extends AbsDumbDevActivity {
	private static final String TAG = "AirConditionerControlActivity";
	/**
	 * The what codes must stay distinct, because mHandler's switch is the only thing that tells a
	 * control reply, a modify failure, a toast request and a brand-picker result apart.
	 */
	private static final int MSG_DEV_REQ_OK 	=	1001;//设备控制请求成功
	private static final int MSG_MOD_DEV_FAILED =4;
	private static final int MSG_SHOW_TOAST		=	1002;//显示提示信息
	private static final int MSG_MOD_BRAND		=	1003;//选择品牌型号后返回
	
	/**
	 * Set by each click before its command is sent and read when the reply arrives. It is cleared
	 * only after a successful reply, so after a failure it still holds the last action.
	 */
	private String mPendingAction = "";
	private String mTipMessage = "";
	/**
	 * Holds the most recent control reply. The initial empty ApiResult only keeps the field
	 * non-null until the first reply replaces it.
	 */
	private ApiResult mLastResult;
	private com.brametra.mobile.device.DeviceControlUtil mDeviceCtrl;
	
	/**
	 * These defaults are overwritten from the device in onContentChanged. mSwingState is never
	 * loaded or changed here, so every payload sends 0 in the fourth position.
	 */
	private int mCurrTemp = 26;
	private int mWindLevel = 0;//风档
	private int mSwingState = 0;//扫风
	private int mAcMode = DumbDevice.AC_COLD;//空调模式（冷风，暖风，除湿，扫风）
	
	/**
	 * Both views are looked up in onContentChanged, so showTemperature and showWindIcon must not
	 * run before it.
	 */
	private TextView mTempText;
	private ImageView mWindIcon;
	
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mLastResult = new ApiResult();
		
		// mCtrlCallback and mHandler are field initializers, so they already exist when the
		// activity is constructed and are non-null here.
		mDeviceCtrl = new DeviceControlUtil(mCtrlCallback);
		
		// Starting from the device's saved state means the first command sent is based on what the
		// device last reported, not on the field defaults.
		mCurrTemp = device.ac_curr_temp;
		mWindLevel = device.ac_curr_wind_speed;
		mAcMode = device.ac_mode;
		
		/*********开关按钮*********/
		View button = findViewById(R.id.btn_air_open);
		button.setOnClickListener(mClickListener);
		button = findViewById(R.id.btn_air_close);
		button.setOnClickListener(mClickListener);
		mTempText = (TextView) findViewById(R.id.tv_temperature);
		mWindIcon = (ImageView) findViewById(R.id.iv_wind_speed);
        /*****温度、风速*****/
		button = findViewById(R.id.btn_temp_up);//调高温度
		button.setOnClickListener(mClickListener);
		button = findViewById(R.id.btn_temp_down);//调低温度
		button.setOnClickListener(mClickListener);
		button = findViewById(R.id.btn_wind_up);//加风速
		button.setOnClickListener(mClickListener);
		button = findViewById(R.id.btn_wind_down);//减风速
		button.setOnClickListener(mClickListener);
		/*****空调模式*****/
		button = findViewById(R.id.rdb_heat);//制热模式
		button.setOnClickListener(mClickListener);
		button = findViewById(R.id.rdb_cold);//制冷模式
		button.setOnClickListener(mClickListener);
		button = findViewById(R.id.rdb_humidity);//除湿模式
		button.setOnClickListener(mClickListener);
		button = findViewById(R.id.rdb_wind);//扫风模式
		button.setOnClickListener(mClickListener);
/******加载界面*************/
		showTemperature(mCurrTemp);
		showWindIcon(mWindLevel);
		
		// The progress shown here stays up until BrandInfoBiz reports that the air-conditioner
		// brand data has loaded.
		this.showProgress();

		BrandInfoBiz.loadAcBrandInfo(new BrandInfoBiz.OnLoadListener() {
			@Override
			public void onLoaded() {
				hideProgress();
			}
		});
	}
	
	@Override
	public int getLayoutResId() {
		return R.layout.activity_air_conditioner_control;
	}
	
	@Override
	public void refreshDevice() {
		super.refreshDevice();
		
		// Runs after the base refresh, so the title shows the device's current name.
		this.titleView.setText(device.dev_name);
		
	}
	//设备控制请求返回
	private DeviceControlUtil.CommandCallback mCtrlCallback = new DeviceControlUtil.CommandCallback() {

		@Override
		public void onResult(ApiResult result) {
			// onResult can be called off the main thread, so the result is passed as msg.obj to
			// the main-looper handler, which does all view and state work.
			mHandler.obtainMessage(MSG_DEV_REQ_OK, result).sendToTarget();
		}
	};
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DEV_REQ_OK:
				mLastResult = (ApiResult) msg.obj;
				String title;
				// The three named actions redraw the same temperature and wind icon. An empty or
				// unknown mPendingAction skips the redraw but still saves the state below.
				if (mLastResult.isSuccess()) {
					LogManager.debug(TAG, "电器控制成功");
					device.b_available=true;
					switch (mPendingAction) {
		                    case "open"://打开设备
		                    	showTemperature(mCurrTemp);
		        				showWindIcon(mWindLevel);
								break;
		                    case "close"://关闭设备
		        				showTemperature(mCurrTemp);
		        				showWindIcon(mWindLevel);
			    				break;
		                    case "adjust"://调整设备
		        				showTemperature(mCurrTemp);
		        				showWindIcon(mWindLevel);
			    				break;
		                    default:
				              break;
					}
					// 保存设备当前的模式、温度和风速（本界面和DeviceManager中的设备）
					device.ac_mode = mAcMode;
					device.ac_curr_temp = mCurrTemp;
					device.ac_curr_wind_speed = mWindLevel;
					DumbDevice dev = DeviceManager.getDeviceById(device.dev_id);
					if (dev != null) {
						dev.ac_mode = mAcMode;
						dev.ac_curr_temp = mCurrTemp;
						dev.ac_curr_wind_speed = mWindLevel;
					}
					mPendingAction = "";
				} else {
					LogManager.debug(TAG, "电器控制失败：" +mLastResult.message);
					// Only the temperature is rolled back to the saved value. The error toast
					// shows the server message followed by its code.
					mCurrTemp = device.ac_curr_temp;
					title = mLastResult.message + " 错误码:" + mLastResult.code;
					Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
				}
				// A local error marks the device unavailable; any other outcome, success or server
				// failure, marks it available. hideProgress closes the progress started by the
				// click.
				updateAvailable(!mLastResult.isLocalError());
				hideProgress();
				break;
			// Sent by modifyDevModel's worker thread for every failure. It closes the progress
			// that modifyDevModel opened.
			case MSG_MOD_DEV_FAILED://修改失败
				String info = (String) msg.obj;
				Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
				hideProgress();
				break;
			case MSG_SHOW_TOAST://显示提示信息
				String tip = (String) msg.obj;
				Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
				break;
			// mHandler is given to BrandModelDialog in showBrandPicker. This case reads the chosen
			// brand name and model from the message Bundle and renames the device with its current
			// name, so only the brand and model change.
			case MSG_MOD_BRAND://选择品牌型号后返回
				Bundle data = msg.getData();	
				String dev_brand_cn_name;
				String dev_model;
				if ( msg.getData() == null ) {
					LogManager.error(TAG, "handleMessage() bundle is null " );			
					Toast.makeText(context, "返回数据错误 ！", Toast.LENGTH_SHORT).show();
					return ;
				}
				dev_brand_cn_name = data.getString("dev_brand_cn_name");
				// If a key is missing, getString returns null. A null model is caught by the
				// TextUtils.isEmpty check in modifyDevModel.
				dev_model = data.getString("dev_model");
				modifyDevModel(device.dev_name,dev_brand_cn_name, dev_model);
				LogManager.info(TAG, "handleMessage() 从品牌型号选择框选中后返回的品牌=" + dev_brand_cn_name + ", 型号=" + dev_model );
				break;
			}
			
		}
		
	};
	//实现onClick()方法
	private View.OnClickListener mClickListener  = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Every command payload is built as mode,temperature,wind,swing. For example, with
			// mode AC_COLD, 26 degrees and wind 0, it is AC_COLD's value followed by ",26,0,0".
			// The int argument is 0 for power, 2 for temperature, 3 for wind and 1 for mode.
			LogManager.debug(TAG, "onClick() m_dump_dev : "+ device );
				switch (v.getId()) {
					case R.id.btn_air_open:
						LogManager.debug(TAG,"onClick() btn_air_open   ");
						// Power on and off send the same full state and differ only in the action
						// string. They are the only branches that show mTipMessage through
						// ToastUtil2.
						mPendingAction = "open";
						mTipMessage = "好的，打开空调！";
						LogManager.debug(TAG, "onClick() btn_air_open , m_curr_temp = " + mCurrTemp);
						mDeviceCtrl.sendCommandFull(
								"air_c",
								mPendingAction,
								mAcMode+","+mCurrTemp+","+mWindLevel+","+mSwingState,
								0,
								device.addr_str,
								device.dev_id+"",
								device.product_code);
						showProgress();
						ToastUtil2.showTip(mTipMessage);
						break;
					case R.id.btn_air_close:
						LogManager.debug(TAG,"onClick() btn_air_close   ");
						mPendingAction = "close";
						mTipMessage = "好的，关上空调！";						
						mDeviceCtrl.sendCommandFull(
								"air_c",
								mPendingAction,
								mAcMode+","+mCurrTemp+","+mWindLevel+","+mSwingState,
								0,
								device.addr_str,
								device.dev_id+"",
								device.product_code);
						showProgress();
						ToastUtil2.showTip(mTipMessage);
						break;
					case R.id.btn_temp_up:
						LogManager.debug(TAG,"onClick() btn_temp_up  ");
						mPendingAction = "adjust";						
						// The temperature is kept within 16..30 in steps of 1. mCurrTemp changes
						// before the command is sent; on failure it is restored from the device's
						// saved value, so the next command starts from what the screen shows.
						if (mCurrTemp < DumbDevice.AC_TEMP_MAX) {
							mCurrTemp++;
							LogManager.debug(TAG, "onClick() btn_temp_up , m_curr_temp = " + mCurrTemp);
							mDeviceCtrl.sendCommandFull(
									"air_c", 
									mPendingAction,
									mAcMode+","+mCurrTemp+","+mWindLevel+","+mSwingState, 
									2, 
									device.addr_str,
									device.dev_id+"",
									device.product_code);
							mTipMessage = "好的，调高 1℃  ";
							showProgress();
						} else {
							// At the limit nothing is sent and no progress is shown, so there is
							// no reply to close one.
							Toast.makeText(context,"温度不能再高了", Toast.LENGTH_SHORT).show();
						}
						break;
					case R.id.btn_temp_down:
						LogManager.debug(TAG,"onClick() btn_temp_down   ");
						mPendingAction = "adjust";
						if (mCurrTemp > DumbDevice.AC_TEMP_MIN) {
							mCurrTemp--;
							LogManager.debug(TAG, "onClick() btn_temp_up , m_curr_temp = " + mCurrTemp);
							mDeviceCtrl.sendCommandFull(
									"air_c",
									mPendingAction,
									mAcMode+","+mCurrTemp+","+mWindLevel+","+mSwingState,																		
									2, 
									device.addr_str,
									device.dev_id+"", 
									device.product_code);
							mTipMessage = "好的，调低 1℃ ";
							showProgress();
						} else {
							Toast.makeText(context,"温度不能再低了", Toast.LENGTH_SHORT).show();
						}
						break;
					case R.id.btn_wind_up://加风速
						// The level is raised first and then clamped. At AC_WIND_SPEED_MAX the
						// command is still sent with an unchanged level, and mTipMessage keeps its
						// previous text. For example, at max 3 a press computes 4, resets it to 3,
						// and sends 3 again.
						mWindLevel++;
						if (mWindLevel > DumbDevice.AC_WIND_SPEED_MAX) {
							mWindLevel = DumbDevice.AC_WIND_SPEED_MAX;
						} else{
							mTipMessage ="好的，风速加1档 ";
						}
						mPendingAction = "adjust";
						mDeviceCtrl.sendCommandFull(
								"air_c", 
								mPendingAction, 
								mAcMode+","+mCurrTemp+","+mWindLevel+","+mSwingState,																
								3, 
								device.addr_str,
								device.dev_id+"",
								device.product_code);
						showProgress();
						break;
					case R.id.btn_wind_down://减风速
						// This is the mirror of wind up: below AC_WIND_SPEED_MIN the level is
						// clamped back, and the command with the same level is still sent.
						mWindLevel--;						
						if (mWindLevel < DumbDevice.AC_WIND_SPEED_MIN) {
							mWindLevel = DumbDevice.AC_WIND_SPEED_MIN;
						} else {
							mTipMessage = "好的，风速减1档 ";				
						}
						
						mPendingAction = "adjust";
						mDeviceCtrl.sendCommandFull(
								"air_c", 
								mPendingAction, 
								mAcMode+","+mCurrTemp+","+mWindLevel+","+mSwingState,									
								3, 
								device.addr_str, 
								device.dev_id+"", 
								device.product_code);
						showProgress();
						break;
					case  R.id.rdb_heat://制热模式
						LogManager.debug(TAG, "进入制热模式，m_curr_temp = " + mCurrTemp);
						mTipMessage = "好的，调整到制热模式 ";
						// Each mode button sets mAcMode before sending. The new mode therefore
						// becomes the first field of this payload and of every later payload, and
						// it is saved to the device only when the reply succeeds.
						mAcMode = DumbDevice.AC_HOT;
						mPendingAction = "adjust";
						mDeviceCtrl.sendCommandFull(
								"air_c", 
								mPendingAction, 
								mAcMode+","+mCurrTemp+","+mWindLevel+","+mSwingState, 
								1, 
								device.addr_str, 
								device.dev_id+"",
								device.product_code);
						showProgress();
						break;
					case  R.id.rdb_cold://制冷模式
						LogManager.debug(TAG, "进入 制冷模式，m_curr_temp = " + mCurrTemp);
						mAcMode = DumbDevice.AC_COLD;				
						mTipMessage = "好的，调整到制冷模式 ";
						mPendingAction = "adjust";
						mDeviceCtrl.sendCommandFull(
								"air_c",
								mPendingAction,
								mAcMode+","+mCurrTemp+","+mWindLevel+","+mSwingState, 
								1, 
								device.addr_str, 
								device.dev_id+"", 
								device.product_code);
						showProgress();						
						break;
					case R.id.rdb_humidity://除湿模式
						LogManager.debug(TAG, "进入 除湿模式，m_curr_temp = " + mCurrTemp);
						mTipMessage = "好的，调整到除湿模式 ";
						mAcMode = DumbDevice.AC_DEHUMIDI;
						mPendingAction = "adjust";
						mDeviceCtrl.sendCommandFull(
								"air_c", 
								mPendingAction, 
								mAcMode+","+mCurrTemp+","+mWindLevel+","+mSwingState, 
								1, 
								device.addr_str,
								device.dev_id+"", 
								device.product_code);
						showProgress();												
						break;
					case R.id.rdb_wind://扫风模式
						LogManager.debug(TAG, "进入 扫风模式，m_curr_temp = " + mCurrTemp);
						mTipMessage = "好的，调整到扫风模式 ";
						mAcMode = DumbDevice.AC_WIND;
						mPendingAction = "adjust";
						mDeviceCtrl.sendCommandFull(
								"air_c",
								mPendingAction,
								mAcMode+","+mCurrTemp+","+mWindLevel+","+mSwingState,
								1,
								device.addr_str,
								device.dev_id+"",
								device.product_code);
						showProgress();
						break;
			    default:
				       break;
				}
		}
	};
	@Override
	protected void showMenu() {
		// The four labels and four colors are matched by position, and the listener's id is the
		// same index. The last item, delete, uses Color.parseColor's #AARRGGBB form for a
		// semi-transparent red.
		int bg_color = getResources().getColor(com.brametra.sdk.R.color.theme_main_blue);
		ActionSheet actionSheet = new ActionSheet(this, new String[] { "详细信息", "修改名称","修改型号", "删除设备" }, new int[] {
				bg_color, bg_color, bg_color, Color.parseColor("#88ff0000") }, bg_color, new ActionSheet.OnItemClickListener() {
			@Override
			public void onItemClick(int id) {
				switch (id) {
				case 0:
					openDetail();
					break;
				case 1:
					renameDevice();
					break;
				case 2:
					showBrandPicker();
					break;
				case 3:
					confirmDelete();
					break;
				default:
					break;
				}
			}
		});
		actionSheet.show();
		
	}	
	@Override
	protected void openDetail() {
		Intent intent = new Intent(this, InfraredDevDetailActivity.class);
		// The detail screen receives only the device id under the key "dev_id".
		intent.putExtra("dev_id", device.dev_id);
		startActivity(intent);
	}
	
	private void showBrandPicker() {
		//选取品牌
		new BrandModelDialog(this.context,
				6,
				mHandler,
				device.dev_id,
				device.addr_str);
		
	}
	@Override
	protected void renameDevice() {
		InputDialog dialog =new InputDialog(this, "修改设备名称", device.dev_name, new InputDialog.InputValidator() {
			@Override
			public boolean validate(String input) {
				boolean ret;
				// The input is trimmed before both the empty check and the comparison, so "abc "
				// counts as unchanged when the name is "abc".
				input = input.trim();
				if (TextUtils.isEmpty(input)) {
					Toast.makeText(context, "设备名不能为空", Toast.LENGTH_SHORT).show();
					ret = false;
				} else {
					// An unchanged name returns true without sending a request. A changed name is
					// sent together with the current brand and model, with ctl_model taking
					// priority over ctl_rc_model. If neither model is set, devModel is empty and
					// modifyDevModel rejects the rename.
					if (!device.dev_name.equals(input)) {
						String factoryCnName = "";
						if(!TextUtils.isEmpty(device.ctl_factory))
						{
							factoryCnName = BrandInfoBiz.getBrandCnName(device.ctl_factory, device.ctl_type);
						}
						String devModel = "";
						if(!TextUtils.isEmpty(device.ctl_model))
						{
							devModel = device.ctl_model;
						}
						else if(!TextUtils.isEmpty(device.ctl_rc_model))
						{
							devModel = device.ctl_rc_model;
						}
						modifyDevModel(input,factoryCnName,devModel);
					}
					ret = true;
				}
				return ret;
			}
		});
		// Caps the name field at 20 characters.
		dialog.setMaxLength(20);
		dialog.show();
	}
	
	//发送修改后的设备信息：名称、厂家、型号
	private void modifyDevModel(final String devName,final String devFactory,final String devModel) {
		LogManager.debug(TAG, "modifyDevModel() 发送 设备修改 信息   ");
		// This progress is closed either by the Runnable posted on success or by the
		// MSG_MOD_DEV_FAILED case.
		showProgress();
		new Thread() {
					@Override
					public void run() {
						ThreadUtil.setBackgroundThreadPriority();
						try {
							String brand = "";
							String model = "";
							String rcModel = "";
							BrandInfo tvBrandInfo = null;
							// The brand is looked up in the table that matches ctl_type. Any other
							// type leaves tvBrandInfo null, which is rejected below. A null
							// ctl_type throws here, and the catch reports it with code 600.
							if (device.ctl_type.equals("电视")) {
								tvBrandInfo = BrandInfoBiz.getTvBrandByCnName(devFactory);
							} else if (device.ctl_type.equals("空调")) {
								tvBrandInfo = BrandInfoBiz.getAcBrandByCnName(devFactory);
							}
							boolean isLegal = false;
							// The request is sent only when a brand was found and both the brand
							// name and the model are non-empty and not the picker's default label
							// strings.
							if (tvBrandInfo == null || TextUtils.isEmpty(devFactory) || "选择厂商".equals(devFactory)
									|| TextUtils.isEmpty(devModel) || "选择型号".equals(devModel)) {
								isLegal = false;
							} else {
								isLegal = true;
							}
							if (isLegal) {
								brand = tvBrandInfo.brand;
								// The model goes into exactly one of model or rcModel depending on
								// the type. For any other type value both stay empty, and the
								// request is still sent with an empty model.
								int modelType = BrandInfoBiz.getModelType(tvBrandInfo, devModel );
								if (modelType == 1) {// 1=是型号
									model = devModel;
								} else if (modelType == 2) {//  2=如果是遥控器型号
									rcModel = devModel;
								}
								ApiResult result = DumbDeviceApi.modInfraredDumbDevice(
										UserManager.getUserInfo(),
										device.dev_id, 
										devName, 
										device.dev_locate,
										device.ctl_type, 
										brand,
										model,
										rcModel);
								if (result.isSuccess()) {
									JSONObject data = (JSONObject) result.data;
									HomeVerInfo hv = new HomeVerInfo();
									// A reply missing any of these keys makes getInt or getString
									// throw a JSONException, which the catch turns into
									// "修改失败(600)".
									hv.devVer = data.getInt("dev_ver");
									hv.memberVer = data.getInt("member_ver");
									hv.friendVer = data.getInt("friend_ver");
									hv.dumpDevVer = data.getInt("dump_dev_ver");
									hv.homeId = data.getString("home_id");
									CacheDatabase.saveHomeVer(
											UserManager.getUserInfo().home_id,
											hv);
									UltraDevCtlMgr.UltraDevLastInfo lastInfo = new UltraDevCtlMgr.UltraDevLastInfo();
									lastInfo.locate = device.dev_locate;
									lastInfo.ctlType = device.ctl_type;
									lastInfo.devFactory = devFactory;
									lastInfo.devModel = devModel;
									lastInfo.devName = devName;
									UltraDevCtlMgr.saveUltraDevLastInfo(lastInfo);
		
									// The screen's device is updated only after the server
									// accepted the change. DeviceManager's copy is then updated,
									// and the refresh broadcast is sent only when that copy
									// exists.
									device.dev_name = devName ;
									device.ctl_factory = brand;
									device.ctl_model = model;
									device.ctl_rc_model = rcModel;
		
									DumbDevice dev = DeviceManager.getDeviceById(device.dev_id);							
									if (dev != null) {
										dev.dev_name = devName;
										dev.ctl_factory = brand;
										dev.ctl_model = model;
										dev.ctl_rc_model = rcModel;
		
										DeviceManager.broadcastDeviceRefresh();
									}
									// This code runs on the worker thread, so the title change and
									// hideProgress are posted to the main-looper handler.
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											titleView.setText(devName);
											hideProgress();
										}
									});
								} else {
									CacheDatabase.addVerErrorHistory(
											UserManager.getUserInfo().home_id, 
											"dump_dev", 1, "modify rec error");										
									Message msg = mHandler.obtainMessage();
									msg.what = MSG_MOD_DEV_FAILED;									
									msg.obj = "修改失败(" + result.code + ")" + result.message;
									// The MSG_MOD_DEV_FAILED case hides the progress shown by
									// modifyDevModel. Every failure path must send it, or the
									// progress stays visible.
									mHandler.sendMessage(msg);									
								}
							} else {						
								Message msg = mHandler.obtainMessage();
								msg.what = MSG_MOD_DEV_FAILED;
								msg.obj = "家电型号异常，请重新选择！";
								mHandler.sendMessage(msg);
							}
						} catch (Exception ex) {
							LogManager.errorWithException(TAG, ex);						
							Message msg = mHandler.obtainMessage();
							msg.what = MSG_MOD_DEV_FAILED;
							msg.obj = "修改失败(600)";
							mHandler.sendMessage(msg);
							
						}
					}
				}.start();
	
	}	
	
	/*************显示空调温度*************/
	private void showTemperature(int temperature)
	{
		// The number is shown as-is, without a unit.
		this.mTempText.setText(String.valueOf(temperature));
	}
	/********btn_wind_up,btn_wind_down****显示风速********/
	private void showWindIcon(int wind_speed)
	{
	
		// Levels 1 to 3 map to their drawables, and resource id 0 leaves the view without an
		// image. Any other level keeps whatever icon was shown before.
		switch (wind_speed) {
		case 0:
			this.mWindIcon.setImageResource(0);
			break;
		case 1:
			this.mWindIcon.setImageResource(R.drawable.air_conditioner_wind_speed_1);
			break;
		case 2:
			this.mWindIcon.setImageResource(R.drawable.air_conditioner_wind_speed_2);
			break;
		case 3:
			this.mWindIcon.setImageResource(R.drawable.air_conditioner_wind_speed_3);
			break;
	   default:
			break;
		}
  }
}
