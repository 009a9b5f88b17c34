/*
 * Application subclass that sets up the app's shared services once per process and holds global
 * state for the other screens. onCreate stores the singleton instance first. It then sets up, in a
 * fixed order, the app id and AppConfig, user and settings stores, remote log reporting, the
 * camera directory, the database, an auto-login user, each module's listeners and the DuerSDK.
 * Static flags, handlers and the instance lists and maps act as process-wide state, much of which
 * clearData resets. The other methods are helpers for dp-to-px conversion, stack-trace text,
 * service and network checks, version lookup, exiting and delayed keyboard toggling.
 */
package com.brametra.mobile;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import com.baidu.duer.smartmate.duerlink.discovery.DuerlinkLanListenManager;
import com.baidu.duer.smartmate.out.DuerSDK;
import com.cy_life.mobile.woxi.R;
import com.brametra.database.DBManager;
import com.brametra.database.DatabaseManager;
import com.brametra.logging.LogSettings;
import com.brametra.mobile.sync.FriendSyncHandler;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.sync.UserSyncHandler;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.DeviceMsgHandler;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.UserControlDevBiz;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.biz2.RoomInfoBiz;
import com.brametra.mobile.biz.HealthDeviceBindBiz;
import com.brametra.mobile.d.model.CronTask;
import com.brametra.mobile.d.model.DeviceBind;
import com.brametra.mobile.service.AppNotification;
import com.brametra.mobile.service.PushMsgHandler;
import com.brametra.mobile.service.TVBoxService;
import com.brametra.mobile.ui.health.HealthBiz;
import com.brametra.mobile.ui.msg.MsgShareNotifier;
import com.brametra.mobile.ui.newmain.MainActivity;
import com.brametra.mobile.ui.newmain.homeweather.HomeWeatherManager;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.mobile.ui.security.SecurityMgr;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.RoomInfo;
import com.brametra.sdk.cache.DeviceCache;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.app.base.LogApplication;
import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.miririo.log.LogConfig;

/**
 * 应用入口，保存全局运行状态并提供公共方法
 * */
@SuppressLint("DefaultLocale")
public class AppRuntime extends LogApplication {
    /** appId */
    public static int appId = 0;

    /** 控制页面按钮名称. */
    public static String tvControlLabel = "电视控制";
    public static String videoControlLabel = "视频播放控制";

    public static boolean enabledFlag = true;
    /**
     * Volatile so that a write made on one thread is seen by readers on other threads without
     * locking; clearData sets both back to false.
     */
    public static volatile boolean dataReady = false;
    public static volatile boolean dataSyncing = false;
    public static boolean initialized = false;

    /** 缓存图片目录 */
    public static String imageDir = "data/data/" + AppConfig.package_name + "/files/images";
    public static Map<String, Integer> counterMap = new HashMap<>();
    public static String lastValue = "";
    public static boolean ready = false;
    public static long startTime = 0;
    public static long lastSyncTime = 0;
    /**
     * Set back to false by clearData.
     */
    public static boolean active = false;
    public static boolean serviceFlag = false;
    public static int mode = 2;
    public static Handler sceneHandler;
    public static Handler timerHandler;
    public static Handler playHandler;
    /** App账号信息 */
    public static AccountInfo config;
    /**
     * Assigned at the start of onCreate, so getInstance returns null until the Application has
     * been created.
     */
    private static AppRuntime instance;
    /** 单击事件保护(500ms间隔). */
    public static class ClickGuard {
        private static long lastClickTime = 0;
        private static final int INTERVAL = 500;
        /**
         * Returns true for a call within 500 ms of the last accepted click and does not move the
         * mark, so a burst of taps is measured from its first tap. Synchronized makes the check
         * and update one step across threads. Example: accepted at 1000 ms, calls at 1300 and 1450
         * return true, and a call at 1500 returns false and becomes the new mark.
         */
        public synchronized static boolean isRapidClick() {
            long now = System.currentTimeMillis();
            if(now - lastClickTime < INTERVAL) return true;
            lastClickTime = now;
            return false;
        }
    }

    /**
     * 获取App实例对象
     *
     * @return App对象
     */
    public static AppRuntime getInstance() {
        // Returns the instance stored by onCreate; callers that run before onCreate get null.
        return AppRuntime.instance;
    }

    public Context context;
    public String cameraDir;
    public List<RoomInfo> pendingEvents = new ArrayList<>();
    public boolean locked = false;
    public boolean listening = false;
    public Map<String, DeviceInfo> cache = new HashMap<>();
    public List<CronTask> deviceList = new ArrayList<>();
    public List<DeviceBind> sceneList = new ArrayList<>();

    /**
     * 创建Application
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other setup step so that code run during the later steps can already
        // reach the app through getInstance.
        AppRuntime.instance = this;
        this.context = this.getApplicationContext();

        // 初始化appId和AppConfig
        AppRuntime.appId = this.readAppId(this.context);
        AppConfig.init(this.context, AppRuntime.appId, "product");
        // 服务器地址(ServerConfig)生成各接口URL
        AppConfig.initUrl();
        // 缓存图片目录在包名可用之后确定
        AppRuntime.imageDir = this.getFilesDir().getPath() + "/images";

        // 初始化用户管理和设置
        UserManager.init(this.context);
        AppSettings.init(this.context);
        LogSettings.configure();
        // 云端日志上报到服务器的 app_log 地址(当前用户的会话)
        LogManager.setOnReportToNetListener(new LogManager.ReportListener() {
            @Override
            public void onReportInfo(String message) {
                AccountInfo user = UserManager.getUserInfo();
                HttpUtils.post(AppConfig.MOBILE_UPLOAD_FILE_URL + "?eventID=upload.app_log&MOBILE=" + user.mobile
                        + "&HOME_ID=" + user.home_id + "&APP_ID=" + user.app_id + "&SID=" + user.session_id
                        + "&CID=" + user.channel_id, message, HttpUtils.timeout);
            }

            @Override
            public void onReportError(String message) {
                // Errors are uploaded the same way as info messages.
                onReportInfo(message);
            }
        });

        // 检查SD卡是否存在
        this.checkSdCard();

        // 初始化数据库连接
        DatabaseManager.init(this.context);

        // 读取最后登录用户
        AccountInfo lastUser = DBManager.getLastLoginUser();
        // Only a saved user flagged auto_login == 1 becomes the current user; otherwise no user is
        // restored here.
        if (lastUser != null && lastUser.auto_login == 1) {
            UserManager.setUserInfo(lastUser);
        }

        // 初始化各功能Manager
        this.initManagers();

        // 初始化对话SDK
        DuerSDK.initialize(this);

        // 给LogConfig传入ApplicationContext
        LogConfig.init(this.getApplicationContext());
        // 如果开发环境打开日志write开关
        if (!"product".equals("product")) {
            LogConfig.setWriteLevel(2);
        }
        LogConfig.setPrintLevel(2);
    }

    /**
     * 终止应用实例
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        // Undoes the DuerSDK.initialize call made in onCreate and shuts down the LAN discovery
        // listener.
        DuerSDK.uninitialize(this);   // 反初始化
        DuerlinkLanListenManager.getInstance().uninitialize();
    }

    /**
     * 初始化各功能Manager
     */
    private void initManagers() {
        // Registers the sync, push and message listeners of each module. It runs after the
        // database and any auto-login user have been set up in onCreate.
        UserControlDevBiz.registerSyncListener();
        HealthDeviceBindBiz.registerSync();
        RelationDevMgr.registerSyncListener();
        RoomInfoBiz.registerRoomSync();
        FriendSyncHandler.register();
        UserSyncHandler.register();
        DeviceMsgHandler.registerMessageHandlers();
        SecurityMgr.registerPushHandlers();
        HealthBiz.registerHealthMsgListener();
        MsgShareNotifier.registerShareListener();
        PushMsgHandler.registerHandlers();
    }

    /**
     * 读取APPID.
     *
     * @param context 应用Context
     * @return APPID
     */
    private int readAppId(Context context) {
        int id = 0;
        try {
            String idStr = context.getResources().getString(R.string.app_id);
            // An empty or null string becomes "0". A non-numeric string throws
            // NumberFormatException and a missing resource throws a not-found exception; both are
            // caught, so the method returns 0.
            id = Integer.valueOf((idStr == null || idStr.equals("")) ? "0" : idStr);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.errorWithException("AppRuntime", ex);
        }
        return id;
    }

    /**
     * 从数据库读取上一次登录用户.
     *
     * @return {@link AccountInfo}
     */
    public AccountInfo loadConfig() {
        // Also stores the user in the static config field. The value can be null when no user has
        // been saved.
        config = DBManager.getLastLoginUser();
        return config;
    }

    /**
     * 检查SD卡是否存在，确定拍照目录.
     */
    public void checkSdCard() {
        // Without mounted external storage cameraDir is null, so callers must check it before
        // building photo paths. Otherwise it becomes <external root>/DCIM/Camera/ with a trailing
        // slash.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            LogManager.warn("AppRuntime", "checkSDCard() 没有SD卡, 拍照上传  按纽功能不执行 ");
            this.cameraDir = null;
        } else {
            this.cameraDir = Environment.getExternalStorageDirectory().getPath();
            this.cameraDir = this.cameraDir + "/" + Environment.DIRECTORY_DCIM + "/Camera/";
            LogManager.debug("AppRuntime", "checkSDCard() SD卡路径=" + this.cameraDir);
        }

    }

    /**
     * 把传入的单位为dp的值，转成单位为px.
     *
     * @param context 上下文
     * @param dpValue dp值
     * @return int px
     */
    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 7 dp at density 1.5 gives
        // 10.5 + 0.5 = 11.0, so 11, where a plain cast would give 10.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 把传入的单位为dp的值，转成单位为px.
     *
     * @param valueDp 单位为dp的值
     * @return int px
     */
    public static int dpToPx(int valueDp) {
        // Unlike the overload above, this one truncates: 7 dp at density 1.5 gives 10.5, cast to
        // 10. It also needs getInstance to be non-null.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                valueDp, AppRuntime.getInstance().getResources().getDisplayMetrics());
    }

    /**
     * 把异常堆栈转成字符串
     *
     * @param ex 异常对象
     * @return 堆栈字符串
     */
    public static String stackTraceToString(Exception ex) {
        StringWriter writer = new StringWriter();
        // The explicit flushes below make sure all of the trace text has reached the StringWriter
        // before toString reads it.
        PrintWriter printWrit = new PrintWriter(writer, true);
        ex.printStackTrace(printWrit);

        printWrit.flush();
        writer.flush();

        return writer.toString();
    }

    /**
     * 判断传入Service是否在运行.
     *
     * @param cls Service Class
     * @return boolean 是否运行
     */
    public boolean isServiceRunning(Class<?> cls) {
        boolean isRun = false;
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services so the search is not cut short; services
        // are matched by fully qualified class name.
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        String serviceName = cls.getName();

        for (int i = 0; i < list.size(); i++) {
            ActivityManager.RunningServiceInfo info = list.get(i);
            if (info.service.getClassName().equals(serviceName)) {
                isRun = true;
                break;
            }
        }
        return isRun;
    }

    /**
     * 当前网络是否连接.
     *
     * @return 是否连接
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 清除缓存.
     */
    public void clearData() {
        // Resets the shared flags, this instance's lists and the module caches called below, and
        // also clears the current user info.
        AppRuntime.active = false;
        this.pendingEvents.clear();
        HomeWeatherManager.clearRooms();
        AppRuntime.dataReady = false;
        AppRuntime.dataSyncing = false;
        WiseDeviceManager.clearDevices();
        DeviceManager.tvControlDevice = null;
        UserManager.resetUserInfo();
        DeviceCache.clearDevices();
        RelationDevMgr.clearRelations();
        this.deviceList.clear();
        this.sceneList.clear();
        SceneCache.clearScenes();
        LogManager.debug("AppRuntime", "clear() 清空数据……");
    }

    /**
     * 读取版本信息.
     *
     * @return 版本名称和版本号
     */
    public Map<String, String> getVersionInfo() {
        Map<String, String> map = new HashMap<>();
        String versionName;
        int versionCode;
        try {
            String packageName = this.getPackageName();
            // Both values come from this package's PackageInfo and are put only after both were
            // read, so the map holds both keys or, on failure, is empty.
            versionName = this.getPackageManager().getPackageInfo(packageName, 0).versionName;
            versionCode = this.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            map.put("versionName", versionName);
            map.put("versionCode", versionCode + "");
        } catch (Exception ex) {
            LogManager.errorWithException("AppRuntime", ex);
        }
        return map;
    }

    /**
     * 退出应用程序.
     *
     * @param context 应用上下文
     */
    public static void exitApp(Context context) {
        // Stops the background service, records that it may not run, and cancels notification 123
        // before the app is closed.
        Intent stopService = new Intent(context, TVBoxService.class);
        context.stopService(stopService);
        AppSettings.setAgreeServiceRun(false);
        AppNotification.cancelNotification(context, 123);

        // If MainActivity is alive, the exit is passed to it through the "exit" extra. If it is
        // not, the process is killed directly.
        if (MainActivity.getInstance() != null) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("exit", true);
            context.startActivity(intent);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 延时切换软键盘显示状态.
     * <pre>
     *     AppRuntime.toggleSoftInputDelayed(this, 550);
     * </pre>
     *
     * @param context          调用的Activity上下文
     * @param millisecondDelay 延时毫秒数
     */
    public static void toggleSoftInputDelayed(final Context context, int millisecondDelay) {
        // Each call makes a new Timer that runs the toggle once on its own thread after the delay
        // and then cancels itself, which ends that thread. With these flags toggleSoftInput shows
        // the keyboard if it is hidden and hides it if it is shown.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        }, millisecondDelay);
    }

}
