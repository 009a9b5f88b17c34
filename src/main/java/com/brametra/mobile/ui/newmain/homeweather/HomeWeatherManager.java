/*
 * Keeps a static, app-wide model of the home weather rooms: room names, temperature and humidity
 * readings, and which type 3 scene and which device belong to each room. register() installs a
 * broadcast receiver whose pushes and refresh notices lead to handlePush, bindRooms or
 * loadOnLogin. loadOnLogin runs a task chain that loads room names, readings and scenes, then
 * binds rooms. bindRooms matches scenes to rooms by device location and attaches click handlers,
 * then refreshRoomStatus fills in readings, sorts the rooms and notifies RoomListeners. register
 * must run first, because every later path uses the context and runtime it sets, and the shared
 * state lives in RoomCache, SceneCache and tempHumInfos.
 */
package com.brametra.mobile.ui.newmain.homeweather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.task.Job;
import com.brametra.task.ResultCode;
import com.brametra.task.TaskManager;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.biz.BaseServiceBiz;
import com.brametra.mobile.biz2.RoomInfoBiz;
import com.brametra.mobile.d.model.SceneAction;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.d.model.ClimateScene.WeatherRecord;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.HomeWeatherSceneHelper;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.homeweather.HomeWeatherSceneEditActivity;
import com.brametra.mobile.ui.newmain.model.UIRoomInfo;
import com.brametra.mobile.ui.newmain.version.IntParser;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RoomInfo;
import com.brametra.sdk.helper.ThreadUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.app.base.log.LogManager;
import org.app.util.codec.base64.Base64Util;
import org.json.JSONObject;
import com.brametra.mobile.service.ServiceActions;

@SuppressLint("HandlerLeak")
public class HomeWeatherManager {
    /**
     * Set by register() and used for toasts, the task manager and the edit screen; the
     * room-settings click casts it to Activity, so that path needs an Activity context.
     */
    private static Context context;    
    private static AppRuntime runtime;
    /**
     * Task manager of the current login load; loadOnLogin refuses to start another while this one
     * is unfinished.
     */
    private static TaskManager loader;
    private static WeatherReceiver receiver;

    /**
     * Names from the last successful loadRoomNames, in runtime.pendingEvents order; null until the
     * first success.
     */
    public static List<String> roomNames;
    /**
     * Readings matched to rooms by scene id in refreshRoomStatus; query results replace the whole
     * list only when their data is non-null, and biz.status pushes patch or append single records.
     */
    public static List<WeatherRecord> tempHumInfos = new ArrayList<>();

    /**
     * A set, so adding the same listener twice keeps one entry; addListener, clearListeners,
     * refreshRoomStatus and updateSceneStatus all hold the class lock while using it.
     */
    private static HashSet<RoomListener> listeners = new HashSet<>();

    /**
     * onRoomsLoaded fires right after names load, before any scene is bound; onRoomsUpdated fires
     * after readings are applied and after a scene status change.
     */
    public interface RoomListener {
        void onRoomsLoaded(List<UIRoomInfo> rooms);
        void onRoomsUpdated(List<UIRoomInfo> rooms);
    }

    // 生命周期

    public static void register(Context c) {
        context = c;
        runtime = AppRuntime.getInstance();
        receiver = new WeatherReceiver();

        IntentFilter intl = new IntentFilter();
        intl.addAction("com.brametra.data.change");
        intl.addAction("com.brametra.data.refresh");
        intl.addAction("notice_room_data_refresh");
        // Registered with ServiceActions.BROADCAST_PERMISSION, so only senders holding that
        // permission reach the receiver; the three actions lead to push handling, rebinding and a
        // full reload respectively.
        c.registerReceiver(receiver, intl, ServiceActions.BROADCAST_PERMISSION, null);
    }

    public static void unregister() {
        // Exceptions from unregistering, such as for a receiver that is no longer registered, are
        // swallowed; listeners are cleared either way.
        if (context != null && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        clearListeners();
    }

    public static void clearRooms() {
        RoomCache.clear();
    }

    public static void loadOnLogin() {
        if (!UserManager.isLoggedIn()) {
            return;
        }

        // Skips while an earlier load is running, so repeated notice_room_data_refresh broadcasts
        // don't stack loads.
        if (loader != null && !loader.isFinished()) {
            return;
        }

        // 加载过程开始
        Intent start = new Intent("com.brametra.notice.start_loading_data_on_login");
        // The start notice goes out before any job runs; the matching finish notice is sent from
        // onFinished.
        AppRuntime.getInstance().context.sendBroadcast(start);
        
        // 设置并开始记载过程
        loader = new TaskManager(context);
        loader.setOnFinishedListener(new TaskManager.OnFinishedListener() {
            @Override
            public void onFinished() {
                // 加载过程结束
                Intent finish = new Intent("com.brametra.notice.finish_loading_data_on_login");
                AppRuntime.getInstance().context.sendBroadcast(finish);
            }
        });

        // 加载房间列表
        loader.addJob("load_room_list", new Job() {
            @Override
            public ResultCode execute() {
                // Returns RET_FAILED only for retryable results; any other failure is logged and
                // reported as success, so the chain still reaches init_room_scenes.
                ApiResult ret = loadRoomNames();
                if (ret.isRetryable()) {
                    return ResultCode.RET_FAILED;
                }

                if (!ret.isSuccess()) {
                    LogManager.error("HomeWeatherBiz", "加载主界面房间名称列表信息出错：" + ret.message + ", code=" + ret.code);
                }
                return ResultCode.RET_SUCCESS;
            }
        }, null, true);

        loader.addJob("query_temp_hum", new Job() {
            @Override
            public ResultCode execute() {
                // On success with null data the previous readings stay in place.
                ApiResult ret = HomeWeatherSceneHelper.queryHomeWeatherStatus(UserManager.getUserInfo(), null);
                if (ret.isRetryable()) {
                    return ResultCode.RET_FAILED;
                }

                if (!ret.isSuccess()) {
                    LogManager.error("HomeWeatherBiz", "查询温湿度出错：" + ret.message + ", code=" + ret.code);
                } else {
                    if (ret.isSuccess()) {
                        List<WeatherRecord> infos = (List<WeatherRecord>) ret.data;
                        if (infos != null) {
                            tempHumInfos = infos;
                        }

                    }
                }
                return ResultCode.RET_SUCCESS;
            }
        }, null, true);

        // 加载场景列表
        loader.addJob("load_scene_list", new Job() {
            @Override
            public ResultCode execute() {
                // The result data isn't read here; bindRooms later takes scenes from SceneCache.
                ApiResult ret = BaseServiceBiz.getSceneList(UserManager.getUserInfo(), "", "");
                if (ret.isRetryable()) {
                    return ResultCode.RET_FAILED;
                }

                if (!ret.isSuccess()) {
                    LogManager.error("HomeWeatherBiz", "查询所有场景信息出错：" + ret.message + ", code=" + ret.code);
                }
                return ResultCode.RET_SUCCESS;
            }
        }, null, true);

        // 绑定房间和场景
        loader.addJob("init_room_scenes", new Job() {
            @Override
            public ResultCode execute() {
                bindRooms();
                return ResultCode.RET_SUCCESS;
            }
        }, new String[] {"load_room_list", "query_temp_hum","load_scene_list"}, false);
        
        // 启动加载
        loader.start();
    }

    /**
     * On success rebuilds the cached rooms from names alone, dropping any scene binding until
     * bindRooms runs again, then notifies listeners under the class lock. On failure roomNames and
     * the cache are left unchanged.
     */
    public static ApiResult loadRoomNames() {
        ApiResult ret = RoomInfoBiz.queryRoomInfo();
        if (ret.isSuccess()) {
            roomNames = collectRoomNames();

            List<UIRoomInfo> rooms = new ArrayList<>();
            for (String name : roomNames) {
                rooms.add(new UIRoomInfo(name, getRoomIcon(name)));
            }

            RoomCache.setRooms(rooms);

            synchronized (HomeWeatherManager.class) {
                for (RoomListener listener : listeners) {
                    listener.onRoomsLoaded(rooms);
                }
            }
        }
        return ret;
    }

    /**
     * Exact string match on the room name; unknown names get the default image, as does 客厅. For
     * example "主卧" gives img_room_sleep.
     */
    private static int getRoomIcon(String name) {
        int icon = R.drawable.img_room_default;
        if (name.equals("厨房")) {
            icon = R.drawable.img_room_kitchen;
        } else if (name.equals("客厅")) {
            icon = R.drawable.img_room_default;
        } else if (name.equals("主卧")) {
            icon = R.drawable.img_room_sleep;
        } else if (name.equals("次卧")) {
            icon = R.drawable.img_room_sleep2;
        } else if (name.equals("餐厅")) {
            icon = R.drawable.img_room_dining;
        } else if (name.equals("卫生间")) {
            icon = R.drawable.img_room_bath;
        } else if (name.equals("书房")) {
            icon = R.drawable.img_room_study;
        }
        return icon;
    }

    private static List<String> collectRoomNames() {
        List<String> names = new ArrayList<>();

        // A null or empty runtime.pendingEvents gives an empty list, so loadRoomNames caches no
        // rooms.
        if (runtime.pendingEvents == null || runtime.pendingEvents.size() == 0) {
            return names;
        }

        for (RoomInfo room : runtime.pendingEvents) {
            names.add(room.room_name);
        }

        return names;
    }

    /**
     * Stable partition: rooms whose scene has dependent devices come first, each group keeping its
     * order. For example [A no scene, B two devices, C empty list] becomes [B, A, C].
     */
    public static List<UIRoomInfo> sortRoomsByDevice(List<UIRoomInfo> rooms) {
        List<UIRoomInfo> sorted = new ArrayList<>();
        List<UIRoomInfo> withDevices = new ArrayList<>();
        List<UIRoomInfo> noDevices = new ArrayList<>();

        for (UIRoomInfo r : rooms) {
            if (r.getSceneItem() != null && !r.getSceneItem().depend_dev_list.isEmpty()) {
                withDevices.add(r);
            } else {
                noDevices.add(r);
            }
        }

        sorted.addAll(withDevices);
        sorted.addAll(noDevices);

        return sorted;
    }

    // 房间和场景的绑定

    public static void bindRooms() {
        // Works on a copy of the list, but the UIRoomInfo objects are shared with the cache, so
        // the edits below are visible to other holders at once.
        List<UIRoomInfo> rooms = RoomCache.getRooms();
        for (final UIRoomInfo r : rooms) {
            String roomName = r.getName();

            // Clears the old binding first, so a room whose scene or device has gone shows as
            // unbound.
            r.setSceneItem(null);
            r.setRoomStatus(null);

            List<SceneInfo> scenes = SceneCache.getScenes();
            for (int i = 0; i < scenes.size(); ++i) {
                SceneInfo si = scenes.get(i);

                // Only scenes of type 3 are bound to rooms.
                if (si.scene_type != 3) {
                    continue;
                }

                if (si.depend_dev_list == null) {
                    continue;
                }

                // A room takes a scene when any of its dependent devices lies in that room and has
                // ctl_type "99" and dev_type 13.
                for (int j = 0; j < si.depend_dev_list.size(); ++j) {
                    if (si.depend_dev_list.get(j) == null) {
                        continue;
                    }

                    String devIdStr = si.depend_dev_list.get(j).dev_id;
                    int devId = IntParser.parse(devIdStr, 0);
                    final DumbDevice device = DeviceManager.getDeviceById(devId);
                    if (device != null) {
                        if (device.dev_locate.equals(roomName)
                                && device.ctl_type.equals("99")
                                && device.dev_type == 13) {
                            r.setSceneItem(si);
                            r.setRoomStatus(device);
                            // Leaves only the device loop; later scenes are still checked, so the
                            // last matching scene in SceneCache order wins.
                            break;
                        }
                    }
                }
            }

            // The optimize toggle is offered only when both a scene and its device were found;
            // otherwise the handler is removed.
            if (r.getSceneItem() != null && r.getRoomStatus() != null) {
                r.setOnAutoOptimizeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!UserManager.hasValidHome()) {
                            Toast.makeText(context, "未绑定主机", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        toggleScene(r);
                    }
                });
            } else {
                r.setOnAutoOptimizeClickListener(null);
            }

            // Always attached, even for a room with no scene, in which case the scene_content
            // extra is null; the result comes back under request code 101.
            r.setOnEnterRoomSettingClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UserManager.hasValidHome()) {
                        Toast.makeText(context, "未绑定主机", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!UserManager.isOnline()) {
                        Toast.makeText(context, "用户或主机离线，稍后再试", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent i = new Intent(context, HomeWeatherSceneEditActivity.class);
                    i.putExtra("scene_content", r.getSceneItem());
                    ((Activity) context).startActivityForResult(i, 101);
                }
            });
        }

        RoomCache.setRooms(rooms);

        // Readings are applied only after every room has been rebound, since they are matched by
        // the new scene ids.
        refreshRoomStatus();
    }

    /**
     * Holds the class lock, which the biz.status handler also takes, so the readings aren't
     * patched while being applied here.
     */
    private static synchronized void refreshRoomStatus() {
        List<UIRoomInfo> rooms = RoomCache.getRooms();
        for (UIRoomInfo r : rooms) {
            // Every room is reset first, so a room with no matching WeatherRecord shows empty text
            // and executeType 0.
            r.setExecuteType(0);
            r.setHumidity("");
            r.setTemperature("");
            r.setFeelingState("");

            // If several records share a scene id, the last one in the list wins.
            for (WeatherRecord info : tempHumInfos) {
                if (r.getSceneItem() != null && r.getSceneItem().scene_id.equals(info.sceneId)) {
                    // Example: weatherState 5, temp "26", humi "60" gives "60%", "26℃" and "湿冷"; a
                    // state outside 0 to 9 still sets executeType but leaves the feeling text
                    // empty.
                    r.setExecuteType(info.weatherState);
                    // 设置湿度
                    r.setHumidity(info.humi + "%");

                    // 设置温度
                    r.setTemperature(info.temp + "℃");

                    // 设置状态
                    StringBuilder sb = new StringBuilder();
                    switch (info.weatherState) {
                        case 0:
                            sb.append("未知");
                            break;
                        case 1:
                            sb.append("舒适");
                            break;
                        case 2:
                            sb.append("干");
                            break;
                        case 3:
                            sb.append("湿");
                            break;
                        case 4:
                            sb.append("冷");
                            break;
                        case 5:
                            sb.append("湿冷");
                            break;
                        case 6:
                            sb.append("干冷");
                            break;
                        case 7:
                            sb.append("热");
                            break;
                        case 8:
                            sb.append("湿热");
                            break;
                        case 9:
                            sb.append("干热");
                            break;
                        default:
                            break;
                    }
                    r.setFeelingState(sb.toString());
                }
            }
        }

        rooms = sortRoomsByDevice(rooms);
        RoomCache.setRooms(rooms);

        // Listeners are called on whichever thread ran this, which is a background thread when it
        // comes from reloadTempHum.
        for (RoomListener listener : listeners) {
            listener.onRoomsUpdated(rooms);
        }
    }

    /**
     * Returns at once; the query runs on a new background thread and only the failure toast is
     * posted to the main looper.
     */
    public static void reloadTempHum() {
        LogManager.debug("HomeWeatherBiz", "reloadTempHumInfos() 重新获取温湿度数据");

        new Thread() {
            public void run() {
                ThreadUtil.setBackgroundThreadPriority();

                ApiResult ret = HomeWeatherSceneHelper.queryHomeWeatherStatus(UserManager.getUserInfo(), null);
                if (ret.isSuccess()) {
                    List<WeatherRecord> infos = (List<WeatherRecord>) ret.data;
                    if (infos != null) {
                        tempHumInfos = infos;
                    }

                    refreshRoomStatus();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "获取家庭天气温湿度数据异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    private static class WeatherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.brametra.data.change")) {
                handlePush(intent.getStringExtra("json_str"));
            } else if (action.equals("com.brametra.data.refresh")) {   

                String dataType = intent.getStringExtra("data_type");

                // Only the two data types handled here trigger a rebind; any other refresh type is
                // ignored.
                if (dataType.equals("data_refresh_constant_temp_hum")||dataType.equals("data_refresh_control_ac_to_main")) {
                    LogManager.debug("HomeWeatherBiz", "家庭天气收到恒温恒湿、空调的变更提醒");                  
                    // 恒温恒湿或空调状态发生改变
                    HomeWeatherSceneHelper.checkHomeWeatherScenes(RelationDevMgr.getRelations(),
                            AppRuntime.getInstance().deviceList, DeviceManager.getDumpDeviceList());
                    bindRooms();

                }
            } else if (action.equals("notice_room_data_refresh")) {
                // A full reload, which loadOnLogin itself ignores while a load is still running.
                loadOnLogin();
            }
        }
    }

    /**
     * Reached only from the optimize handler, which bindRooms sets only when the room has both a
     * scene and a device.
     */
    private static void toggleScene(UIRoomInfo ui) {
        if (!UserManager.isOnline() || !WiseDeviceManager.isCenterOnline()) {
            WiseDeviceManager.refreshMainActivity();
            Toast.makeText(context, "用户或主机离线，稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        // Tests the bound device's b_available flag, after the online checks.
        if (!ui.getRoomStatus().b_available) {
            Toast.makeText(context, "场景恒温恒湿设备异常", Toast.LENGTH_SHORT).show();
            return;
        }

        // The first action's addr is sent as the device id; with no actions a default SceneAction
        // supplies it.
        SceneAction sa = new SceneAction();
        if (ui.getSceneItem() != null && !ui.getSceneItem().action_list.isEmpty()) {
            sa = ui.getSceneItem().action_list.get(0);
        }
        // Flips the cached state: status 1 sends "close", any other value such as 0 sends "open".
        boolean open = ui.getSceneItem().scene_status != 1;
        setSceneWeather(context, ui.getSceneItem().scene_id, sa.addr, open);
    }

    /**
     * Public entry point; the callback uses the context passed in here, not the stored one, for
     * its toasts and main looper.
     */
    public static void setSceneWeather(Context context, String sceneId, String devId, boolean open) {
        // 下发命令
        SceneWeatherCallback callback = new SceneWeatherCallback(context, sceneId, open);
        DeviceControlUtil controlUtil = new DeviceControlUtil(callback);
        if (open) {
            controlUtil.sendCommand("scene_weather", "open", sceneId, devId, "", 0);
        } else {
            controlUtil.sendCommand("scene_weather", "close", sceneId, devId, "", 0);
        }
    }

    /**
     * Reports the command result on the main looper; only a success updates the cached scene
     * status, so the next toggle sends the opposite command.
     */
    private static class SceneWeatherCallback implements DeviceControlUtil.CommandCallback {

        private ApiResult result;
        private Context context;
        private boolean open;
        private String sceneId;

        public SceneWeatherCallback(Context context, String sceneId, boolean open) {
            this.context = context;
            this.sceneId = sceneId;
            this.open = open;
        }

        @Override
        public void onResult(ApiResult ret) {
            // Stored in a field so that the posted Runnable can read it on the main thread.
            result = ret;

            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (result.isSuccess()) {
                        if (open) {
                            Toast.makeText(context, "打开家庭天气成功", Toast.LENGTH_SHORT).show();
                            updateSceneStatus(sceneId, 1);
                        } else {
                            Toast.makeText(context, "关闭家庭天气成功", Toast.LENGTH_SHORT).show();
                            updateSceneStatus(sceneId, 0);
                        }
                    } else {
                        if (open) {
                            Toast.makeText(context, "打开家庭天气失败", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "关闭家庭天气失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Changes the SceneInfo that the matching room shares, stores the list back and notifies; it
     * stops at the first room bound to that scene.
     */
    private static synchronized void updateSceneStatus(String sceneId, int status) {
        List<UIRoomInfo> rooms = RoomCache.getRooms();
        for (UIRoomInfo r : rooms) {
            if (r.getSceneItem() == null) {
                continue;
            }

            if (r.getSceneItem().scene_id.equals(sceneId)) {
                r.getSceneItem().scene_status = status;
                RoomCache.setRooms(rooms);

                for (RoomListener listener : listeners) {
                    listener.onRoomsUpdated(rooms);
                }

                break;
            }
        }
    }



    /**
     * Takes a JSON push with cmd and cmd_content and acts only on scenes of type 3; a malformed
     * payload or a missing key ends in the catch below, which logs it.
     */
    private static void handlePush(String json_str) {
        LogManager.debug("HomeWeatherBiz", "base_data_change() json_str:" + json_str);

        // A null or empty payload is ignored.
        if (!TextUtils.isEmpty(json_str)) {
            try {
                JSONObject json = new JSONObject(json_str);
                String cmd = json.getString("cmd");

                if ("add.svc".equals(cmd) || "update.svc".equals(cmd)) {
                    JSONObject cmdContent = json.getJSONObject("cmd_content");
                    final String sceneId = cmdContent.getString("scene_id");
                    int sceneType = cmdContent.getInt("scene_type");

                    if (sceneType != 3) {
                        return;
                    }

                    // The scene query is a network call, so it runs off the receiver's thread;
                    // rebinding and reloading the readings follow only when it succeeds.
                    new Thread() {
                        public void run() {
                            ThreadUtil.setBackgroundThreadPriority();

                            ApiResult res = BaseServiceBiz.getSceneList(UserManager.getUserInfo(), "3", sceneId);
                            if (res.isSuccess()) {
                                bindRooms();
                                reloadTempHum();
                            }
                        }
                    }.start();
                } else if ("del.svc".equals(cmd)) {
                    JSONObject cmd_content = json.getJSONObject("cmd_content");
                    String scene_id = cmd_content.getString("scene_id");
                    int sceneType = cmd_content.getInt("scene_type");
                    if (sceneType == 3) {
                        // Removes the scene through the helper before rebinding, so the deleted
                        // scene's room comes out unbound.
                        HomeWeatherSceneHelper.deleteSceneById(RelationDevMgr.getRelations(), AppRuntime.getInstance().deviceList,
                                scene_id);
                        bindRooms();
                    }
                } else if ("update.status".equals(cmd)) {
                    JSONObject cmd_content = json.getJSONObject("cmd_content");
                    String scene_id = cmd_content.getString("scene_id");
                    int sceneType = cmd_content.getInt("scene_type");

                    if (sceneType == 3) {
                        int scene_status = cmd_content.getInt("status");
                        LogManager.debug("HomeWeatherBiz", "Home weather update.status status=" + scene_status);

                        // Status is updated first so the rebind and the reload see it.
                        HomeWeatherSceneHelper.updateSceneStatus(scene_id, scene_status);
                        bindRooms();
                        reloadTempHum();
                    }

                } else if ("biz.status".equals(cmd)) {
                    JSONObject cmd_content = json.getJSONObject("cmd_content");
                    final String sceneId = cmd_content.getString("scene_id");
                    String biz_status = cmd_content.getString("biz_status");

                    if (!TextUtils.isEmpty(biz_status)) {
                        // biz_status goes through Base64Util.decodeBase64, and the result must be a JSON object
                        // holding weather_state, temp and humi. update_time is optional and
                        // defaults to an empty string.
                        String bizStatus = Base64Util.decodeBase64(biz_status);
                        JSONObject bizJson = new JSONObject(bizStatus);
                        int weather_state = bizJson.getInt("weather_state"); // 天气状态

                        String temp = bizJson.getString("temp");
                        String humi = bizJson.getString("humi");
                        String update_time = "";
                        if (bizJson.has("update_time")) {
                            update_time = bizJson.getString("update_time");
                        }

                        // Upsert under the class lock: a record with the same scene id is updated
                        // in place, otherwise a new one is appended. For example, with only "s1"
                        // cached, a push for "s2" adds a second record.
                        synchronized (HomeWeatherManager.class) {
                            boolean isOk = false;
                            for (WeatherRecord tempHumInfo : tempHumInfos) {
                                if (tempHumInfo.sceneId.equals(sceneId)) {
                                    tempHumInfo.humi = humi;
                                    tempHumInfo.temp = temp;
                                    tempHumInfo.weatherState = weather_state;
                                    tempHumInfo.updateTime = update_time;
                                    isOk = true;
                                    break;
                                }
                            }

                            if (!isOk) {
                                WeatherRecord tempHumInfo = new WeatherRecord();
                                tempHumInfo.sceneId = sceneId;
                                tempHumInfo.humi = humi;
                                tempHumInfo.temp = temp;
                                tempHumInfo.weatherState = weather_state;
                                tempHumInfo.updateTime = update_time;
                                tempHumInfos.add(tempHumInfo);
                            }
                        }

                        // Rebinding ends in refreshRoomStatus, which shows the patched reading.
                        bindRooms();
                    }
                }
            } catch (Exception ex) {
                // Any parse or processing error ends here; no state is rolled back, so changes
                // made before the error remain.
                ex.printStackTrace();
                LogManager.error("HomeWeatherBiz", "处理PUSH通知出错了" + ex);
            }
        }
    }

    public static synchronized void addListener(RoomListener listener) {
        listeners.add(listener);
    }

    private static synchronized void clearListeners() {
        listeners.clear();
    }
}
