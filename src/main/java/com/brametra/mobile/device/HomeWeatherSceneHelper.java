/*
 * Keeps the in-memory scene cache, relation list and cron list in step for weather scenes, and
 * talks to the server for their status and changes. Deleting or checking a scene first strips its
 * relations and cron tasks by scene_id through removeSceneRelations, then removes the scene from
 * SceneCache, so callers pass in the same lists they hold. checkHomeWeatherScenes validates each
 * linkage scene against the device list and either drops it or hands it to a background thread
 * that rebuilds its devices and actions and posts it with BaseServiceBiz.setScene.
 * queryHomeWeatherStatus posts a status query and turns the Base64-encoded status entries into
 * WeatherRecord objects.
 */
package com.brametra.mobile.device;

import android.text.TextUtils;

import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.biz.BaseServiceBiz;
import com.brametra.mobile.d.model.ClimateScene;
import com.brametra.mobile.d.model.CronTask;
import com.brametra.mobile.d.model.DependDevice;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;
import org.app.util.codec.base64.Base64Util;
import org.app.core.net.http.HttpUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 家庭天气场景辅助工具类
 */
public class HomeWeatherSceneHelper {

    /**
     * 删除指定的场景
     * 
     * @param relations
     * @param crons
     * @param scene_id
     * @return
     */
    public static boolean deleteSceneById(List<RelationDevice> relations, List<CronTask> crons, String scene_id) {
        LogManager.debug(TAG, "delSceneBySceneId() 同步服务，从本地内存删除场景scene_id:" + scene_id);
        boolean scene_deleted = false;
        // The cache lookup decides the result: a scene not in SceneCache returns false and leaves
        // both lists untouched.
        SceneInfo scene_find = SceneCache.getScene(scene_id);
        if (scene_find != null) {
            // 此场景关联的时钟和定时等数据需要删除
            removeSceneRelations(relations, crons, scene_id);
            // 删除关联的定时和时钟等数据，接下来删除场景本身
            SceneCache.removeScene(scene_id);
            // 成功删除
            scene_deleted = true;
        }
        return scene_deleted;
    }

    /**
     * 更新场景开关状态
     * 
     * @param scene_id
     * @param scene_status
     * @return
     */
    public static boolean updateSceneStatus(String scene_id, int scene_status) {
        // 更新本地内存开关状态
        List<SceneInfo> scene_list = SceneCache.getScenes();
        // Only the first scene with a matching id is changed, and SceneCache.updateScene is called
        // only when the status really differs. The result is true even when no scene matched.
        for (SceneInfo scene_item : scene_list) {
            if (scene_item.scene_id.equals(scene_id)) {
                if (scene_item.scene_status != scene_status) {
                    scene_item.scene_status = scene_status;
                    SceneCache.updateScene(scene_item);
                }
                break;
            }
        }
        return true;
    }

    /**
     * 查询指定家庭天气场景的业务状态信息
     * 
     * @param account_info
     * @param scene_id
     * @return with WeatherStatus result data
     */
    public static ApiResult queryHomeWeatherStatus(AccountInfo account_info, String scene_id) {
        // Query parameters are appended as they are from the account fields; the scene id travels
        // in the JSON body instead.
        String complete_url = AppConfig.HOME_WEATHER_URL + "?eventID=qry.biz_status";
        complete_url += "&MOBILE=" + account_info.mobile;
        complete_url += "&HOME_ID=" + account_info.home_id;
        complete_url += "&APP_ID=" + account_info.app_id;
        complete_url += "&SID=" + account_info.session_id;
        complete_url += "&CID=" + account_info.channel_id;
        // 日志中隐藏会话id
        LogManager.debug(TAG, "queryTempHum() complete_url：" + complete_url.replace("&SID=" + account_info.session_id, "&SID=***"));
        // If building the body throws, the error is logged and the request is still sent with
        // whatever fields were already set.
        JSONObject json_req = new JSONObject();
        try {
            json_req.put("mobile", account_info.mobile);
            json_req.put("scene_id", scene_id);
            LogManager.debug(TAG, "queryTempHum() json_req：" + json_req);
        } catch (JSONException e) {
            e.printStackTrace();
            LogManager.errorWithException(TAG, e);
        }
        ApiResult result_data = HttpUtils.postBizRet(complete_url, json_req);
        // On success, data is replaced: it goes from the response JSONObject to a List of
        // ClimateScene.WeatherRecord. Callers must check isSuccess before casting it.
        if (result_data.isSuccess()) {
            try {
                // 结果数据转换
                JSONObject json_result = (JSONObject) result_data.data;
                // A count of 0 skips reading scene_biz_list, so data becomes an empty list.
                // Otherwise the array length, not count, sets how many entries are read.
                int wt_count = json_result.getInt("count");
                LogManager.debug(TAG, "queryTempHum() 查询温湿度和家庭天气状态返回个数：" + wt_count);
                // 解析查询结果数组
                List<ClimateScene.WeatherRecord> scene_wt_st_list = new ArrayList<ClimateScene.WeatherRecord>();
                if (wt_count > 0) {
                    JSONArray wt_array = json_result.getJSONArray("scene_biz_list");
                    for (int i = 0; i < wt_array.length(); i++) {
                        JSONObject json_item = wt_array.getJSONObject(i);
                        String scene_id_find = json_item.getString("scene_id");
                        String biz_status_str = json_item.getString("biz_status");
                        // Entries with an empty biz_status are skipped, so the list can be shorter
                        // than the array; each kept entry is Base64-decoded to JSON text holding
                        // weather_state, temp, humi and an optional update_time.
                        if (!TextUtils.isEmpty(biz_status_str)) {
                            String biz_status = Base64Util.decodeBase64(biz_status_str);
                            JSONObject json_biz_status = new JSONObject(biz_status);
                            int weather_state = json_biz_status.getInt("weather_state");
                            String temp = json_biz_status.getString("temp");
                            String humi = json_biz_status.getString("humi");
                            // 保存天气状态数据
                            ClimateScene.WeatherRecord scene_wt_status = new ClimateScene.WeatherRecord();
                            scene_wt_status.sceneId = scene_id_find;
                            scene_wt_status.weatherState = weather_state;
                            scene_wt_status.temp = temp;
                            scene_wt_status.humi = humi;
                            // Without update_time the record keeps its default value for that
                            // field.
                            if (json_biz_status.has("update_time")) {
                                scene_wt_status.updateTime = json_biz_status.getString("update_time");
                            }
                            scene_wt_st_list.add(scene_wt_status);
                        }
                    }
                }
                result_data.data = scene_wt_st_list;
            } catch (Exception ex) {
                ex.printStackTrace();
                LogManager.errorWithException(TAG, ex);
                // Any parse failure, including a missing key, leaves data as the raw response
                // object and sets code to 130.
                result_data.code = 130;
            }
        }

        return result_data;
    }

    /**
     * 检查家庭天气场景是否存在，需确保只有一个恒温恒湿设备关联的空调时： <br/>
     * . 如果空调，同时关联了恒温恒湿设备，则加入空调到场景关联设备列表 <br/>
     * . 如果非空调设备，则删除此家庭天气场景，及关联的联动关系和时钟 <br/>
     * 
     * @param relation_list
     * @param cron_list
     * @param dev_list
     * @return
     */
    public static boolean checkHomeWeatherScenes(final List<RelationDevice> relation_list, final List<CronTask> cron_list, final List<DumbDevice> dev_list) {
        // 本地缓存家庭天气场景
        List<ClimateScene> linkageScenes = SceneCache.getLinkageScenes();
        // Each cached linkage scene takes one of three paths by its number of depend devices: none
        // removes it, one is validated, and two or more are left unchanged.
        for (ClimateScene climateScene : linkageScenes) {
            LogManager.debug(TAG, "checkConstantTempHum() 家庭天气检查");
            if (climateScene.depend_dev_list.size() == 0) {
                // 恒温恒湿场景被删除，需要删除关联的时钟和联动关系
                // 也有可能一个设备都不存在了
                LogManager.debug(TAG, "checkConstantTempHum() 家庭天气场景没有主设备，需要删除scene_id:" + climateScene.scene_id);
                removeSceneRelations(relation_list, cron_list, climateScene.scene_id);
                // 删除关联的定时和时钟等数据，接下来删除场景本身
                SceneCache.removeScene(climateScene.scene_id);
            } else if (climateScene.depend_dev_list.size() == 1) {
                // 查找依赖恒温恒湿设备
                DumbDevice ctl_dev = DumpDevMgr.findDeviceById(dev_list, Integer.parseInt(climateScene.depend_dev_list.get(0).dev_id));
                // The single depend device must exist in dev_list, have dev_type 13 and ctl_type
                // "99", and share the scene's address; failing any test removes the scene as with
                // an empty list. dev_id goes through Integer.parseInt, so a non-numeric id throws
                // out of this method.
                if (ctl_dev != null && ctl_dev.dev_type == 13 && ctl_dev.ctl_type.equals("99")
                        && climateScene.dev_addr.equals(ctl_dev.addr_str)) {
                    LogManager.debug(TAG, "checkConstantTempHum() 家庭天气场景只有恒温恒湿设备");
                    // 比较恒温恒湿设备关联的空调是否存在
                    for (DumbDevice tmp_dev : dev_list) {
                        // Only the first device at the same address whose ctl_type is "空调" is
                        // used; if there is none, the scene stays as it is.
                        if (tmp_dev.addr_str.equals(ctl_dev.addr_str) && tmp_dev.ctl_type.equals("空调")) {
                            LogManager.debug(TAG, "checkConstantTempHum() 恒温恒湿设备关联的空调在设备列表中存在，但是在场景依赖设备中不存在，添加场景中的动作");
                            // 加入空调到场景关联设备列表
                            autoReplaceHomeWeatherScene(climateScene, ctl_dev, tmp_dev);
                            break;
                        }
                    }
                } else {
                    LogManager.debug(TAG, "checkConstantTempHum() 家庭天气场景没有主设备，需要删除scene_id:" + climateScene.scene_id);
                    removeSceneRelations(relation_list, cron_list, climateScene.scene_id);
                    // 删除关联的定时和时钟等数据，接下来删除场景本身
                    SceneCache.removeScene(climateScene.scene_id);
                }
            }
        }
        // Returns true whatever was removed or rebuilt.
        return true;
    }

    /**
     * Changes sceneItem on a new low-priority thread and returns true at once, before the server
     * call finishes; the outcome of setScene is only logged.
     */
    private static boolean autoReplaceHomeWeatherScene(final ClimateScene sceneItem, final DumbDevice oldDev, final DumbDevice newDev) {
        // 在后台线程中重建场景依赖设备并提交到服务器
        Thread thread = new Thread() {
            @Override
            public void run() {
                // 设为低优先级后台线程
                ThreadUtil.setBackgroundThreadPriority();

                // 清理场景关联设备
                sceneItem.depend_dev_list.clear();
                // Both lists are rebuilt from scratch, so any earlier depend devices and actions
                // are dropped.
                sceneItem.action_list.clear();
                // 设置依赖设备
                DependDevice dependDev = new DependDevice();
                dependDev.dev_id = "" + oldDev.dev_id;
                // oldDev is stored as the main device with flag "1"; newDev, when given, is added
                // with flag "0" and becomes the source of the single action.
                dependDev.main_flag = "1";
                sceneItem.depend_dev_list.add(dependDev);
                // 设置新的设备地址和设备id值
                sceneItem.dev_addr = oldDev.addr_str;
                sceneItem.dev_id = oldDev.dev_id;

                // From checkHomeWeatherScenes newDev is never null; with null the scene keeps only
                // the main device and no actions.
                if (newDev != null) {
                    // 创建新的依赖设备
                    DependDevice ndependDev = new DependDevice();
                    ndependDev.dev_id = "" + newDev.dev_id;
                    ndependDev.main_flag = "0";
                    sceneItem.depend_dev_list.add(ndependDev);
                    // 添加新的动作
                    sceneItem.action_list.add(DeviceActionUtil.actionFromDevice(newDev));
                }

                // 提交场景到服务器
                ApiResult result = BaseServiceBiz.setScene(UserManager.getUserInfo(), sceneItem);
                // Failures are not retried and leave the local changes in place.
                if (result.isSuccess()) {
                    LogManager.debug(TAG, "autoCreateHomeWeatherScene() 自动替换家庭天气场景成功");
                } else {
                    LogManager.debug(TAG, "autoCreateHomeWeatherScene() 自动替换家庭天气场景失败，" + result.message);
                }
            }
        };
        thread.start();

        return true;
    }

    // 创建家庭天气场景
    public static ClimateScene createHomeWeatherScene(ClimateScene sceneItem, DumbDevice ctl_dev) {
        // With a null sceneItem or ctl_dev nothing changes, and sceneItem is returned as passed,
        // possibly null.
        LogManager.debug(TAG, "createHomeWeatherScene() 创建家庭天气场景 , sceneItem=" + sceneItem + ", ctl_dev=" + ctl_dev);
        // 恒温恒湿设备对象有效
        if (sceneItem != null && ctl_dev != null) {
            // The name is the device location followed by a fixed suffix, and scene_type is set to
            // 3.
            sceneItem.scene_name = ctl_dev.dev_locate + "家庭天气";
            sceneItem.scene_type = 3;
            // 设置恒温恒湿设备，设为主设备
            DependDevice dependDev = new DependDevice();
            dependDev.dev_id = "" + ctl_dev.dev_id;
            dependDev.main_flag = "1";
            // Clearing first leaves ctl_dev as the only depend device, marked main.
            sceneItem.depend_dev_list.clear();
            sceneItem.depend_dev_list.add(dependDev);
            sceneItem.dev_addr = ctl_dev.addr_str;
            sceneItem.dev_id = ctl_dev.dev_id;
            // 构建默认家庭天气条件json
            JSONObject json_weather = buildDefaultWeatherJson();
            try {
                // The ranges come from buildDefaultWeatherJson: temperature 25 to 27 and humidity
                // 50 to 70.
                sceneItem.temp_low = json_weather.getInt("temp_low");
                sceneItem.temp_high = json_weather.getInt("temp_high");
                sceneItem.humi_low = json_weather.getInt("humi_low");
                sceneItem.humi_high = json_weather.getInt("humi_high");
            } catch (JSONException e) {
                LogManager.errorWithException(TAG, e);
            }
        }
        return sceneItem;
    }

    /**
     * Builds the fixed default ranges, or returns null if building fails.
     */
    private static JSONObject buildDefaultWeatherJson() {
        JSONObject result;
        try {
            result = new JSONObject();
            result.put("temp_low", 25);
            result.put("temp_high", 27);
            result.put("humi_low", 50);
            result.put("humi_high", 70);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.error(TAG, e.toString());
            result = null;
        }
        return result;
    }

    /**
     * 删除场景关联的联动关系和时钟
     * 
     * @param relation_list
     * @param cron_list
     * @param scene_id
     * @return
     */
    public static boolean removeSceneRelations(final List<RelationDevice> relation_list, final List<CronTask> cron_list, String scene_id) {
        // An empty or null scene_id removes nothing. Both lists must be modifiable, since matches
        // are removed in place.
        if (!TextUtils.isEmpty(scene_id)) {
            // 同时删除本场景的联动关系数据
            LogManager.debug(TAG, "delSceneRelationBySceneID() scene_id:" + scene_id);
            // Iterator.remove lets entries be dropped during the loop without a
            // ConcurrentModificationException.
            for (Iterator<RelationDevice> relation_itr = relation_list.iterator(); relation_itr.hasNext();) {
                RelationDevice relation = relation_itr.next();
                if (scene_id.equals(relation.uc_scene_id)) {
                    LogManager.debug(TAG, "delSceneRelationBySceneID() 场景scene_id=" + scene_id + "将被删除，需清除该设备关联关系" + relation);
                    relation_itr.remove();
                }
            }
            // 同时删除本场景的时钟等数据
            for (Iterator<CronTask> cron_itr = cron_list.iterator(); cron_itr.hasNext();) {
                CronTask cron_task = cron_itr.next();
                if (scene_id.equals(cron_task.uc_scene_id)) {
                    LogManager.debug(TAG, "delSceneRelationBySceneID() 场景scene_id=" + scene_id + "将被删除，需清除该时钟关联关系" + cron_task);
                    cron_itr.remove();
                }
            }
        }
        return true;
    }

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "com.brametra.sdk.biz.BaseServiceBiz";
}
