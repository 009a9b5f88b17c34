/*
 * Keeps app-wide security state: whether security is armed, which devices are in alarm, and a set
 * of listeners told of each change. Pushes of type alarm or security go to handleCommand, whose
 * cmd field picks a handler. Depending on cmd, a handler saves a message, updates alarmDevices,
 * shows a notification and notifies listeners. Armed state arrives separately, as a
 * com.brametra.data.change broadcast picked up by PushReceiver once init has registered it.
 */
package com.brametra.mobile.ui.security;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.service.AppNotification;
import com.brametra.mobile.service.PushDispatcher;
import com.brametra.mobile.ui.msg.MsgBiz;
import com.brametra.mobile.ui.newmain.TipCenter;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.ShareMsg;
import org.app.date.DateUtils;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.brametra.mobile.service.ServiceActions;

public class SecurityMgr {

    /**
     * Application context set by init; used only to register the receiver.
     */
    private static Context appContext;
    /**
     * Volatile so isSecurityOn, which reads without the lock, sees writes made under
     * setSecurityOn's lock on any thread.
     */
    private static volatile boolean securityOn = false;
    private static PushReceiver receiver = new PushReceiver();
    /**
     * Adding the same listener twice keeps one entry; dispatch order follows the HashSet and is
     * unspecified.
     */
    private static HashSet<SecurityListener> listeners = new HashSet<SecurityListener>();
    /**
     * Devices in alarm, keyed by dev_id: trigger and alarm add or replace an entry, clear removes
     * one, clear.all empties it.
     */
    public static SparseArray<SecurityDevInfo> alarmDevices = new SparseArray<SecurityDevInfo>();

    /**
     * The application context keeps the receiver registration independent of the activity that
     * called init.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        try {
            IntentFilter intentFilter = new IntentFilter("com.brametra.data.change");
            // From API 33, receivers registered at runtime must declare whether they are exported.
            // NOT_EXPORTED refuses broadcasts from other apps; earlier versions ask senders for the
            // app's signature permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(receiver, intentFilter, ServiceActions.BROADCAST_PERMISSION, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized so reading the old value and writing the new one happen together; listeners
     * hear only real changes. Example: false then true dispatches once, and a second true
     * dispatches nothing. Dispatch runs on the caller's thread while holding the class lock.
     */
    public synchronized static void setSecurityOn(boolean b) {

        boolean old = securityOn;
        securityOn = b;

        if (old != securityOn) {
            dispatchSecurityState(b);
        }
    }

    public static boolean isSecurityOn() {
        return securityOn;
    }

    /**
     * 判断设备是否是隶属于安防
     */
    public static boolean isSecurityDevType(int type) {
        // Types 35 and 36 are also the smoke and gas types below.
        return (type == 15) || (type == 37) || (type == 35) || (type == 36) || (type == 46);
    }

    public static boolean isSmokeGasType(int type) {
        return (type == 35) || (type == 36);
    }

    /**
     * Returns a new list filtered from DeviceManager's list; when that list is null the result is
     * empty, never null.
     */
    public static List<DumbDevice> getSecurityDevices() {
        List<DumbDevice> list = new ArrayList<DumbDevice>();

        List<DumbDevice> all = DeviceManager.getDumpDeviceList();
        if (all == null) {
            return list;
        }

        for (DumbDevice device : all) {
            int dev_type = device.dev_type;
            if (SecurityMgr.isSecurityDevType(dev_type)) {
                list.add(device);
            }
        }

        return list;
    }

    /**
     * Both push types share handleCommand, so the cmd field, not the push type, decides what
     * happens.
     */
    public static void registerPushHandlers() {
        PushDispatcher.addHandler("alarm", new PushDispatcher.PushListener() // 告警
        {
            @Override
            public void onReceive(JSONObject jsonObject) throws JSONException {
                handleCommand(jsonObject);
            }
        });

        PushDispatcher.addHandler("security", new PushDispatcher.PushListener()
        {
            @Override
            public void onReceive(JSONObject jsonObject) throws JSONException {

                handleCommand(jsonObject);
            }
        });
    }

    /**
     * cmd and cmd_content are required; when either is missing, JSONException propagates to the
     * push handler. An unknown cmd does nothing.
     */
    public static void handleCommand(JSONObject d) throws JSONException {

        String cmd = d.getString("cmd");
        JSONObject ccObj = d.getJSONObject("cmd_content");
        if (cmd.equals("clear.all")) {
            handleClearAll(d, ccObj);
        } else if (cmd.equals("clear")) {
            handleClearDevice(d, ccObj);
        } else if (cmd.equals("trigger")) {
            handleTrigger(ccObj);
        } else if (cmd.equals("alarm")) {
            String iosMsgContent = d.optString("ios_msg_content");
            handleAlarm(iosMsgContent, ccObj);
        } else if (cmd.equals("alarm.clear")) {
            handleAlarmClear(d, ccObj);
        }

    }

    /**
     * alarmDevices is emptied before listeners are told, so a listener that reads it sees it
     * already cleared.
     */
    private static void handleClearAll(JSONObject d, JSONObject ccObj) throws JSONException {

        AccountInfo smartLife = UserManager.getUserInfo();
        ShareMsg msg = buildMessage(d, ccObj, smartLife);
        MsgBiz.saveShareMsg(msg, UserManager.getUserInfo());

        alarmDevices.clear();
        dispatchClearAll();
        PushDispatcher.broadcast("brametra.refresh.msg");
    }

    private static void handleClearDevice(JSONObject d, JSONObject ccObj) throws JSONException {

        AccountInfo smartLife = UserManager.getUserInfo();
        ShareMsg msg = buildMessage(d, ccObj, smartLife);
        MsgBiz.saveShareMsg(msg, UserManager.getUserInfo());
        // The id arrives as a string; a non-numeric one throws NumberFormatException after the
        // message has already been saved.
        String devId = ccObj.getString("dev_id");
        alarmDevices.remove(Integer.parseInt(devId));
        dispatchDevCleared(devId);
        PushDispatcher.broadcast("brametra.refresh.msg");

    }

    /**
     * 设备告警清除
     */
    private static void handleAlarmClear(JSONObject d, JSONObject ccObj) throws JSONException {
        // Builds the message without sender or recipient fields, and missing fields become empty
        // strings through optString; alarmDevices is not touched here.
        ShareMsg msg = new ShareMsg();
        msg.title = d.optString("ios_msg_title");
        msg.desc = d.optString("ios_msg_content");
        msg.msg_id = d.optString("msg_id");
        msg.type = "security_state_msg";
        msg.send_time = d.optString("send_time");
        MsgBiz.saveShareMsg(msg, UserManager.getUserInfo());
        String devId = ccObj.getString("dev_id");
        dispatchDevCleared(devId);
        PushDispatcher.broadcast("brametra.refresh.msg");

    }

    /**
     * smartLife must be non-null, and mobile and user_name in cmd_content are required. When
     * send_time is empty, clear_time is required instead. Example: with no send_time, optString
     * returns an empty string and clear_time is used.
     */
    public static ShareMsg buildMessage(JSONObject d, JSONObject ccObj, AccountInfo smartLife) throws JSONException {
        ShareMsg msg = new ShareMsg();
        msg.src_mobile = ccObj.getString("mobile");
        msg.src_home_id = "";
        msg.src_home_name = "";
        msg.src_user_name = ccObj.getString("user_name");
        msg.src_user_icon = "";
        msg.dest_mobile = smartLife.mobile;
        msg.dest_home_id = smartLife.home_id;

        msg.title = d.optString("ios_msg_title", "");
        msg.desc = d.optString("ios_msg_content", "");
        msg.msg_id = d.optString("msg_id");
        msg.type = "security_state_msg";
        msg.send_time = d.optString("send_time");
        if (TextUtils.isEmpty(msg.send_time)) {
            msg.send_time = ccObj.getString("clear_time");
        }
        return msg;
    }

    private static void handleTrigger(JSONObject ccObj) throws JSONException {
        String devName = ccObj.getString("dev_name");
        String devLoc = ccObj.getString("dev_locate");
        String msg = ccObj.optString("msg_content", "");

        // When msg_content is missing or empty, a default text is built from the location and
        // name.
        if (msg == null || msg.equals("")) {
            msg = "位于【" + devLoc + "】的 “" + devName + "” 被触发了 !";
        }
        // ios_msg_content wins when present; otherwise the notification shows msg.
        String iosMsgContent = ccObj.optString("ios_msg_content", msg);

        // Shown before the fields below are parsed, so a payload missing them still notifies
        // before JSONException is thrown.
        showAlarmNotification(iosMsgContent);

        SecurityDevInfo info = new SecurityDevInfo();
        info.dev_id = Integer.valueOf(ccObj.getString("dev_id"));
        info.dev_type = Integer.valueOf(ccObj.getString("dev_type"));
        info.dev_addr = ccObj.getString("dev_addr");
        info.dev_name = ccObj.getString("dev_name");
        info.dev_locate = ccObj.getString("dev_locate");

        // status must parse as an integer, yet the flag ends as 1 either way, and 1 is the value
        // the device grid animates on.
        info.dev_trigger = Integer.valueOf(ccObj.getString("status"));
        info.dev_trigger = 1; // 被触发
        // Parsed with format 104 and stored with format 1, the format the device grid parses back.
        Date date = DateUtils.parseDate(ccObj.getString("send_time"), 104);
        info.last_time = DateUtils.formatDate(date, 1);

        // A later alarm for the same dev_id replaces the earlier entry.
        alarmDevices.put(info.dev_id, info);
        LogManager.debug("SecurityMgr", "notifyDevAlarm devinfo=" + info.toJson().toString() + ", json=" + ccObj.toString());
        dispatchDevAlarm(info);


        // Posted to the main looper so the tip runs on the UI thread; listeners above were called
        // directly on the current thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                TipCenter.getInstance().showTip(3);
            }
        });
    }

    /**
     * Same flow as handleTrigger, but the notification text comes from the top-level
     * ios_msg_content, and only dev_id, dev_type and send_time are required.
     */
    private static void handleAlarm(String iosContent, JSONObject ccObj) throws JSONException {
        showAlarmNotification(iosContent);

        SecurityDevInfo info = new SecurityDevInfo();
        info.dev_id = Integer.valueOf(ccObj.getString("dev_id"));
        info.dev_type = Integer.valueOf(ccObj.getString("dev_type"));
        // 列表按名称排序，名称等缺省时取空串
        info.dev_addr = ccObj.optString("dev_addr");
        info.dev_name = ccObj.optString("dev_name");
        info.dev_locate = ccObj.optString("dev_locate");

        info.dev_trigger = 1;
        Date date = DateUtils.parseDate(ccObj.getString("send_time"), 104);
        info.last_time = DateUtils.formatDate(date, 1);

        LogManager.debug("SecurityMgr", "notifyDevAlarm devinfo=" + info.toJson().toString() + ", json=" + ccObj.toString());
        alarmDevices.put(info.dev_id, info);
        dispatchDevAlarm(info);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                TipCenter.getInstance().showTip(3);
            }
        });
    }


    /**
     * The sound is the app's raw wxok resource, addressed through an android.resource URI built
     * from the package name.
     */
    private static void showAlarmNotification(String content) {
        PendingIntent contentIntent = AppNotification.buildLaunchIntent(AppRuntime.getInstance().context, "125", 125);

        AppNotification notification = new AppNotification(AppRuntime.getInstance().context);
        notification.notifyId = 125;
        notification.title = "触发告警";
        notification.content = content;
        notification.ticker = content;
        notification.smallIconId = R.drawable.notify_icon;

        Uri soundUri = Uri.parse("android.resource://" + AppRuntime.getInstance().context.getPackageName() + "/" + R.raw.wxok);
        notification.soundUri = soundUri;
        notification.vibrate = true;
        notification.contentIntent = contentIntent;
        notification.show();
    }

    /**
     * The static set holds listeners strongly, so each stays referenced until removeListener is
     * called.
     */
    public static void addListener(SecurityListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(SecurityListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs on the thread that handled the push; nothing here moves the call to the main thread.
     */
    private static void dispatchDevAlarm(SecurityDevInfo info) {
        for (SecurityListener l : listeners) {
            l.onDevAlarm(info);
        }
    }


    private static void dispatchDevCleared(String devId) {
        for (SecurityListener l : listeners) {
            l.onDevCleared(devId);
        }
    }


    private static void dispatchClearAll() {
        for (SecurityListener l : listeners) {
            l.onClearAll();
        }
    }

    /**
     * Runs inside setSecurityOn, still holding the class lock.
     */
    private static void dispatchSecurityState(boolean b) {
        for (SecurityListener l : listeners) {
            l.onSecurityState(b);
        }
    }


    public interface SecurityListener {

        // 清除全部设备告警
        public void onClearAll();

        // 设备告警
        public void onDevAlarm(SecurityDevInfo info);

        // 清除单个设备告警
        public void onDevCleared(String devId);


        // 安防执行状态（开启或关闭）
        public void onSecurityState(boolean isOpen);
    }


    /**
     * Only cmd update.status with scene_type 9 changes the armed state: status 1 arms, any other
     * value disarms. Example: cmd_content with scene_type 9 and status 0 calls
     * setSecurityOn(false).
     */
    private static class PushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.brametra.data.change")) {
                String msg = intent.getStringExtra("json_str");
                if (!TextUtils.isEmpty(msg)) {
                    // Malformed JSON or missing fields are logged and dropped, leaving the armed
                    // state unchanged.
                    try {
                        JSONObject d = new JSONObject(msg);
                        String cmd = d.getString("cmd");
                        if ("update.status".equals(cmd)) {
                            JSONObject ccObj = d.getJSONObject("cmd_content");
                            int sceneType = ccObj.getInt("scene_type");
                            if (sceneType == 9) {
                                int status = ccObj.getInt("status");
                                setSecurityOn(status==1);
                            }
                        }

                    } catch (Exception e) {
                        LogManager.error("SecurityMgr", "处理PUSH通知出错了" + e);
                    }
                }
            }


        }
    }
}
