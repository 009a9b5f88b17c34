/*
 * Keeps the home screen's scene list in step with the server and turns each scene into a clickable
 * RoomItem tile. Static state is shared by every method: a main-thread Handler, the registered
 * receiver with its context, and a set of SceneListListener. Loads, server pushes and local
 * refresh broadcasts all end in notifyListeners, which hands SceneCache's current list to each
 * listener. Saving goes through setScene, then timer relations, then super-key device relations.
 * saveSceneAll runs these steps with retries and returns an ApiResult, while saveSetting runs them
 * from the edit screen's result Intent and reports through SaveSettingCallback.
 */
package com.brametra.mobile.ui.newmain.homeweather;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.biz.BaseServiceBiz;
import com.brametra.mobile.biz.RelationTimeBiz;
import com.brametra.mobile.d.model.CronTask;
import com.brametra.mobile.d.model.SceneAction;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.DeviceActionUtil;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.HomeWeatherSceneHelper;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.newmain.model.RoomItem;
import com.brametra.mobile.ui.newscene.SceneEditActivity;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.callback.TypedCallback;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.helper.ThreadUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.app.base.log.LogManager;
import org.json.JSONObject;
import com.brametra.mobile.service.ServiceActions;

public class SceneModuleBiz {
    /**
     * Bound to the main looper, so toasts and view changes posted from worker-thread callbacks run
     * on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * Set only by register and read by unregister; while it is still null, unregister returns at
     * once.
     */
    private static Context appContext = null;
    private static DataChangeReceiver receiver = null;
    
    /**
     * Guarded by synchronizing on the set itself. Because it is a HashSet, adding the same
     * listener twice keeps one entry, so that listener is notified once per change.
     */
    private static HashSet<SceneListListener> sceneListeners = new HashSet<SceneListListener>();
    
    // Context.RECEIVER_NOT_EXPORTED (API 33)
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;
    /**
     * Compared against Build.VERSION.SDK_INT so the overload that takes a flags argument is only
     * called on API 33 and later.
     */
    private static final int SDK_TIRAMISU = 33;
    
    /**
     * Each call replaces appContext and receiver with a new receiver instance. After two calls,
     * unregister only reaches the most recent receiver.
     */
    public static void register(Context context) {
        appContext = context;
        receiver = new DataChangeReceiver();
        IntentFilter filter = new IntentFilter();
        // The change action carries a server push in the json_str extra and the refresh action
        // carries a data_type extra; DataChangeReceiver dispatches on these two action strings.
        filter.addAction("com.brametra.data.change");
        filter.addAction("com.brametra.data.refresh");
        // From API 33 the receiver is registered not exported, so only broadcasts from this app
        // reach it. Earlier versions ask senders for the app's signature permission.
        if (Build.VERSION.SDK_INT >= SDK_TIRAMISU) {
            context.registerReceiver(receiver, filter, FLAG_RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
        }
    }
    
    /**
     * The fields are left set after unregistering. A second call therefore makes
     * unregisterReceiver throw IllegalArgumentException, which the empty catch absorbs.
     */
    public static void unregister() {
        if (appContext == null || receiver == null) {
            return;
        }
        try {
            appContext.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }
    
    //-------------------------------------------------------------------------------------------------
    //---------------------------------------------- 加载数据 ----------------------------------------
    //-------------------------------------------------------------------------------------------------
    public static void loadScenes(final TypedCallback<List<SceneInfo>> callback) {
        // The whole load runs on a ThreadUtil worker. On success the callback gets SceneCache's
        // list, which requestScenes has already pushed to listeners, so a caller that is also a
        // listener receives the list twice.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                ApiResult result;
                // Requests again while the result is retryable and the user is online. onStart and
                // the outcome both run on the worker thread.
                do {
                    result = requestScenes();
                } while(result.isRetryable() && UserManager.isOnline());
                if (callback != null) {
                    if (result.isSuccess()) {
                        // Reads the list from SceneCache rather than from result.data.
                        callback.onSuccess(SceneCache.getScenes());
                    } else {
                        callback.onFailure(result.code, result.message);
                    }
                }
            }
        });
    }

    /**
     * Fetches the full list, with empty filter arguments, where handlePushMessage passes "1" and
     * one scene id. On success it notifies listeners on the calling thread; on failure nobody is
     * notified and the result is only returned.
     */
    public static ApiResult requestScenes() {
        ApiResult result = BaseServiceBiz.getSceneList(UserManager.getUserInfo(), "", "");
        if(result.isSuccess()) {
            notifyListeners(SceneCache.getScenes());
        } 
        return result;
    }
    
    /**
     * 0全部可用，1部分不可用，2全部不可用
     * @param scene SceneInfo
     * @return
     */
    public static int getSceneState(SceneInfo scene) {
        // How the state is derived: a scene with no actions is 2 only for the normal template and
        // 0 otherwise. Otherwise each unavailable action is counted. If all of them are counted
        // the state is 2, if only some are counted it is 1, and if none are counted it is 0. Any
        // unavailable super-key relation device then raises a 0 to 1.
        int left = 0;
        DeviceManager.syncRemoteControlStatus();
        if (scene.action_list.isEmpty()) {
            if(scene.template_type == SceneInfo.SCENE_TEMPLATE_TYPE_NORMAL){
                left = 2;
            }
        } else {
            int count = 0;
            for (SceneAction action : scene.action_list) {
                // Central device types are looked up only in WiseDeviceManager and skip the mobile
                // and security exceptions below. A missing or unavailable central device is always
                // counted.
                if (DeviceTypes.isCentralDeviceType(action.dev_type)) {
                    DeviceInfo deviceInfo = WiseDeviceManager.getDeviceById(String.valueOf(action.dev_id));
                    if (deviceInfo == null || !deviceInfo.b_available) {
                        ++count;
                    }
                    continue;
                }
                
                DumbDevice deviceInfo = DeviceManager.getDeviceById(action.dev_id);
                // Actions with cmd_type "mobile" are never counted, whatever the state of their
                // device.
                if ((deviceInfo == null ||!deviceInfo.b_available) && !action.cmd_type.equals("mobile")) {
                    if (deviceInfo == null && "security".equals(action.cmd_type)) {
                        // 不计入不可用数
                    } else {
                        // A device absent from DeviceManager but known to WiseDeviceManager is not
                        // counted when dev_type is 10001.
                        DeviceInfo _devInfo = WiseDeviceManager.getDeviceById(String.valueOf(action.dev_id));
                        if (_devInfo != null && action.dev_type == 10001) {
                            // 不计入不可用数
                        } else {
                            ++count;
                        }
                    }
                }
            }
            // Example with 3 actions: a count of 3 gives 2, a count of 1 gives 1, and a count of 0
            // gives 0 before the relation-device check.
            if (count == scene.action_list.size()) {
                left = 2;
            } else {
                if (count > 0 && count < scene.action_list.size()) {
                    left = 1;
                }
                // This branch is only reached with left at 0 or 1, so the first known, unavailable
                // relation device returns 1. Devices missing from DeviceManager are ignored here.
                for (RelationDevice relationDevice: scene.scene_relationDev_list) {
                    // A non-numeric dev_id makes Integer.parseInt throw NumberFormatException out
                    // of this method and out of buildSceneItem.
                    DumbDevice device = DeviceManager.getDeviceById(Integer.parseInt(relationDevice.dev_id));
                    if (device != null && !device.b_available && (left == 1 || left == 0)){
                        return 1;
                    }
                }
            }
        }
        return left;
    }
    
    /**
     * 得到所有场景的list
     * @param context Context
     * @param sceneList SceneInfo
     * @return List<RoomItem>
     */
    public static List<RoomItem> buildSceneItems(final Context context, List<SceneInfo> sceneList) {
        // Returns one item per scene in the same order, and an empty list for empty input. Each
        // item is built with isSuoerkey true, so the super-key timer step runs for every scene.
        List<RoomItem> tempSceneList = new ArrayList<RoomItem>();
        for (final SceneInfo scene : sceneList) {
            RoomItem item = buildSceneItem(context, scene, true);
            tempSceneList.add(item);
        }
        return tempSceneList;
    }
    
    /**
     * 得到单个场景
     * @param context Context
     * @param scene 数据
     * @param isSuoerkey 设置超键
     */
    public static RoomItem buildSceneItem(final Context context, SceneInfo scene, boolean isSuoerkey) {
    	if (isSuoerkey) {
            // Runs before getSceneState, using the current relations and the runtime device list.
            scene.getSuperkeyTimer(RelationDevMgr.getRelations(), AppRuntime.getInstance().deviceList);
		}

        RoomItem item = new RoomItem();
        item.setTitle(scene.scene_name);
        // The state is computed once, when the item is built. The click listener later reads it
        // back through item.getLeft, so it stays as computed until the items are rebuilt.
        int states = getSceneState(scene);
        item.setLeft(states);
        item.setTop(scene.scene_status);
        item.setSelected(false);

        // Logo codes "1" to "8" each pick a drawable set, and any other code falls to the "other"
        // set. The four setters carry drawable ids: width gets the on image, height the reverse
        // image, spanCount the off image and position the coloured animal image. Code "3" uses its
        // on image for both width and height.
        String sceneLogo = scene.scene_logo;               
        if(sceneLogo.equals("6")) {
            item.setWidth(R.drawable.img_scene_back_home_on);
            item.setHeight(R.drawable.img_scene_back_home_reverse);
            item.setSpanCount(R.drawable.img_scene_back_home_off);
            item.setPosition(R.drawable.img_animal_scene_pink);
        } else if (sceneLogo.equals("4")) {
            item.setWidth(R.drawable.img_scene_leave_home_on);
            item.setHeight(R.drawable.img_scene_leave_home_reverse);
            item.setSpanCount(R.drawable.img_scene_leave_home_off);
            item.setPosition(R.drawable.img_animal_scene_orange);
        } else if (sceneLogo.equals("5")) {
            item.setWidth(R.drawable.img_scene_watch_movie_on);
            item.setHeight(R.drawable.img_scene_watch_movie_reverse);
            item.setSpanCount(R.drawable.img_scene_watch_movie_off);
            item.setPosition(R.drawable.img_animal_scene_green);
        } else if (sceneLogo.equals("1")) {
            item.setWidth(R.drawable.img_scene_sleep_on);
            item.setHeight(R.drawable.img_scene_sleep_reverse);
            item.setSpanCount(R.drawable.img_scene_sleep_off);
            item.setPosition(R.drawable.img_animal_scene_purple);
        } else if (sceneLogo.equals("2")) {
            item.setWidth(R.drawable.img_scene_wake_up_on);
            item.setHeight(R.drawable.img_scene_wake_up_reverse);
            item.setSpanCount(R.drawable.img_scene_wake_up_off);
            item.setPosition(R.drawable.img_animal_scene_blue);
        } else if(sceneLogo.equals("3")) {
            item.setWidth(R.drawable.img_scene_sos_on);
            item.setHeight(R.drawable.img_scene_sos_on);
            item.setSpanCount(R.drawable.img_scene_sos_off);
            item.setPosition(R.drawable.img_animal_scene_red);
        } else if (sceneLogo.equals("7")) {
            item.setWidth(R.drawable.img_scene_music_on);
            item.setHeight(R.drawable.img_scene_music_reverse);
            item.setSpanCount(R.drawable.img_scene_music_off);
            item.setPosition(R.drawable.img_animal_scene_orange);
        } else if (sceneLogo.equals("8")) {
            item.setWidth(R.drawable.img_scene_visitor_on);
            item.setHeight(R.drawable.img_scene_visitor_reverse);
            item.setSpanCount(R.drawable.img_scene_visitor_off);
            item.setPosition(R.drawable.img_animal_scene_purple);
        } else {
            item.setWidth(R.drawable.img_scene_other_on);
            item.setHeight(R.drawable.img_scene_other_reverse);
            item.setSpanCount(R.drawable.img_scene_other_off);
            item.setPosition(R.drawable.img_animal_scene_green);
        }

        item.setOnClickListener(createItemClickListener(context, scene, item));
        return item;
    }
    
    /**
     * 根据Type得到默认场景名称
     * @param sceneType
     * @return
     */
    public static String getSceneTitle(String sceneType) {
		// Uses the same code-to-scene mapping as the logo branch in buildSceneItem. An unmatched
		// code returns the custom-scene title.
		if (sceneType.equals("6")) {
            return "回家场景";
		} else if (sceneType.equals("4")) {
            return "离家场景";
		} else if (sceneType.equals("5")) {
            return "观影场景";
		} else if(sceneType.equals("1")) {
            return "睡觉场景";
		} else if (sceneType.equals("2")) {
            return "起床场景";
        } else if (sceneType.equals("3")) {
            return "SOS场景";
        } else if (sceneType.equals("7")) {
            return "音乐场景";
        } else if (sceneType.equals("8")) {
            return "访客场景";
        } else {
            return "自定义场景";
        }
    }
    
    /**
     * Item点击事件
     * 离线时执行会提示，在线时，编辑或执行
     * @param context
     * @param scene
     * @return
     */
    private static View.OnClickListener createItemClickListener(final Context context,
    		final SceneInfo scene, final RoomItem item) {
        // A click acts only when both the user and the central host are online. Otherwise the main
        // screen is refreshed and an offline toast is shown.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.isOnline() && WiseDeviceManager.isCenterOnline()) {
                    // For state 2 the context is cast to Activity, so the context passed to
                    // buildSceneItem must be an Activity for such items.
                    if (item.getLeft() == 2) {
                        //状态为2时去编辑，而非执行 
                        SceneEditActivity.start((Activity) context, scene, false);
                    } else {
                        executeScene(context, scene);
                    }
                } else {
                    // Posted to the main handler, so the toast and refresh work even if onClick is
                    // invoked off the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            WiseDeviceManager.refreshMainActivity();
                            Toast.makeText(context, "用户或主机离线，稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
    }
    
    //-------------------------------------------------------------------------------------------------
    //----------------------------------------------- 执行场景 --------------------------------------
    //-------------------------------------------------------------------------------------------------
    /**
     * 执行场景
     * @param context
     * @param scene
     */
    public static void executeScene(Context context, SceneInfo scene) {
        // Passes no animation view, so only the result toast follows execution.
        executeScene(context, scene, null);
    }

    // 执行场景，结束后隐藏动画视图
    public static void executeScene(final Context context, final SceneInfo scene, final ImageView imageView) {
        // The command payload holds the scene id and name. A put failure is swallowed, and
        // whatever was put so far is still sent.
        JSONObject json = new JSONObject();
        try {
            json.put("scene_id", scene.scene_id);
            json.put("scene_name", scene.scene_name);
        } catch (Exception e) {
        }
        // super.onResult posts the result toast first, and this override then posts hiding of the
        // view, so both run on the main thread in that order. A null imageView means only the
        // toast appears.
        DeviceControlUtil deviceControlUtil = new DeviceControlUtil(new SceneExecuteCallback(context) {
            @Override
            public void onResult(ApiResult result) {
                super.onResult(result);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imageView != null) {
                            imageView.clearAnimation();
                            imageView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        // Sends the scene execute command with the JSON text. The three trailing arguments are
        // passed as empty strings and 0.
        deviceControlUtil.sendCommand("scene_normal", "execute", json.toString(), "", "", 0);
    }
    
    /**
     * Stores the caller's context for showing toasts. The result is kept in a field and read back
     * by the posted runnable on the main thread.
     */
    private static class SceneExecuteCallback  implements DeviceControlUtil.CommandCallback {
        private Context context;
        public SceneExecuteCallback(Context context) {
            this.context = context;
        }
        
        private ApiResult result;
        @Override
        public void onResult(ApiResult result) {
            this.result = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (SceneExecuteCallback.this.result.isSuccess()) {
                        Toast.makeText(context, "场景执行成功", Toast.LENGTH_SHORT).show();
                    } else if (SceneExecuteCallback.this.result.code == 156){
                        Toast.makeText(context, "场景正在执行，请稍后再试", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "场景执行失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

      /*
     * 以下 场景变化，监听 
     */
    
    //Sence 场景变化监听。
    public interface SceneListListener {
        /**
         * Receives SceneCache's list as it is at the time of the notification, on whatever thread
         * notified.
         */
        public void onScenesChanged(List<SceneInfo> scenes);
    }
        
    /**
     * Listeners run on the caller's thread: a worker thread after a load or push, the main thread
     * from the receiver. A listener added or removed during the callback takes effect from the
     * next notification.
     */
    private static void notifyListeners(List<SceneInfo> list) {
        // The listeners are copied under the lock and called outside it. A listener can therefore
        // add or remove listeners without a ConcurrentModificationException, and callbacks never
        // run while the lock is held.
        List<SceneListListener> snapshot;
        synchronized (sceneListeners) {
            snapshot = new ArrayList<SceneListListener>(sceneListeners);
        }
        Iterator<SceneListListener> iter = snapshot.iterator();
        while(iter.hasNext()) {
            SceneListListener listener = iter.next();
            listener.onScenesChanged(list);
        }
    }
        
    /**
     * Adding an already registered listener has no effect.
     */
    public static void addOnSceneLoadListener(SceneListListener listener) {
        synchronized (sceneListeners) {
            sceneListeners.add(listener);
        }
    }
    
    /**
     * Removing a listener that is not registered has no effect.
     */
    public static void removeOnSceneLoadListener(SceneListListener listener) {
        synchronized (sceneListeners) {
            sceneListeners.remove(listener);
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread. All three known refresh
     * types only re-notify listeners with the cached list, and any other data_type is ignored.
     */
    private static class DataChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.brametra.data.change")) {
                handlePushMessage(intent.getStringExtra("json_str"));
            } else if (action.equals("com.brametra.data.refresh")) {
                String data_type = intent.getStringExtra("data_type");
                if (data_type.equals("data_refresh_relation")) {
                    LogManager.debug("SceneModuleBiz", "onReceive() 设备关联关系，时钟关联关系变化");
                    notifyListeners(SceneCache.getScenes());
                } else if (data_type.equals("data_refresh_device_all")) {
                    LogManager.debug("SceneModuleBiz", "onReceive() 设备信息变更");
                    notifyListeners(SceneCache.getScenes());
                } else if (data_type.equals("data_refresh_scene_module")) {
                    notifyListeners(SceneCache.getScenes());
                }
            }
        }
    }
    
    // 处理服务器推送的场景变化
    private static void handlePushMessage(final String json_str) {
        // Expects JSON with cmd and a cmd_content object holding scene_id and scene_type, plus
        // status for update.status. A missing key throws JSONException, which the catch below
        // logs, and nothing is notified.
        LogManager.debug("SceneModuleBiz", "base_data_change() json_str:" + json_str);
        if (TextUtils.isEmpty(json_str)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(json_str);
            String cmd = json.getString("cmd");
            if ("add.svc".equals(cmd) || "update.svc".equals(cmd)) {
                JSONObject _json = json.getJSONObject("cmd_content");
                final String _scene_id = _json.getString("scene_id");
                int scene_type = _json.getInt("scene_type");
                // add.svc and update.svc re-fetch only that scene, and only for scene_type 1. The
                // request runs on a new thread because this method runs on the receiver's main
                // thread.
                if (scene_type == 1) {
                    new Thread() {
                        @Override
                        public void run() {
                            ThreadUtil.setBackgroundThreadPriority();
                            // The "1" filter with the scene id asks for the single changed scene
                            // rather than the full list fetched by requestScenes.
                            ApiResult result = BaseServiceBiz.getSceneList(UserManager.getUserInfo(), "1", _scene_id);
                            if(result.isSuccess()) {
                                notifyListeners(SceneCache.getScenes());
                            } 
                        }
                    }.start();
                }
            } else if ("del.svc".equals(cmd)) {
                JSONObject _json = json.getJSONObject("cmd_content");
                String _scene_id = _json.getString("scene_id");
                int scene_type = _json.getInt("scene_type");//目前只处理，一般情景  scene_type == 1
                
                // Deletion is applied locally without any network call, so listeners are notified
                // at once on the main thread.
                if (scene_type == 1) {
                    HomeWeatherSceneHelper.deleteSceneById(RelationDevMgr.getRelations(), AppRuntime.getInstance().deviceList, _scene_id);
                    notifyListeners(SceneCache.getScenes());                    
                }
            } else if("update.status".equals(cmd)) {
                JSONObject _json = json.getJSONObject("cmd_content");
                String _scene_id = _json.getString("scene_id");
                int scene_type = _json.getInt("scene_type");
                if (scene_type == 1) {
                    int status = _json.getInt("status");
                    HomeWeatherSceneHelper.updateSceneStatus(_scene_id, status);
                    notifyListeners(SceneCache.getScenes());
                } else if(scene_type == 9) {
                    int status = _json.getInt("status");
                    HomeWeatherSceneHelper.updateSceneStatus(_scene_id, status);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.error("SceneModuleBiz", "处理PUSH通知出错了" + e);
        }
    }
           
    //-------------------------------------------------------------------------------------------------
    //---------------------------------------------- 保存场景 -----------------------------------------------
    //-------------------------------------------------------------------------------------------------
	//最干净的上传更新，一个场景
    public static ApiResult saveScene(SceneInfo scene) {
    	// A fresh ApiResult is returned. A transport failure copies its code, a non-zero ret
    	// becomes the code, and a response that cannot be parsed gives code 600. On success, data
    	// holds the scene_id from the response.
    	ApiResult result = new ApiResult();
        ApiResult result2 = BaseServiceBiz.setScene(UserManager.getUserInfo(), scene);
        if (!result2.isSuccess()) {
        	result.code = result2.code;
        	return result;
        }
        
        JSONObject response = (JSONObject) result2.data;
        try {
            int ret = response.getInt("ret");
            if (ret != 0) {
            	result.code = ret;
            	return result;
            }
            String scene_id = response.getString("scene_id");
            result.data = scene_id;
        } catch (Exception e) {
            LogManager.errorWithException("SceneModuleBiz", e);
            result.code = 600;
            return result;
        }
        
        return result;
    }
    
    //定时器接口：
    public static ApiResult saveTimers(SceneInfo scene) {
    	// Handles each CronTask in order. An empty cron_tab with a timer_id deletes that timer,
    	// and any non-empty cron_tab is set with the timer_id passed as is, even when empty. When
    	// both are empty nothing is sent. The first failure returns its code, and the timers
    	// already handled stay applied.
    	ApiResult result = new ApiResult();
    	if (scene.scene_relationTime_list.isEmpty()) {
        	return result;
    	}
        for (int i = 0; i < scene.scene_relationTime_list.size(); ++i) {
            CronTask cron = scene.scene_relationTime_list.get(i);
            ApiResult result2 = new ApiResult();
            if (TextUtils.isEmpty(cron.cron_tab) && !TextUtils.isEmpty(cron.timer_id)) {
                result2 = RelationTimeBiz.delRelationTime(UserManager.getUserInfo(), cron.timer_id);
            } else if (!TextUtils.isEmpty(cron.cron_tab) && !TextUtils.isEmpty(cron.timer_id)
                    || !TextUtils.isEmpty(cron.cron_tab) && TextUtils.isEmpty(cron.timer_id)) {
                result2 = RelationTimeBiz.setRelationTime(UserManager.getUserInfo(), cron.timer_id, null, scene.scene_id,
                        cron.cron_tab, cron.param);
            }
            if (!result2.isSuccess()) {
            	result.code = result2.code;
            	return result;
            }
        }
        return result;
    }
    
    //保存场景的超键关联
    public static ApiResult saveDevices(SceneInfo scene) {
    	ApiResult result = new ApiResult();
        // A null relation list is replaced by an empty list on the scene itself before being sent
        // to setRelationsForScene.
        if (scene.scene_relationDev_list == null) {
            scene.scene_relationDev_list = new ArrayList<RelationDevice>();
        }
        ApiResult result2 = RelationDevMgr.setRelationsForScene(scene.scene_id, null, scene.scene_relationDev_list);
        if (!result2.isSuccess()) {
        	result.code = result2.code;
        }
    	return result;
    }
    
    //全套，接口
    public static ApiResult saveSceneAll(SceneInfo scene) {
    	// Three steps with their own retry loops. A failed scene save returns at once. A timer
    	// failure is recorded, but the relation step still runs, and its error is kept only when
    	// no earlier error was recorded, so the first failure is the one reported.
    	ApiResult result = new ApiResult();
    	//1
    	ApiResult saveSceneResult;
        // Repeats while the result is retryable and the user is online; a success, a non-retryable
        // failure or going offline leaves the loop.
        do {
        	saveSceneResult = saveScene(scene);
        } while (saveSceneResult.isRetryable() && UserManager.isOnline());
        
        
        if(!saveSceneResult.isSuccess()){
        	result.code = saveSceneResult.code;
        	result.message = saveSceneResult.message;
        	return result;
        }
        
        //2
        scene.scene_id = (String) saveSceneResult.data;
        // scene_id was written back from the save response above, so timers and relations attach
        // to the saved id, including the id of a newly created scene.
        ApiResult saveTimersResult;
        do {
        	saveTimersResult = saveTimers(scene);
        } while (saveTimersResult.isRetryable() && UserManager.isOnline());
        if (!saveTimersResult.isSuccess()) {
        	result.code = saveTimersResult.code;
        	result.message = saveTimersResult.message;
        }
        
        
        //3
        ApiResult s;
        do {
        	 s = saveDevices(scene);
        } while (s.isRetryable() && UserManager.isOnline());
        if (result.isSuccess() && !s.isSuccess()) {
        	result.code = s.code;
        	result.message = s.message;
        }
        return result;
    }
    
    //读取场景编辑返回的Intent，保存修改
    public static void saveSetting(Intent intent, final SaveSettingCallback callback) {
        // Returns silently, calling no callback, when there is no Intent or no b_change extra.
        // Once b_change is present, the other three flag extras must be present too, because each
        // one is unboxed to boolean.
        if (intent == null) {
            return;
        }
        if (intent.getSerializableExtra("b_change") == null) {
            return;
        }
        boolean b_change = (Boolean) intent.getSerializableExtra("b_change");
        boolean b_scene_change = (Boolean) intent.getSerializableExtra("b_scene_change");
        boolean b_time_change = (Boolean) intent.getSerializableExtra("b_time_change"); //手动选择时间
        boolean b_superkey_change = (Boolean) intent.getSerializableExtra("b_superkey_change");//超键修改
        final SceneInfo scene = (SceneInfo) intent.getSerializableExtra("scene_content");
        // When nothing changed or no scene came back, onExit runs on the calling thread; otherwise
        // every callback runs on the worker thread below.
        if (b_change && scene != null) {
            new Thread() {
                @Override
                public void run() {
                    ThreadUtil.setBackgroundThreadPriority();
                    // A scene with an empty id is treated as new, and new scenes are always saved
                    // whatever b_scene_change says.
                    boolean b_new = TextUtils.isEmpty(scene.scene_id); //是否新建场景
                    String _scene_id = scene.scene_id;
                    if (b_scene_change || b_new) {
                        // The cached copy is read before the save, so the SOS action before the
                        // edit can be compared with the edited one.
                        SceneInfo old_scene = SceneCache.getScene(_scene_id);
                        SceneInfo new_scene = scene;
                        ApiResult result = BaseServiceBiz.setScene(UserManager.getUserInfo(), scene);
                        if (!result.isSuccess()) {
                            LogManager.error("SceneModuleBiz", "saveSceneSetting() BaseServiceBiz.setService 出错，code=" + result.code + ", msg=" + result.message);
                            callbackResult(b_new, false, b_new ? (result.isRetryable() ? "场景添加失败，网络异常" : "场景添加失败, code=" + result.code)
                                    : (result.isRetryable() ? "场景修改失败，网络异常" : "场景修改失败, code=" + result.code));
                            return;
                        }
                        JSONObject response = (JSONObject) result.data;
                        try {
                            int ret = response.getInt("ret");
                            if (ret != 0) {                                
                                callbackResult(b_new, false, b_new ? "场景添加失败, code=" + ret : "场景修改失败, code=" + ret);
                                return;
                            }
                            // The server's id replaces the local one, so timers and relations
                            // below use the id of a newly created scene. Exceptions after the ret
                            // check are only logged, and the flow continues with whatever id was
                            // set.
                            _scene_id = response.getString("scene_id");
                            SceneAction oldA = DeviceActionUtil.findSosAction(old_scene);
                            SceneAction newA = DeviceActionUtil.findSosAction(new_scene);
                            DeviceActionUtil.compareSosUsers(UserManager.getUserInfo(), oldA, newA);
                        } catch (Exception e) {
                            LogManager.errorWithException("SceneModuleBiz", e);
                        }
                    }
                    // Applies the same per-timer rule as saveTimers, but without retries, and
                    // stops with a failure callback at the first timer that fails.
                    if (b_time_change && !scene.scene_relationTime_list.isEmpty()) { //保存系列时间
                        for (int i = 0; i < scene.scene_relationTime_list.size(); ++i) {
                            CronTask cron = scene.scene_relationTime_list.get(i);
                            ApiResult result2 = new ApiResult();
                            if (TextUtils.isEmpty(cron.cron_tab) && !TextUtils.isEmpty(cron.timer_id)) {
                                result2 = RelationTimeBiz.delRelationTime(UserManager.getUserInfo(), cron.timer_id);
                            } else if (!TextUtils.isEmpty(cron.cron_tab)&& !TextUtils.isEmpty(cron.timer_id)
                                    || !TextUtils.isEmpty(cron.cron_tab) && TextUtils.isEmpty(cron.timer_id)) {
                                result2 = RelationTimeBiz.setRelationTime(UserManager.getUserInfo(), cron.timer_id, null, _scene_id, cron.cron_tab, cron.param);
                            }
                            if (!result2.isSuccess()) {
                                LogManager.error("SceneModuleBiz", "saveSceneSetting() 时间关联 " + result2.message);
                                callbackResult(b_new, false, b_new ? (result2.isRetryable() ? "场景添加时间失败，网络异常" : "场景添加时间失败，code=" + result2.code)
                                        : (result2.isRetryable() ? "场景修改时间失败，网络异常" : "场景修改时间失败，code=" + result2.code));
                                return;
                            }
                        }
                    }
                    // Super-key relations are saved only when flagged, and a null list is sent as
                    // an empty one.
                    if (b_superkey_change) {
                        if (scene.scene_relationDev_list == null) {
                            scene.scene_relationDev_list = new ArrayList<RelationDevice>();
                        }
                        ApiResult result2 = RelationDevMgr.setRelationsForScene(_scene_id, null, scene.scene_relationDev_list);
                        if (!result2.isSuccess()) {
                            LogManager.error("SceneModuleBiz", "saveSceneSetting() 超键关联 " + result2.message);
                            callbackResult(b_new, false, b_new ? (result2.isRetryable() ? "场景添加关联超键失败，网络异常" : "场景添加关联超键失败，code=" + result2.code) 
                                    : (result2.isRetryable() ? "场景修改关联超键失败，网络异常" : "场景修改关联超键失败，code=" + result2.code));
                            return;
                        }
                    }
                    callbackResult(b_new, true, b_new ? "场景添加成功" : "场景修改成功");
                }
                // Maps whether the scene is new and whether saving succeeded onto one of the four
                // add or modify callbacks. A null callback drops the result.
                private void callbackResult(boolean b_new, boolean success, String msg) {
                    if (callback != null) {
                        if (b_new) {
                            if (success) {
                                callback.onAddSuccess();
                            } else {
                                callback.onAddFailed(msg);
                            }
                        } else {
                            if (success) {
                                callback.onModifySuccess();
                            } else {
                                callback.onModifyFailed(msg);
                            }
                        }
                    }
                }
            }.start();
        } else {
            if (callback != null) {
                callback.onExit();
            }
        }
        // Logs every flag on both branches; when saving runs, this log comes before the worker has
        // finished.
        LogManager.debug("SceneModuleBiz", "saveSetting() 退出场景编辑 b_change:" + b_change + ", b_scene_change:"
                + b_scene_change + ", b_time_change:" + b_time_change + ", b_superkey_change:" + b_superkey_change);
    }
    
    /**
     * A saving run ends with exactly one of the first four methods, called on its worker thread.
     * onExit is called instead when the Intent asks for no save.
     */
    public interface SaveSettingCallback {
        public void onAddSuccess();
        public void onAddFailed(String msg);
        public void onModifySuccess();
        public void onModifyFailed(String msg);
        public void onExit();
    }
}
