/*
 * Launch screen that shows either the first-run guide pages or a startup picture, then opens hub
 * binding, the main screen or the login screen. It navigates only after two things have both
 * happened: the visual part has finished, and the login check has reported through loginChecked.
 * The visual part finishes when navHandler handles navigateMsgId for the picture, or through
 * readyToNavigate when a guide button is pressed. The login check reports from LoginStateReceiver
 * or from a no-account or no-network runnable posted to navHandler. Whichever event comes last
 * performs the jump, so each of them repeats the same choice of destination. Login results also
 * start or stop the two tasks held in pushService and presenceService.
 */
package com.brametra.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.biz2.ServerPictureBiz;
import com.brametra.mobile.service.CleanNotifyTask;
import com.brametra.mobile.service.GuideShowHandler;
import com.brametra.mobile.service.MissingMsgScheduler;
import com.brametra.mobile.service.ServiceActions;
import com.brametra.mobile.service.TVBoxService;
import com.brametra.sdk.ui.StyledProgressBar;
import com.brametra.mobile.ui.newmain.LoginActivity;
import com.brametra.mobile.ui.newmain.MainActivity;
import com.brametra.mobile.ui.newmain.homepage.HubBindSettingActivity;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.EventAdConfig;
import com.brametra.sdk.device2.UrlSchedule;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.app.base.log.LogManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化界面，进入引导页或开机启动图.
 *
 */
@SuppressLint("DefaultLocale")
public class InitActivity extends Activity {
    private RelativeLayout guideLayout;
    private RelativeLayout initScreen;
    /** 登录状态监听器. */
    private BroadcastReceiver loginReceiver;
    /**
     * Created on the first logged-in result and reused after that; stopped when a later result
     * reports logged out.
     */
    private MissingMsgScheduler pushService;
    private CleanNotifyTask presenceService;

    /** 启动页动作消息. */
    private final int navigateMsgId = 1001;
    /** 启动界面是否完成. */
    private boolean splashDone = true;
    /** 是否已检查登录状态. */
    private boolean loginChecked = false;
    /** 是否已登录. */
    private boolean loggedIn = false;

    /**
     * 界面创建时触发，作用：数据初始化、界面实例化.
     *
     * @param savedInstanceState 状态保存参数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉应用标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        TitleBar.prepareWindow(this);

        guideLayout = (RelativeLayout) this.findViewById(R.id.layout_guide);
        initScreen = (RelativeLayout) this.findViewById(R.id.init_screen);

        //读取引导页数
        guideCount = GuideShowHandler.getShowGuideImageNum(AppRuntime.getInstance().context);
        if (guideCount > 0) {
            //展示引导页
            guideLayout.setVisibility(View.VISIBLE);
            initScreen.setVisibility(View.GONE);
            // Starts background work before the guide is built, so the login check can run while
            // the user pages through the guide.
            startBackgroundWork();
            //引导页结束后才允许跳转
            readyToNavigate = false;
            initGuide();
        } else {
            // 读取启动图
            guideLayout.setVisibility(View.GONE);
            initScreen.setVisibility(View.VISIBLE);
            initSplash();
        }
    }

    private void startBackgroundWork() {
        // Starts TVBoxService, whose channel checkLoginState waits for. The receiver is registered
        // before the check runs, so the login result broadcast cannot arrive before anything is
        // listening for it.
        startService(new Intent(this, TVBoxService.class));
        this.registerLoginReceiver();
        this.checkLoginState();
    }

    /**
     * 初始化启动图.
     */
    private void initSplash() {
        // 启动图显示完成(navigateMsgId)之前不跳转
        splashDone = false;
        this.startBackgroundWork();

        //这里判断网络是否可用，展示不同界面，例如:有网或网络不可用
        //有网:判断用户是否已登录等情况
        //网络不可用:直接跳转登录页面
        if (!AppRuntime.getInstance().isNetworkConnected()) {//无网络状态
            initScreen.setBackgroundResource(R.drawable.default_bg1);
            // With no network the fixed background is shown and navigateMsgId is queued at once.
            // checkLoginState has already posted its no-network runnable, so that runnable runs
            // first and sets loginChecked, and this message then finds it true and opens
            // LoginActivity.
            navHandler.sendEmptyMessage(navigateMsgId);
        } else {//有网状态
            this.showStartupPicture();
        }
    }

    private int currentPage = 0;
    private List<View> guideViews;
    private ViewPager guidePager;
    /**
     * Indicator dots for at most five pages, one per entry in guideImages; only the first
     * guideCount are made visible.
     */
    private View[] dots = new View[5];
    /** 引导页数. */
    private int guideCount = 0;
    /** 引导页图片 */
    private int[] guideImages = new int[]{R.drawable.guide_bg1, R.drawable.guide_bg2,
            R.drawable.guide_bg3, R.drawable.guide_bg4, R.drawable.guide_bg5};

    /** 正常点图片. */
    private int dotInactive = R.drawable.shape_gray_dot;
    /** 当前点图片. */
    private int dotActive = R.drawable.shape_white_dot;

    /** 默认为true:从启动页跳转到引导页时置为false，引导页结束时再变为true. */
    private boolean readyToNavigate = true;

    /**
     * 初始化引导页.
     */
    @SuppressLint("InflateParams")
    private void initGuide() {
        final LayoutInflater inflater = getLayoutInflater();
        // find views
        guidePager = (ViewPager) findViewById(R.id.vp_guide);

        guideViews = new ArrayList<View>();
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        final int screenHeight = dm.heightPixels;

        dots[0] = this.findViewById(R.id.v_dot_1);
        dots[1] = this.findViewById(R.id.v_dot_2);
        dots[2] = this.findViewById(R.id.v_dot_3);
        dots[3] = this.findViewById(R.id.v_dot_4);
        dots[4] = this.findViewById(R.id.v_dot_5);

        // initialize views
        guideCount = Math.min(guideCount, guideImages.length);
        // guideCount was first clamped to the five available images, so a larger count from
        // GuideShowHandler shows five pages.
        for (int i = 0; i < guideCount; i++) {
            dots[i].setVisibility(View.VISIBLE);
            final View layout = inflater.inflate(R.layout.item_view_guide, null);
            final StyledProgressBar progress = (StyledProgressBar) layout
                    .findViewById(R.id.sp_progress);
            progress.setVisibility(View.GONE);//默认隐藏

            final ImageView guideImage = (ImageView) layout.findViewById(R.id.img_guide);
            // Each guide image is loaded at the full screen size from the display metrics.
            ImageLoader.loadImageSized(guideImage, guideImages[i], screenWidth, screenHeight);

            Button gotoNext = (Button) layout.findViewById(R.id.btn_start);
            // Only the last page shows the start button. The skip button on every page also calls
            // navigateAfterGuide, after hiding itself and showing the page's progress spinner.
            if (i == guideCount - 1) {
                gotoNext.setVisibility(View.VISIBLE);
            } else {
                gotoNext.setVisibility(View.GONE);
            }
            gotoNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateAfterGuide();
                }
            });
            ((Button) layout.findViewById(R.id.btn_skip_guide)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    navigateAfterGuide();
                }
            });
            guideViews.add(layout);
        }

        // initialize adapter
        final PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // The pages are the inflated views themselves: instantiateItem returns the view as
                // its key, so an identity check matches them.
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return guideViews.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the prebuilt view from the container; the same view is added again if
                // the user pages back to it.
                container.removeView(guideViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(guideViews.get(position));
                return guideViews.get(position);
            }
        };

        // apply adapter
        guidePager.setAdapter(pagerAdapter);
        currentPage = 0;
        highlightDot(currentPage);

        // control pages changing
        guidePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // The dots are updated when the scroll state changes rather than on page
                // selection, using the pager's current item at that moment.
                currentPage = guidePager.getCurrentItem();
                highlightDot(currentPage);
            }
        });
        //设置引导页版本
        GuideShowHandler.recordGuideVersion(AppConfig.ver_name);
    }

    /**
     * 高亮显示当前点.
     *
     * @param page 当前页索引
     */
    private void highlightDot(int page) {
        if (dots == null || dots.length == 0 || dots.length < page) {
            return;
        }
        // set current
        for (int i = 0; i < dots.length; i++) {
            // All five dots are painted, hidden ones included; only the dot at page gets the
            // active shape.
            dots[i].setBackgroundResource((i == page ? dotActive : dotInactive));
        }
    }

    /**
     * 引导页结束后跳转.
     */
    private void navigateAfterGuide() {
        // Marks the guide as finished. If the login check has not reported yet, this method does
        // nothing more, and LoginStateReceiver or the no-account runnable later navigates because
        // it sees readyToNavigate true.
        readyToNavigate = true;
        // Without a network the guide goes straight to login and does not wait for loginChecked.
        if (!AppRuntime.getInstance().isNetworkConnected()) {//无网络
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (loginChecked && readyToNavigate) {//有网络
            Intent intent;
            // A logged-in user whose product type is 0 goes to hub binding, any other logged-in
            // user goes to the main screen, and anyone else goes to login.
            if (loggedIn && WiseDeviceManager.getProductType() == 0) {
                intent = new Intent(this, HubBindSettingActivity.class);
            } else if (loggedIn) {
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * 启动页跳转.
     */
    @SuppressLint("HandlerLeak")
    private Handler navHandler = new Handler() {
        // The no-argument Handler binds to the main looper, because activity fields are
        // initialised on the UI thread. The runnables posted from checkLoginState therefore also
        // update the flags on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case navigateMsgId:
                    // Marks the picture phase done. If the login result is already known it
                    // navigates now; otherwise the later login result does it.
                    splashDone = true;
                    if (loginChecked) {
                        Intent intent;
                        if (loggedIn && WiseDeviceManager.getProductType() == 0) {
                            intent = new Intent(InitActivity.this, HubBindSettingActivity.class);
                        } else if (loggedIn) {
                            intent = new Intent(InitActivity.this, MainActivity.class);
                        } else {
                            intent = new Intent(InitActivity.this, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        startActivity(intent);
                        finish();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * 显示启动图.
     */
    private void showStartupPicture() {
        AppSettings.setEntryDateDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));//记录进入日期
        boolean showDefItem = true;

        Drawable pictureDrawable;
        // Cached server picture config as JSON, empty by default. If parsing fails, eventAdConfig
        // stays null and the built-in picture is used.
        final String backUrlJson = AppSettings.getStartupPicJson("");
        EventAdConfig eventAdConfig = null;

        if (!TextUtils.isEmpty(backUrlJson)) {
            try {
                JSONObject json = new JSONObject(backUrlJson);
                eventAdConfig = ServerPictureBiz.parsePictureConfig(json);
            } catch (JSONException e) {
                LogManager.errorWithException("InitActivity", e);
            }
        }

        //优先使用缓存的活动图或广告图
        if (eventAdConfig != null) {
            // The event picture takes priority, and the ad picture is used only when no event
            // picture is configured.
            UrlSchedule eventUrlInfo = eventAdConfig.getEventPicInfo();
            if (eventUrlInfo == null) {
                eventUrlInfo = eventAdConfig.getAdPicInfo();
            }
            LogManager.debug("InitActivity", "pic=" + eventUrlInfo);
            //获取缓存图片
            pictureDrawable = this.loadCachedPicDrawable(eventUrlInfo);
            // Only a cached file that can be read replaces the built-in picture.
            if (pictureDrawable != null) {
                showDefItem = false;//不显示自带启动图
                this.setScreenBackground(pictureDrawable);
            }
        }

        if (showDefItem) {
            // The fallback is the asset bg/bg1.png; if it loads as null or throws, the current
            // background is left as it is.
            final String srcFullPath = getDefaultPicturePath();
            try {
                pictureDrawable = loadAssetDrawable(srcFullPath);//获取自带图片
                if (pictureDrawable != null) {
                    this.setScreenBackground(pictureDrawable);
                } else {
                    Log.e("InitActivity", "show_pic() 自带启动图为空");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogManager.errorWithException("InitActivity", ex);
            }
        }
        // navigateMsgId is sent right away with no display delay, so how long the picture stays on
        // screen depends on when the login result arrives.
        navHandler.sendEmptyMessage(navigateMsgId);
    }

    /**
     * 设置屏幕背景图.
     *
     * @param drawable 图片对象
     */
    @SuppressLint("NewApi")
    private void setScreenBackground(final Drawable drawable) {
        if (initScreen == null) {
            LogManager.error("InitActivity", "setDrawableImage() init_screen为空");
        } else {
            // setBackground exists from API 16 (Jelly Bean); older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                initScreen.setBackground(drawable);
            } else {
                initScreen.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * 读取默认图片资源路径.
     *
     * @return 默认图片路径
     */
    private String getDefaultPicturePath() {
        return "bg/bg1.png";
    }

    /**
     * 加载asset目录下的图片.
     *
     * @param srcFullPath 图片路径
     * @return 图片Drawable
     */
    private Drawable loadAssetDrawable(final String srcFullPath) {
        Drawable drawable = null;
        InputStream srcIs = null;
        if (!TextUtils.isEmpty(srcFullPath)) {
            try {
                srcIs = getResources().getAssets().open(srcFullPath);
                drawable = Drawable.createFromStream(srcIs, null);
                srcIs.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                LogManager.errorWithException("InitActivity", ex);
            }
        }
        return drawable;
    }

    /**
     * 加载缓存的图片.
     *
     * @param eventUrlInfo 图片信息
     * @return 图片Drawable
     */
    private BitmapDrawable loadCachedPicDrawable(final UrlSchedule eventUrlInfo) {
        BitmapDrawable pictureDrawable = null;
        // A cached picture is looked up only when the schedule has a non-empty start time and end
        // time.
        if (eventUrlInfo != null &&
                !TextUtils.isEmpty(eventUrlInfo.startTime) && !TextUtils.isEmpty(eventUrlInfo.endTime)) {
            // The file name is the last path segment of the URL, looked up in AppRuntime.imageDir.
            // For example, a URL ending in /pics/a.png maps to a.png. With no slash, split returns
            // the whole URL, which then becomes the name.
            int index = eventUrlInfo.url.lastIndexOf("/");
            String filename;
            if (index > -1) {
                filename = eventUrlInfo.url.substring(index + 1);
            } else {
                String[] strs = eventUrlInfo.url.split("/");
                filename = strs[strs.length - 1];
            }

            Log.d("InitActivity", "getStartupPicDrawable() 图片名称filename=" + filename);
            try {
                File file = new File(AppRuntime.imageDir + "/" + filename);
                // A missing file returns null, and the caller then falls back to the built-in
                // picture.
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(fis);
                    } finally {
                        fis.close();
                    }
                    pictureDrawable = new BitmapDrawable(bitmap);
                    return pictureDrawable;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                LogManager.errorWithException("InitActivity", ex);
            }
        }
        return null;
    }

    /**
     * 登录状态广播接收器.
     */
    private class LoginStateReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            /*只接受登陆状态的广播*/
            String action = intent.getAction();
            if (ServiceActions.LOGIN_RESULT_ACTION.equals(action)) {
                loginChecked = true;
                loggedIn = intent.getBooleanExtra(ServiceActions.EXTRA_LOGGED_IN, false);
                String message = intent.getStringExtra(ServiceActions.EXTRA_MESSAGE);
                // The failure text is shown in a toast only when login failed and the service
                // supplied a non-empty message.
                if (!loggedIn && (message != null) && !(message.equals(""))) {
                    // login failed
                    Toast.makeText(InitActivity.this, message, Toast.LENGTH_SHORT).show();
                }
                int mode = WiseDeviceManager.getProductType();
                // Navigates only when the visual phase is also done, choosing between main screen,
                // hub binding and login by the same rules as navHandler.
                if (splashDone && readyToNavigate) {
                    Intent intentLogin;
                    if (loggedIn && mode != 0) {
                        intentLogin = new Intent(InitActivity.this, MainActivity.class);
                    } else if (loggedIn && mode == 0) {
                        //进入绑定hub页面
                        intentLogin = new Intent(InitActivity.this, HubBindSettingActivity.class);
                    } else {
                        intentLogin = new Intent(InitActivity.this, LoginActivity.class);
                        intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    startActivity(intentLogin);
                    finish();
                }
                // Runs whether or not navigation happened, so the background tasks follow every
                // login result.
                handleLoginState(loggedIn);
            }
        }

        /** 开始或停止后台任务，视登录状态而定. */
        private void handleLoginState(boolean loggedIn) {
            if (loggedIn) {
                this.startLoginServices();
            } else {
                this.stopLoginServices();
            }
        }

        /** 开启登录后续任务. */
        private void startLoginServices() {
            AppRuntime app = AppRuntime.getInstance();
            // Each task is created once and then reused; start is called on every logged-in
            // result, repeats included.
            if (pushService == null) {
                pushService = new MissingMsgScheduler(app.context);
            }
            pushService.startTask();
            if (presenceService == null) {
                presenceService = new CleanNotifyTask(app.context);
            }
            presenceService.start();
        }

        /** 停止登录后续任务. */
        private void stopLoginServices() {
            // Tasks that were never created are simply skipped.
            if (pushService != null) {
                pushService.stopTask();
            }
            if (presenceService != null) {
                presenceService.stop();
            }
        }
    }

    /**
     * 注册登录状态接收器
     */
    private void registerLoginReceiver() {
        // register login receiver
        this.loginReceiver = new LoginStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ServiceActions.LOGIN_RESULT_ACTION);
        // Registered with BROADCAST_PERMISSION, so only senders holding that permission reach the
        // receiver; with a null handler onReceive runs on the main thread.
        this.registerReceiver(this.loginReceiver, intentFilter, ServiceActions.BROADCAST_PERMISSION, null);
    }

    /**
     * Activity销毁时调用
     */
    @Override
    protected void onDestroy() {
        // 释放BroadCastReceiver
        this.unregisterReceiver(this.loginReceiver);
        // Every onCreate path registers the receiver through startBackgroundWork, so it is
        // registered once onCreate has finished.
        this.loginReceiver = null;
        super.onDestroy();
    }

    /** 检查登录状态，是否已有账号登录.*/
    private void checkLoginState() {
        //当前无网络
        if (!AppRuntime.getInstance().isNetworkConnected()) {
            // Posted instead of run inline so that it sees the flags onCreate sets afterwards. In
            // the guide path readyToNavigate is cleared only after startBackgroundWork returns, so
            // running inline would jump to login before the guide is ever shown.
            navHandler.post(new Runnable() {
                @Override
                public void run() {
                    loginChecked = true;
                    loggedIn = false;
                    if (splashDone && readyToNavigate) {
                        Intent intent = new Intent(InitActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            });
            Toast.makeText(InitActivity.this, "没有可用网络，请检查网络设置！", Toast.LENGTH_SHORT).show();
        }//当前有网络

        else {
            //异步检查登录状态
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    // Lowers this worker thread's priority, then loops until TVBoxService exists
                    // and its channel reports connected, before the saved account is read and the
                    // login broadcast is sent.
                    ThreadUtil.setBackgroundThreadPriority();
                    while (TVBoxService.getInstance() == null || TVBoxService.getInstance().getChannel() == null
                            || !TVBoxService.getInstance().getChannel().isConnected()) {
                        //wait for channel
                    }
                    // loadConfig also stores the account in AppRuntime.config.
                    AccountInfo account = AppRuntime.getInstance().loadConfig();
                    if (account != null) {
                        // The result comes back as the LOGIN_RESULT_ACTION broadcast, which
                        // LoginStateReceiver handles.
                        BroadcastHelper.sendLoginBroadcast(account);
                    } else {
                        // With no saved account, the result is posted to the UI thread and treated
                        // as logged out, using the same navigation rule as the no-network case.
                        navHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loginChecked = true;
                                loggedIn = false;
                                if (splashDone && readyToNavigate) {
                                    Intent intent = new Intent(InitActivity.this, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
                    }
                }
            });

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogManager.error("InitActivity", "=======================>InitActivity");
        // Logs every key press, once more for back or home, and then leaves handling to the
        // default implementation.
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_HOME) {
        } else {
            LogManager.error("InitActivity", "=======================>InitActivity");
        }
        return super.onKeyDown(keyCode, event);
    }
}
