/*
 * Runs the app's main screen: four tabs (home, music, devices and "mine") that take turns in one
 * content container, an action bar with the user avatar, a connection label and a refresh spinner,
 * and a hub-offline banner. onCreate continues only when there is no saved state and a
 * ServiceActions instance exists; otherwise it opens InitActivity and finishes. Broadcast
 * receivers registered in onCreate pass login, online, message and device-load events to refresh
 * methods that read UserManager and WiseDeviceManager, and onDestroy unregisters them. uiHandler
 * is shared as AppRuntime.sceneHandler and also runs the delayed actions. The hub-offline warning
 * waits 10 seconds, and the offlineDeferring flag and deferOfflineRunnable track that wait.
 */
package com.brametra.mobile.ui.newmain;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.duer.smartmate.out.DuerSDK;
import com.baidu.duer.smartmate.out.WebType;
import com.baidu.duer.smartmate.web.ui.WebViewFragment;
import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.AppSettings;
import com.brametra.mobile.biz2.ServerVersionBiz;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.model.UpgradeInfo;
import com.brametra.mobile.service.AppNotification;
import com.brametra.mobile.service.BootReceiver;
import com.brametra.mobile.service.ServiceActions;
import com.brametra.mobile.service.TimeTickBcReceiver;
import com.brametra.mobile.service.UpdateTask;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.device.DeviceCenterFragment;
import com.brametra.mobile.ui.duer.DuerDeviceManager;
import com.brametra.mobile.ui.more.MallActivity;
import com.brametra.mobile.ui.msg.MsgListActivity;
import com.brametra.mobile.ui.newmain.customview.TabItemView;
import com.brametra.mobile.ui.newmain.homepage.HomePageFragment;
import com.brametra.mobile.ui.newmain.homepage.HubBindSettingActivity;
import com.brametra.mobile.ui.newmain.homeweather.HomeWeatherManager;
import com.brametra.mobile.ui.newmain.homeweather.SceneModuleBiz;
import com.brametra.mobile.ui.newmain.version.IntParser;
import com.brametra.mobile.ui.newmain.version.VersionChecker;
import com.brametra.mobile.ui.security.SecurityListActivity;
import com.brametra.mobile.ui.security.SecurityMgr;
import com.brametra.mobile.ui.user.UserInfoActivity;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.ui.CallbackHolder;

import org.app.base.log.LogManager;

/**
 * One onClick switch serves the avatar, add, menu and banner-close controls and all four tab
 * layouts, all of which register this activity as their listener in initViews.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener
{
	private static final String TAG = "MainActivity";
	/**
	 * Volatile because other threads may write it. refreshOnlineState reads it to show the
	 * "initializing" label and resets it to false after each check once devices are loaded, and
	 * cancelHubOfflineDefer skips the banner while it is true.
	 */
	public static volatile boolean hubInitializing = false;

	/**
	 * Set only on the normal onCreate path and cleared at the end of onDestroy, so getInstance
	 * returns null before creation, after destruction and for a redirected instance.
	 */
	private static MainActivity instance;

	// =============================================================
	// views
	// =============================================================
	private Context activityContext;
	private ImageView userHeadView;// 用户头像
	private TextView offlineStateView;// 离线状态显示
	private ImageView refreshView;
	/**
	 * Runs 0 to 1 over 1500 ms and repeats forever. The update listener turns the value into a
	 * rotation of refreshView, so the spinner turns at a steady speed while it is visible.
	 */
	private ValueAnimator refreshAnimator;
	private TextView titleView;// 页面名称
	private RelativeLayout addLayout;
	private RelativeLayout menuLayout;
	private LinearLayout hubOfflineLayout;
	private TextView hubOfflineTipView;

	private TabItemView homeTab;
	private RelativeLayout homeTabLayout;
	private View homeTipView;

	private TabItemView musicTab;
	private View musicTipView;

	private TabItemView devTab;
	private View devTipView;

	private TabItemView ehomeTab;
	private View ehomeTipView;

	// =============================================================
	// fragments
	// =============================================================
	private HomePageFragment homePageFragment;
	private DeviceCenterFragment deviceCenterFragment;
	private EHomeFragment ehomeFragment;
	private WebViewFragment duerFragment;
	private FragmentManager fragmentManager;
	/**
	 * Starts at MIN_VALUE so the first show*Tab call always commits its fragment. After that it
	 * holds 0 to 3, the same numbers switchTab takes.
	 */
	private int currentTab = Integer.MIN_VALUE;

	private LoginDataReceiver loginDataReceiver;
	private DeviceLoadReceiver deviceLoadReceiver;
	private TimeTickBcReceiver timeTickReceiver;
	private UserPresentReceiver userPresentReceiver;
	private UpdateTask pollingHelper;
	/**
	 * True only on the normal onCreate path. The redirect path sets it false so that finishing
	 * toward InitActivity never kills the process in onDestroy.
	 */
	private boolean processKillOnDestroy;
	/**
	 * Copied from the "isRegisterSuccess" intent extra in onCreate and again in onNewIntent,
	 * defaulting to false when the extra is absent.
	 */
	private boolean registerSuccess;

	private OnlineStatusReceiver onlineStatusReceiver;

	private MsgDispatchReceiver msgDispatchReceiver;

	private CallbackHolder callbackHolder = new CallbackHolder() {};

	/**
	 * Passing null instead of the saved state to super.onCreate works together with the
	 * saved-state check below: a re-created instance never restores old fragments and is sent to
	 * InitActivity instead.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Passing null instead of the saved state keeps the support library from restoring old
		// fragments, so the tab fragments created in initViews are the only ones the manager
		// holds.
		super.onCreate(null);

		// Both conditions are needed: later steps call ServiceActions.getInstance() with no null
		// check, and a restored instance is redirected instead of rebuilding its tabs.
		if (savedInstanceState == null && ServiceActions.getInstance() != null)
		{
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			setContentView(R.layout.activity_main);
			processKillOnDestroy = true;
			activityContext = this;
			appRuntime = AppRuntime.getInstance();
			instance = this;

			// Gives AppRuntime this activity as its shared context for as long as the process
			// lives.
			appRuntime.context = activityContext;

			Intent intent = getIntent();
			if(intent != null)
			{
				registerSuccess = intent.getBooleanExtra("isRegisterSuccess", false);
			}

			registerLoginReceiver();
			registerOnlineReceiver();
			registerMsgReceiver();
			registerDeviceLoadReceiver();
			registerTimeTickReceiver();
			// 释放前个场景handler.
			if (AppRuntime.sceneHandler != null)
			{
				// Passing null removes every pending callback and message of the earlier handler.
				// The handler is then replaced with uiHandler, so messages sent through
				// AppRuntime.sceneHandler reach uiHandler.handleMessage (what 0, 99 or 1011).
				AppRuntime.sceneHandler.removeCallbacksAndMessages(null);
				AppRuntime.sceneHandler = null;
			}
			AppRuntime.sceneHandler = uiHandler;
			AppRuntime.lastValue = "";

			initViews();// 视图控件初始化

			// TipCenter calls hubStateListener back to show or hide the tab dots. onDestroy clears
			// this listener first.
			TipCenter.getInstance().init(this, hubStateListener);

			AppSettings.setAgreeServiceRun(true);

			uiHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					BootReceiver.ensureServiceRunning(activityContext);
				}
			}, 2000); // 2秒后调

			AppNotification.cancelAll(this);

			HomeWeatherManager.register(this);
			HomeWeatherManager.loadOnLogin();// 加载家庭天气(房间、温湿度、场景)
			SceneModuleBiz.register(this);// 注册场景模块
			// 用户解锁广播接收器,解锁后判断登陆状态.
			registerUserPresentReceiver();

			// 安防模块初始化
			SecurityMgr.init(this);
			// Needs the ServiceActions instance checked at the top of onCreate.
			ServiceActions.getInstance().startService();

			// The version check and polling both start after the views exist. The handler in
			// checkAppVersion may open an upgrade prompt on this activity.
			checkAppVersion();
			startPolling(activityContext);
		}
		else
		{

			startActivity(new Intent(MainActivity.this,
					com.brametra.mobile.InitActivity.class));
			processKillOnDestroy = false;
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A simulated click goes through onClick to switchTab(2). The flag is then cleared so the
		// device tab is forced only once.
		if (pendingDevTab)
		{
			findViewById(R.id.rl_tabItemDevCenter).performClick();
			pendingDevTab = false;
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The flag is still set only if onResume has not cleared it. The click goes through
		// onClick to switchTab(3).
		if (pendingDevTab)
		{
			findViewById(R.id.rl_tabItemEhome).performClick();
		}
	}

	/**
	 * 获取意图中的tab.
	 */
	private int getTabFromIntent(Intent intent)
	{
		// MIN_VALUE means "no tab". It is returned when the intent is null or has no "tab" string,
		// and it is also the fallback argument given to IntParser, so onNewIntent treats both
		// cases the same way.
		int tabid = Integer.MIN_VALUE;
		if (intent != null)
		{
			String tab = intent.getStringExtra("tab");
			if (tab != null)
			{
				tabid = IntParser.parseInt(tab, Integer.MIN_VALUE);
			}
		}
		return tabid;
	}

	private void checkAppVersion()
	{
		// Bound to the main looper, so the result of ServerVersionBiz.syncServerData is handled on
		// the UI thread whatever thread sends it. what 0 carries an UpgradeInfo in obj for
		// VersionChecker, what 3 is only logged, and any other code is ignored.
		Handler handler = new Handler(Looper.getMainLooper())
		{
			public void handleMessage(android.os.Message msg)
			{
				switch (msg.what)
				{
				case 0:
					UpgradeInfo versionInfo = (UpgradeInfo) msg.obj;
					VersionChecker.handleVersionResult(MainActivity.this,
							versionInfo, 1);
					break;
				case 3:
					LogManager.error(TAG,
							"handleMessage() 版本更新检查异常，使用旧的查询方式。");
					break;
				default:
					break;
				}
			}
		};
		ServerVersionBiz.syncServerData(handler);
	}

	/**
	 * 初始化视图控件
	 */
	private void initViews()
	{
		TitleBar.prepareWindow(this);
		// ---动作栏控件---
		userHeadView = (ImageView) findViewById(R.id.iv_actionbar_user_head);// 用户头像
		findViewById(R.id.rl_actionbar_user_head).setOnClickListener(this);
		offlineStateView = (TextView) findViewById(R.id.tv_offline_state);// 离线状态显示

		refreshView = (ImageView) findViewById(R.id.iv_refreshing);// 正在刷新显示
		refreshAnimator = ValueAnimator.ofFloat(0f, 1f);
		refreshAnimator.setDuration(1500);
		refreshAnimator.setRepeatCount(ValueAnimator.INFINITE);
		refreshAnimator.setRepeatMode(ValueAnimator.RESTART);
		refreshAnimator.setInterpolator(new LinearInterpolator());
		refreshAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float f = (Float) animation.getAnimatedValue();
				// Worked example: an animated value of 0.25 gives 90 degrees and 0.5 gives 180.
				// With RESTART, the jump from 360 back to 0 looks the same on screen, so the spin
				// looks continuous.
				refreshView.setRotation(f * 360);
			}
		});
		// ---动作栏控件 end ---

		addLayout = (RelativeLayout) findViewById(R.id.rl_add);// 添加
		addLayout.setOnClickListener(this);
		// The id comes from the SDK's R class, not the app's, and onClick matches that same SDK
		// id.
		menuLayout = (RelativeLayout) findViewById(com.brametra.sdk.R.id.rl_menu);// 主菜单
		menuLayout.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.tv_home_name);// 页面名称

		// ---中心主机离线布局---
		hubOfflineLayout = (LinearLayout) findViewById(R.id.ll_hub_offline);
		hubOfflineTipView = (TextView) findViewById(R.id.tv_hub_offline_tip);
		findViewById(R.id.tv_hub_offline_close).setOnClickListener(this);
		// The banner starts hidden. showHubOffline is the only method that makes it visible.
		ViewUtil.setVisibilityIfChanged(hubOfflineLayout,View.GONE);
		// ---中心主机离线布局 end---

		homeTab = (TabItemView) findViewById(R.id.tabItemHomePage);
		homeTabLayout = (RelativeLayout) findViewById(R.id.rl_tabItemHomePage);
		homeTabLayout.setOnClickListener(this);
		homeTipView = findViewById(R.id.view_home_page_tip);

		musicTab = (TabItemView) findViewById(R.id.tabItemMusic);
		findViewById(R.id.rl_tabItemMusic).setOnClickListener(this);
		musicTipView = findViewById(R.id.view_music_tip);

		devTab = (TabItemView) findViewById(R.id.tabItemDevCenter);
		findViewById(R.id.rl_tabItemDevCenter).setOnClickListener(this);
		devTipView = findViewById(R.id.view_dev_tip);

		ehomeTab = (TabItemView) findViewById(R.id.tabItemEhome);
		findViewById(R.id.rl_tabItemEhome).setOnClickListener(this);
		ehomeTipView = findViewById(R.id.view_ehome_tip);

		fragmentManager = getSupportFragmentManager();
		// 加载指定位置的Fragment
		// 1.实例化各个fragment
		homePageFragment = HomePageFragment.newInstance();
		deviceCenterFragment = new DeviceCenterFragment();
		ehomeFragment = new EHomeFragment();
		duerFragment = DuerSDK.getDuerWebViewFragment(WebType.UNICAST, this, DuerDeviceManager.getInstance().getDevice());
		DuerDeviceManager.getInstance().addOnDuerDeviceChangeListener(new DuerDeviceManager.DeviceChangeListener()
		{
			@Override
			public void onDeviceChanged()
			{
				// A device change builds a new music fragment. If the music tab is already
				// showing, the old fragment stays on screen, because showMusicTab commits only
				// when currentTab is not 1.
				duerFragment = DuerSDK.getDuerWebViewFragment(WebType.UNICAST, MainActivity.this, DuerDeviceManager.getInstance().getDevice());
			}
		});
		// Runs before refreshLoginState. With a non-zero product type this already commits the
		// device tab during creation.
		refreshHubBinding();
		LogManager.debug(TAG, "initViews() loginStatUpdate()");
		refreshLoginState();
	}

	private void refreshHubBinding()
	{
		// Product type 0 opens HubBindSettingActivity and commits no tab here. Any other type
		// hides the home tab layout and shows the device tab. onNewIntent calls this again, so
		// each new intent repeats the same choice.
		if (WiseDeviceManager.getProductType() == 0) {
			HubBindSettingActivity.start(this, 0);
		} else {
			ViewUtil.setVisibilityIfChanged(homeTabLayout, View.GONE);
			showDeviceTab();
		}
	}

	/**
	 * 显示刷新标识
	 */
	public void showRefreshing()
	{
		// Driven by the start_loading_data_on_login broadcast through LoginDataReceiver.
		// hideRefreshing undoes it when loading finishes.
		refreshView.setVisibility(View.VISIBLE);
		refreshAnimator.start();
	}

	/**
	 * 隐藏刷新标识
	 */
	public void hideRefreshing()
	{
		// Cancelling leaves the view at its current angle, but it is hidden right after, so the
		// next start begins from 0.
		refreshAnimator.cancel();
		refreshView.setVisibility(View.GONE);
	}
	
	// =============================================================
	// registered events
	// =============================================================

	@Override
	public void onClick(View v)
	{
		// The avatar opens the user page only while online and otherwise shows a toast. Each tab
		// layout maps to a switchTab number from 0 to 3.
		switch (v.getId())
		{
			case R.id.rl_actionbar_user_head:
				if(UserManager.isOnline())
				{
					UserInfoActivity.start(MainActivity.this);
				}
				else
				{
					Toast.makeText(activityContext, "当前用户已经离线", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case R.id.rl_add:
				openMall();
				break;
			case com.brametra.sdk.R.id.rl_menu:
				openSettings();
				break;
			case R.id.tv_hub_offline_close:
				ViewUtil.setVisibilityIfChanged(hubOfflineLayout, View.GONE);
				break;

			// ====================================================
			case R.id.rl_tabItemHomePage:
				switchTab(0);
				break;
			case R.id.rl_tabItemMusic:
				switchTab(1);
				break;
			case R.id.rl_tabItemDevCenter:
				switchTab(2);
				break;
			case R.id.rl_tabItemEhome:
				switchTab(3);
				break;
			default:
				break;
		}
	}

	/**
	 * 打开商城
	 */
	private void openMall()
	{
		MallActivity.launch(activityContext, 2);
	}

	/**
	 * 打开设置页
	 */
	private void openSettings()
	{
		Intent intent = new Intent(activityContext, SettingsActivity.class);
		activityContext.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 101 with RESULT_OK reaches handleSceneResult. Cancelled results and other
		// request codes are ignored here.
		if (requestCode == 101 && resultCode == RESULT_OK)
		{
			handleSceneResult(data);
		}
	}

	private void handleSceneResult(Intent data)
	{
		// Each toast is posted to uiHandler, so the callbacks may arrive on any thread and the
		// toast still appears on the main thread. onExit does nothing.
		SceneModuleBiz.saveSetting(data, new SceneModuleBiz.SaveSettingCallback()
		{
			@Override
			public void onExit()
			{
			}

			@Override
			public void onModifyFailed(String message)
			{
				showToast(message);
			}

			@Override
			public void onModifySuccess()
			{
				showToast("场景修改成功");
			}

			@Override
			public void onAddFailed(String message)
			{
				showToast(message);
			}

			@Override
			public void onAddSuccess()
			{
				showToast("场景添加成功");
			}

			private void showToast(final String message)
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(MainActivity.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	private AppRuntime appRuntime;
	private final int requestCode = 1004;

	public void switchTab(int tab)
	{
		// Values outside 0 to 3 match no case and change nothing. For tab 1 the device reconnect
		// runs on every call, even when showMusicTab does nothing because music is already shown.
		switch (tab)
		{
			case 0:
				showMainTab();
				break;
			case 1:
				showMusicTab();
				DuerDeviceManager.getInstance().reconnectDevice();
				break;
			case 2:
				showDeviceTab();
				break;
			case 3:
				showEhomeTab();
				break;
		}
	}

	private void showMainTab()
	{
		// The currentTab check stops repeated clicks from committing again.
		// commitAllowingStateLoss lets a call made after the state is saved (for example the click
		// from onStop, or a delayed runnable) go through without an exception.
		if(currentTab != 0)
		{
			currentTab = 0;
			fragmentManager.beginTransaction().replace(R.id.fl_content,
					homePageFragment).commitAllowingStateLoss();
			titleView.setText(R.string.app_name);
			homeTab.setSelected(true);
			musicTab.setSelected(false);
			ehomeTab.setSelected(false);
			devTab.setSelected(false);
			// The home tab hides both action-bar buttons. The music tab also hides them, and the
			// "mine" tab shows only the menu.
			ViewUtil.setVisibilityIfChanged(menuLayout, View.GONE);
			ViewUtil.setVisibilityIfChanged(addLayout, View.GONE);
		}
	}

	private void showMusicTab()
	{
		if(currentTab != 1)
		{
			currentTab = 1;
			fragmentManager.beginTransaction().replace(R.id.fl_content,
					duerFragment).commitAllowingStateLoss();
			titleView.setText("音乐");
			homeTab.setSelected(false);
			musicTab.setSelected(true);
			ehomeTab.setSelected(false);
			devTab.setSelected(false);
			ViewUtil.setVisibilityIfChanged(addLayout, View.GONE);
			ViewUtil.setVisibilityIfChanged(menuLayout, View.GONE);
			// Only the music tab hides the home tab layout. Other tabs leave its visibility as it
			// is.
			ViewUtil.setVisibilityIfChanged(homeTabLayout, View.GONE);
		}
	}

	private void showDeviceTab()
	{
		if(currentTab != 2)
		{
			currentTab = 2;
			fragmentManager.beginTransaction().replace(R.id.fl_content,
				deviceCenterFragment).commitAllowingStateLoss();
			titleView.setText("设备");
			TipCenter.getInstance().cleanTip(0);// 看过设备页，清除设备页提示
			homeTab.setSelected(false);
			musicTab.setSelected(false);
			devTab.setSelected(true);
			ehomeTab.setSelected(false);
			// The add (mall) button is visible only on the device tab.
			ViewUtil.setVisibilityIfChanged(addLayout, View.VISIBLE);
			ViewUtil.setVisibilityIfChanged(menuLayout, View.GONE);
		}
	}

	private void showEhomeTab()
	{
		if(currentTab != 3)
		{
			currentTab = 3;
			fragmentManager.beginTransaction().replace(R.id.fl_content,
					ehomeFragment).commitAllowingStateLoss();
			titleView.setText("我的");
			homeTab.setSelected(false);
			musicTab.setSelected(false);
			devTab.setSelected(false);
			ehomeTab.setSelected(true);
			ViewUtil.setVisibilityIfChanged(addLayout, View.GONE);
			ViewUtil.setVisibilityIfChanged(menuLayout, View.VISIBLE);
		}
	}

	private void openMsgList()
	{
		// The 200 ms delay lets onNewIntent finish its own work before the message list opens.
		uiHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = new Intent(MainActivity.this.activityContext,
						MsgListActivity.class);
				MainActivity.this.startActivity(intent);
			}
		}, 200);
	}

	private void registerOnlineReceiver()
	{
		// Unregistering any earlier receiver first keeps the same actions from being delivered
		// twice if this method runs again.
		if (onlineStatusReceiver != null)
		{
			unregisterReceiver(onlineStatusReceiver);
		}
		onlineStatusReceiver = new OnlineStatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brametra.notice.user_online");
		filter.addAction("com.brametra.notice.user_offline");
		filter.addAction("com.brametra.notice.box_online");
		filter.addAction("com.brametra.notice.box_offline");
		filter.addAction("msg_dispatch_action");
		filter.addAction("center_dev_change_bc");
		// 注册上下线广播
		registerReceiver(onlineStatusReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
	}

	private void registerMsgReceiver()
	{
		msgDispatchReceiver = new MsgDispatchReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("msg_dispatch_action");
		registerReceiver(msgDispatchReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
	}

	private void registerLoginReceiver()
	{
		loginDataReceiver = new LoginDataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brametra.notice.user_info_replenish");
		filter.addAction("com.brametra.notice.start_loading_data_on_login");
		filter.addAction("com.brametra.notice.finish_loading_data_on_login");
		filter.addAction("com.brametra.notice.song");
		registerReceiver(loginDataReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
	}

	private void registerDeviceLoadReceiver()
	{
		deviceLoadReceiver = new DeviceLoadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brametra.notice.login_wise_dev_loaded");
		filter.addAction("com.brametra.notice.login_dumb_dev_loaded");
		registerReceiver(deviceLoadReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
	}

	private void registerTimeTickReceiver()
	{
		timeTickReceiver = new TimeTickBcReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		// The system sends ACTION_TIME_TICK once a minute, and it can only be received by a
		// receiver registered at runtime like this one. No permission is required here.
		registerReceiver(timeTickReceiver, filter);
	}

	// =============================================================
	// override system methods
	// =============================================================

	@Override
	protected void onNewIntent(Intent intent)
	{
		// getIntent() keeps returning the launch intent, because setIntent is not called. Example:
		// tab "123" shows the device tab after 200 ms, "125" opens the security list, and any
		// other number opens the message list.
		refreshHubBinding();
		int tab = getTabFromIntent(intent);
		if (tab != Integer.MIN_VALUE)
		{
			switch (tab)
			{
				// 设备.
				case 123:
					showDeviceTabDelayed();
					break;
				case 125:
					openSecurityList();
					break;
				default:
					openMsgList();
					break;
			}
		}
		AppNotification.cancelAll(this);

		// Finishing here leads to onDestroy, which may kill the process. The "isLogin" path resets
		// login state and then starts the service again.
		if (intent.getBooleanExtra("exit", false))
		{
			finish();
		}
		else
		{
			registerSuccess = intent.getBooleanExtra("isRegisterSuccess", false);
			if(intent.getBooleanExtra("isLogin", false))
			{
				onLoginSuccess();
				ServiceActions.getInstance().startService();
			}
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Set by the back key in dispatchKeyEvent. The home weather is reloaded once when the task
		// comes back to the front.
		if (pendingBackgroundRefresh)
		{
			pendingBackgroundRefresh = false;
			HomeWeatherManager.loadOnLogin();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cleared first so that later tip callbacks no longer touch this activity's views or
		// fragments.
		TipCenter.getInstance().setListener(null);
		SceneModuleBiz.unregister();
		HomeWeatherManager.unregister();
		// On the redirect path no receiver was registered, so these fields are null and the null
		// checks skip unregistering them.
		if (loginDataReceiver != null)
		{
			unregisterReceiver(loginDataReceiver);
		}
		if(onlineStatusReceiver != null)
		{
			unregisterReceiver(onlineStatusReceiver);
		}
		if(msgDispatchReceiver != null)
		{
			unregisterReceiver(msgDispatchReceiver);
		}
		if(timeTickReceiver != null)
		{
			unregisterReceiver(timeTickReceiver);
		}
		if(deviceLoadReceiver != null)
		{
			unregisterReceiver(deviceLoadReceiver);
		}
		AppNotification.cancelAll(this);
		stopPolling();

		// Killing the process here ends it, so the steps below run only when processKillOnDestroy
		// is false, or after logout (which clears the mobile): the login page stands over it then.
		if (processKillOnDestroy && UserManager.hasMobile())
		{
			LogManager.debug(TAG, "kill process.");
			Process.killProcess(Process.myPid());
		}

		unregisterUserPresentReceiver();

		// Cleared last, and only when the process was not killed above.
		instance = null;
	}

	public void refreshLoginState()
	{
		// Refreshes the avatar first, then the connection label and the banner.
		refreshUserAvatar();
		refreshOnlineState();
	}

	/**
	 * 刷新在线状态.
	 */
	private void refreshOnlineState()
	{
		// Nothing changes when there is no mobile, or while online before devices are loaded. Once
		// they are loaded, hubInitializing is reset after every check, so the "initializing" label
		// lasts one refresh. The next refresh with the hub still offline starts the 10-second
		// wait.
		if (UserManager.hasMobile())
		{
			if (!UserManager.isOnline())
			{
				cancelHubOfflineDefer();
				ViewUtil.setVisibilityIfChanged(offlineStateView, View.VISIBLE);
				offlineStateView.setText("[网络异常]");
				ViewUtil.setVisibilityIfChanged(hubOfflineLayout, View.GONE);
			} else {
				ViewUtil.setVisibilityIfChanged(offlineStateView, View.INVISIBLE);
				if (WiseDeviceManager.isLoaded())
				{
					if (WiseDeviceManager.isCenterOnline())
					{
						// 代表有center设备
						cancelHubOfflineDefer();
						ViewUtil.setVisibilityIfChanged(offlineStateView, View.INVISIBLE);
						ViewUtil.setVisibilityIfChanged(hubOfflineLayout, View.GONE);
					} else if (!UserManager.hasValidHome()) {
						// 未绑定主机.
						cancelHubOfflineDefer();
						ViewUtil.setVisibilityIfChanged(offlineStateView, View.VISIBLE);
						offlineStateView.setText("[无主机]");
						ViewUtil.setVisibilityIfChanged(hubOfflineLayout, View.GONE);
					} else if (hubInitializing) {
						// 到这里,代表绑定了新主机，但未设置主机在线.
						cancelHubOfflineDefer();
						offlineStateView.setVisibility(View.VISIBLE);
						offlineStateView.setText("[主机正在初始化]");
						ViewUtil.setVisibilityIfChanged(hubOfflineLayout, View.GONE);
					} else {
						// 10秒后提示离线.
						if (!offlineDeferring)
						{
							offlineDeferring = true;
							uiHandler.postDelayed(deferOfflineRunnable, 10000);
						}

					}
					hubInitializing = false;
				}
			}
		}
	}

	private Runnable deferOfflineRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// This runnable does not check the state again. It shows the banner only if nothing
			// cancelled it within the 10 seconds: each online, no-host or initializing branch of
			// refreshOnlineState calls cancelHubOfflineDefer first.
			offlineDeferring = false;
			showHubOffline();
		}
	};

	/**
	 * 如果离线推迟中,取消离线推迟.
	 */
	public void cancelHubOfflineDefer()
	{
		// Both offlineDeferring and uiHandler are touched only on the main thread. If a wait is
		// pending and the hub is still offline with a valid home and not initializing, the banner
		// is shown at once, so cancelling cuts the wait short instead of dropping the warning.
		ThreadUtil.checkMainThread("cancelHubOfflineDefering");
		// 结束离线推迟
		if (offlineDeferring)
		{
			uiHandler.removeCallbacks(deferOfflineRunnable);
			if (UserManager.hasMobile() && UserManager.isOnline() && WiseDeviceManager.isLoaded())
			{
				if (!WiseDeviceManager.isCenterOnline()
						&& UserManager.hasValidHome())
				{
					if (!hubInitializing)
					{
						showHubOffline();
					}
				}
			}
			offlineDeferring = false;
		}
	}

	/**
	 * 显示中心主机离线
	 */
	private void showHubOffline()
	{
		// With an empty product name the generic message is used. With a product name P, the text
		// is P followed by the "(host) offline" suffix.
		ViewUtil.setVisibilityIfChanged(offlineStateView, View.VISIBLE);
		offlineStateView.setText("[主机离线]");
		ViewUtil.setVisibilityIfChanged(hubOfflineLayout, View.VISIBLE);
		String productName = WiseDeviceManager.getProductName();
		StringBuilder content = new StringBuilder();
		if (TextUtils.isEmpty(productName))
		{
			content.append("主机离线，您将无法进行远程操作");
		}
		else
		{
			content.append(productName).append("(主机)离线，请检查网络设置");
		}
		hubOfflineTipView.setText(content.toString());
	}

	private boolean offlineDeferring = false;

	public boolean isOfflineStateVisible()
	{
		// False before initViews has run and whenever the label is INVISIBLE or GONE.
		return offlineStateView != null
				&& offlineStateView.getVisibility() == View.VISIBLE;
	}

	public static MainActivity getInstance()
	{
		return instance;
	}

	private void refreshUserAvatar()
	{
		// With a mobile but no user_type, or no configured icon path, the current image is left as
		// it is. Only when there is no mobile is the default drawable set.
		if (UserManager.hasMobile()
				&& UserManager.getUserInfo().user_type != null)
		{
			if (!TextUtils.isEmpty(AppConfig.SVR_ICON_PATH))
			{
				refreshUserHead();
			}
		}
		else
		{
			userHeadView
					.setImageResource(R.drawable.icon_user_head);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					refreshUserHead();// 用户头像
					break;
				case 99:
					MsgListActivity.refreshMessages();
					break;
				case 1011:
					LogManager.debug(TAG, "USER_ICON_UPDATE loginStatUpdate()");
					refreshLoginState();
					break;
				default:
					super.handleMessage(msg);
			}
		};
	};

	/**
	 * 刷新用户头像
	 */
	public void refreshUserHead()
	{
		String icon_path = UserManager.getUserInfo().icon_path;
		// The literal text "null" is treated like an empty path, and the default avatar drawable
		// is used instead.
		if (!TextUtils.isEmpty(icon_path) && !icon_path.equals("null"))
		{
			ImageLoader.loadImageNoCache(userHeadView, icon_path);
		}
		else
		{
			ImageLoader.loadImageResource(userHeadView,
					R.drawable.icon_user_head);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean isHandled = true;
		// On the music tab with web history, both the down and up events of the back key are
		// consumed and only the down event goes back a page. Elsewhere a back-down event sends the
		// task to the background instead of finishing the activity, so the receivers stay
		// registered. The matching up event goes to super.dispatchKeyEvent.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && currentTab == 1 && duerFragment != null && duerFragment.canGoBack())
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				duerFragment.goBack();
			}
		}
		else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN)
		{
			moveTaskToBack(true);
			pendingBackgroundRefresh = true;
			if (currentTab == 2)
			{
			}
		}
		else
		{
			isHandled = super.dispatchKeyEvent(event);
		}
		return isHandled;
	}

	private void openSecurityList()
	{
		// Same 200 ms delay as openMsgList, so the new screen opens after onNewIntent has
		// finished.
		uiHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = new Intent(activityContext,
						SecurityListActivity.class);
				activityContext.startActivity(intent);
			}
		}, 200);
	}

    private void showDeviceTabDelayed()
    {
        // Delayed through uiHandler like the other onNewIntent routes. switchTab(2) then commits
        // only if the device tab is not already current.
        uiHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                switchTab(2);
            }
        }, 200);
    }
    
    /**
     *  用户上线后的处理.
     */
	private void onUserOnline()
	{
		// Each AppRuntime handler gets message 99 only if it is currently set. The service is
		// started again on every online event.
		refreshLoginState();// 用户上线.
		if (AppRuntime.timerHandler != null)
		{
			AppRuntime.timerHandler.sendEmptyMessage(99);
		}
		if (AppRuntime.playHandler != null)
		{

			AppRuntime.playHandler.sendEmptyMessage(99);
		}
		ServiceActions.getInstance().startService();
	}

	private void registerUserPresentReceiver()
	{
		// The receiver object is created once and reused, but it is registered again on every
		// call.
		if(userPresentReceiver == null)
		{
			userPresentReceiver = new UserPresentReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(userPresentReceiver, filter);
	}

	private void unregisterUserPresentReceiver()
	{
		if(userPresentReceiver != null)
		{
			unregisterReceiver(userPresentReceiver);
		}
	}

	public class OnlineStatusReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A box-online or center-change action takes the first matching branch, so
			// center_dev_change_bc never reaches the box-offline branch. Every branch except the
			// first ends in a refresh of the online state.
			String action = intent.getAction();
			if (TextUtils.isEmpty(action))
			{
				LogManager.error(TAG, "onReceiver() action is empty = " + action);
			}
			else if (action.equals("com.brametra.notice.user_online"))
			{
				onUserOnline();
			}
			else if (action.equals("com.brametra.notice.user_offline"))
			{
				LogManager.error(TAG, "onReceive AppConfig.NOTICE_USER_OFFLINE");
				refreshOnlineState();
			}
			else if (action.equals("com.brametra.notice.box_online") || action.equals("center_dev_change_bc"))
			{
				if (action.equals("center_dev_change_bc"))
				{
					LogManager.info(TAG, "3.1===> 主界面收到主机变更广播CENTER_DEV_CHANGE_BC……");
				} else {
					LogManager.info(TAG, "3.2===> 主界面收到主机上线广播NOTICE_BOX_ONLINE……");
				}
				refreshOnlineState();
			}
			else if (action.equals("com.brametra.notice.box_offline") || action.equals("center_dev_change_bc"))
			{
				LogManager.debug(TAG, "action=" + action + ", setUserAndBoxOnOffLine()");
				refreshOnlineState();
			}
		}
	}

	private class MsgDispatchReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (TextUtils.isEmpty(action))
			{
				LogManager.error(TAG, "onReceiver() action is empty = " + action);
			}
			else if (action.equals("msg_dispatch_action"))
			{
				// No dot is shown while the device tab is current. Leaving and coming back to that
				// tab clears dot 0 through showDeviceTab.
				if(currentTab != 2) {
					TipCenter.getInstance().showTip(0);
				}
			}
		}
	}

	private class DeviceLoadReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals("com.brametra.notice.login_wise_dev_loaded")) {
			}else if(action.equals("com.brametra.notice.login_dumb_dev_loaded")) {
				// Only the dumb-device load sets this flag. onLoginSuccess sets it back to false
				// at each login.
				DeviceManager.loaded = true;
			}
		}
	}

	private class LoginDataReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each handled action either updates the spinner (start and finish) or reloads the
			// avatar (user info replenish).
			String action = intent.getAction();
			if (TextUtils.isEmpty(action))
			{
				LogManager.error(TAG, "onReceiver() action is empty = " + action);
			}
			else if (action.equals("com.brametra.notice.user_info_replenish"))
			{
				onUserInfoReplenish();// 用户登陆后信息补充．
			}
			else if (action.equals("com.brametra.notice.start_loading_data_on_login"))
			{
				showRefreshing();
			}
			else if (action.equals("com.brametra.notice.finish_loading_data_on_login"))
			{
				hideRefreshing();
 			}
		}
	}

	private class UserPresentReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
			{
				LogManager.debug(TAG, "onReceiver() 收到用户解锁广播……");
				// On unlock, the login broadcast is sent with the stored user info unless the user
				// is both online and logged in. Without user info or a mobile, only an error is
				// logged.
				if (UserManager.getUserInfo() != null && UserManager.hasMobile())
				{
					if (UserManager.isOnline() && UserManager.isLoggedIn())
					{
						LogManager.error(TAG, "onReceiver() 当前用户在线……");
					}
					else
					{
						UserManager.sendLoginBroadcast(context, UserManager.getUserInfo());
						LogManager.debug(TAG, "onReceiver() 发送登录指令……");
					}
				}
				else
				{
					LogManager.error(TAG, "onReceiver() 用户信息为空……");
				}
			}
		}
	}

	/**
	 * Set by the back key and cleared by onStart. It is only in memory, so it is lost if the
	 * process dies.
	 */
	private boolean pendingBackgroundRefresh = false;
	private boolean pendingDevTab;

	// 0: 设备页提示; 2、3: "我的"页提示
	private TipCenter.TipListener hubStateListener = new TipCenter.TipListener() {
		@Override
		public void onTipShown(int target) {
			switch (target) {
				case 0:
					ViewUtil.setVisibilityIfChanged(devTipView, View.VISIBLE);
					break;
				case 2:
				case 3:
					ViewUtil.setVisibilityIfChanged(ehomeTipView, View.VISIBLE);
					// The "mine" fragment refreshes its modules whenever tip 2 or 3 is shown or
					// cleared.
					ehomeFragment.refreshModules();
					break;
			}
		}

		@Override
		public void onTipCleared(int target) {
			switch (target) {
				case 0:
					ViewUtil.setVisibilityIfChanged(devTipView, View.GONE);
					break;
				case 2:
					ehomeFragment.refreshModules();
					if(!TipCenter.getInstance().hasTip(3)) {
						ViewUtil.setVisibilityIfChanged(ehomeTipView, View.GONE);
					}
					break;
				case 3:
					ehomeFragment.refreshModules();
					if(!TipCenter.getInstance().hasTip(2)) {
						ViewUtil.setVisibilityIfChanged(ehomeTipView, View.GONE);
					}
					break;
			}
		}
	};


	private void startPolling(Context context) {
		// One UpdateTask is created per activity and reused. start runs on every call, and
		// onDestroy stops it.
		if(pollingHelper == null) {
			pollingHelper = new UpdateTask(context);
		}
		pollingHelper.start();
	}

	private void stopPolling() {
		// Does nothing if polling never started, as on the redirect path.
		if(pollingHelper != null) {
			pollingHelper.stop();
		}
	}

	/**
	 * 用户信息补充完成后进行相应的处理.
	 */
	private void onUserInfoReplenish()
	{
    	refreshUserHead();
	}

	/**
	 * 登陆成功后的处理.
	 */
	private void onLoginSuccess()
	{
		// Resets the avatar to the default, removes every tip, and clears DeviceManager.loaded so
		// that DeviceLoadReceiver sets it again when the dumb devices finish loading.
		AppNotification.cancelAll(this);
		ImageLoader.loadImageResource(userHeadView, R.drawable.icon_user_head);
		TipCenter.getInstance().cleanAllTips();
		// 初始化操作已经完成.
		AppRuntime.initialized = true;
		DeviceManager.loaded = false;
	}

}
