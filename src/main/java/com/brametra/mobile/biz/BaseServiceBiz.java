/*
 * Wraps the scene endpoints, which query (qry.svc), save (set.svc) and delete (del.svc) scenes.
 * Each builds its URL by adding the account's mobile, home, app, session and channel ids to
 * AppConfig.SCENE_URL as query parameters, then posts a JSON body through HttpUtils.postBizRet.
 * getSceneList turns the reply into SceneInfo objects, using ClimateScene for type 3, and writes
 * them into SceneCache. setScene calls getSceneList with empty filters after a successful save, so
 * the cache is reloaded in full.
 */
package com.brametra.mobile.biz;

import android.text.TextUtils;

import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.d.model.ClimateScene;
import com.brametra.mobile.d.model.DependDevice;
import com.brametra.mobile.d.model.SceneAction;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.DeviceActionUtil;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;

import java.util.ArrayList;
import java.util.List;

import org.app.base.log.LogManager;
import org.app.util.codec.base64.Base64Util;
import org.app.core.net.http.HttpUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseServiceBiz {
    /**
     * Queries scenes, optionally narrowed by scene_type and scene_id, and on success replaces
     * result.data, the raw JSONObject, with a List<SceneInfo>. Each entry is parsed in its own try
     * block, so an entry with a missing or mistyped field is logged and left out while the rest
     * are kept. For example, three entries where the second lacks scene_logo give a two-item list.
     */
    public static ApiResult getSceneList(AccountInfo user, String scene_type, String scene_id) {
        String complete_url = AppConfig.SCENE_URL + "?eventID=qry.svc";
        complete_url += "&MOBILE=" + user.mobile;
        complete_url += "&HOME_ID=" + user.home_id;
        complete_url += "&APP_ID=" + user.app_id;
        complete_url += "&SID=" + user.session_id;
        complete_url += "&CID=" + user.channel_id;
        // The session id is masked before logging: "...&SID=abc123&CID=7" is logged as
        // "...&SID=***&CID=7". The regex stops at the next "&", so later parameters stay readable.
        LogManager.debug("BaseServiceBiz", "getBaseServiceList() complete_url：" + complete_url.replaceAll("&SID=[^&]*", "&SID=***"));

        JSONObject post_json = new JSONObject();

        // A failure while building the body is only printed; the request is still sent with
        // whatever fields were already put.
        try {
            post_json.put("mobile", user.mobile);
            post_json.put("scene_type", scene_type);
            post_json.put("scene_id", scene_id);
            LogManager.debug("BaseServiceBiz", "getBaseServiceList() post_json：" + post_json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiResult result = HttpUtils.postBizRet(complete_url, post_json);
        LogManager.debug("BaseServiceBiz", "getBaseServiceList() code=" + result.code + ", msg=" + result.message + ",data=" + result.data);
        if (result.isSuccess()) {
            try {
                // A body that is not a JSONObject, or one that lacks scene_list, throws here and
                // ends in the outer catch, which fails the whole call rather than one entry.
                JSONObject data = (JSONObject) result.data;
                List<SceneInfo> list = new ArrayList<SceneInfo>();
                JSONArray scene_list = data.getJSONArray("scene_list");
                for (int i = 0; i < scene_list.length(); i++) {
                    try {
                        JSONObject base_service_json = scene_list.getJSONObject(i);
                        int type = base_service_json.getInt("scene_type");
                        // scene_type 3 is parsed as a ClimateScene, whose script carries a module
                        // device and temperature and humidity bounds instead of an action list;
                        // template_type is not read for this type.
                        if (type == 3) {
                            ClimateScene base_service = new ClimateScene();
                            base_service.scene_name = base_service_json.getString("scene_name");
                            base_service.scene_id = base_service_json.getString("scene_id");
                            base_service.scene_type = base_service_json.getInt("scene_type");
                            base_service.scene_logo = base_service_json.getString("scene_logo");
                            base_service.scene_status = base_service_json.getInt("scene_status");
                            base_service.is_default = base_service_json.getInt("is_default");
                            base_service.exec_mode = base_service_json.getString("exec_mode");
                            base_service.notify_url = base_service_json.getString("notify_url");
                            base_service.depend_dev_list.clear();
                            JSONArray depend_dev_list = base_service_json.getJSONArray("depend_dev_list");
                            for (int j = 0; j < depend_dev_list.length(); j++) {
                                JSONObject dependevice_json = depend_dev_list.getJSONObject(j);
                                DependDevice dependdevice = new DependDevice();
                                dependdevice.dev_id = dependevice_json.getString("dev_id");
                                dependdevice.main_flag = dependevice_json.getString("main_flag");
                                base_service.depend_dev_list.add(dependdevice);
                            }

                            // The script is Base64-encoded JSON. getString throws if the key is
                            // absent, which drops this scene, while an empty string skips decoding
                            // and leaves the script-derived fields untouched.
                            String scene_script = base_service_json.getString("scene_script");
                            if (!TextUtils.isEmpty(scene_script)) {
                                scene_script = Base64Util.decodeBase64(scene_script);
                                JSONObject scene_script_json = new JSONObject(scene_script);
                                // module and scene_content are each optional, but once present
                                // every field read from them is required, and a missing one drops
                                // the whole scene through the per-entry catch.
                                if (scene_script_json.has("module")) {
                                    JSONObject module_json = scene_script_json.getJSONObject("module");
                                    base_service.dev_addr = module_json.getString("dev_addr");
                                    base_service.dev_id = module_json.getInt("dev_id");
                                }
                                if (scene_script_json.has("scene_content")) {
                                    JSONObject scene_content = scene_script_json.getJSONObject("scene_content");
                                    base_service.temp_low = scene_content.getInt("temp_low");
                                    base_service.temp_high = scene_content.getInt("temp_high");
                                    base_service.humi_low = scene_content.getInt("humi_low");
                                    base_service.humi_high = scene_content.getInt("humi_high");
                                }
                            }
                            list.add(base_service);
                        } else {
                            SceneInfo base_service = new SceneInfo();
                            base_service.scene_name = base_service_json.getString("scene_name");
                            base_service.scene_id = base_service_json.getString("scene_id");
                            base_service.scene_type = base_service_json.getInt("scene_type");
                            base_service.scene_logo = base_service_json.getString("scene_logo");
                            base_service.scene_status = base_service_json.getInt("scene_status");
                            // optInt yields 0 when template_type is absent or not a number, and 0
                            // triggers the fallback that runs after the script is parsed.
                            base_service.template_type = base_service_json.optInt("template_type");
                            base_service.is_default = base_service_json.getInt("is_default");
                            base_service.exec_mode = base_service_json.getString("exec_mode");
                            base_service.notify_url = base_service_json.getString("notify_url");
                            // scene_type 9 stops after the common fields. Its depend_dev_list and
                            // scene_script are never read, so they need not be present, and the
                            // template fallback does not run, leaving template_type as sent or 0.
                            if (type == 9) {
                                list.add(base_service);
                                continue;
                            }
                            base_service.depend_dev_list.clear();
                            JSONArray depend_dev_list = base_service_json.getJSONArray("depend_dev_list");
                            for (int j = 0; j < depend_dev_list.length(); j++) {
                                JSONObject dependevice_json = depend_dev_list.getJSONObject(j);
                                DependDevice dependdevice = new DependDevice();
                                dependdevice.dev_id = dependevice_json.getString("dev_id");
                                dependdevice.main_flag = dependevice_json.getString("main_flag");
                                base_service.depend_dev_list.add(dependdevice);
                            }

                            String scene_script = base_service_json.getString("scene_script");
                            if (!TextUtils.isEmpty(scene_script)) {
                                scene_script = Base64Util.decodeBase64(scene_script);
                                LogManager.debug("BaseServiceBiz", "scene_script_str=" + scene_script);
                                JSONObject scene_script_json = new JSONObject(scene_script);

                                // action_count is required whenever a non-empty script is present.
                                // When it is 0 or less, the actions array is not read even if the
                                // script contains one.
                                int action_count = scene_script_json.getInt("action_count");
                                if (action_count > 0) {
                                    base_service.action_list.clear();
                                    JSONArray actions = scene_script_json.getJSONArray("actions");
                                    for (int j = 0; j < actions.length(); j++) {
                                        JSONObject action_json = actions.getJSONObject(j);
                                        SceneAction action = new SceneAction();
                                        action.addr = action_json.getString("addr");
                                        action.cmd = action_json.getString("cmd");
                                        action.cmd_content = action_json.getString("cmd_content");
                                        action.cmd_type = action_json.getString("cmd_type");
                                        action.dev_id = action_json.getInt("dev_id");
                                        action.dev_type = action_json.getInt("dev_type");
                                        action.index = action_json.getInt("index");
                                        action.product_code = action_json.getInt("product_code");
                                        // Actions whose cmd_type is "mobile" are not device
                                        // actions. Each one overwrites sos_action, so the last one
                                        // wins, and the template fallback below inspects it.
                                        if (!"mobile".equals(action.cmd_type)) {
                                            // only keep actions whose device is among the scene's dependent devices
                                            for (DependDevice device : base_service.depend_dev_list) {
                                                // action.dev_id is an int and the dependent ids are
                                                // strings, so the int is turned into text before
                                                // comparing: 1024 matches "1024" but not "01024".
                                                // The break keeps an action from being added twice
                                                // when a dev_id repeats in depend_dev_list.
                                                if (("" + action.dev_id).equals(device.dev_id)) {
                                                    base_service.action_list.add(action);
                                                    break;
                                                }
                                            }
                                        } else {
                                            base_service.sos_action = action;
                                        }
                                    }
                                }
                            }
                            // Used when the server sent no template type: 2 if getSosMobiles returns
                            // any mobile for sos_action, otherwise 1.
                            if (base_service.template_type == 0) {
                                if (!DeviceActionUtil.getSosMobiles(base_service.sos_action).isEmpty()) {
                                    base_service.template_type = 2;
                                }
                                if (base_service.template_type != 2) {
                                    base_service.template_type = 1;
                                }
                            }
                            list.add(base_service);
                        }
                    } catch (Exception e) {
                        LogManager.errorWithException("BaseServiceBiz", e);
                    }
                }

                result.data = list;
                // With both filters empty the list is the full set, so the cache is replaced. A
                // filtered query instead passes each returned scene to updateScene, so this call
                // does not remove scenes that were absent from the reply.
                if (TextUtils.isEmpty(scene_type) && TextUtils.isEmpty(scene_id)) {
                    SceneCache.setScenes(list);
                } else {
                    for (SceneInfo baseService : list) {
                        SceneCache.updateScene(baseService);
                    }
                }

            } catch (Exception e) {
                LogManager.errorWithException("BaseServiceBiz", e);
                // Only failures outside the per-scene blocks reach here, such as a non-object
                // body, a missing scene_list or a cache error. Unless the cache update was what
                // failed, result.data still holds the raw response.
                result.code = 130;
            }
        }
        return result;
    }

    /**
     * Saves a scene and, when the server accepts it, reloads every scene so SceneCache reflects
     * the change. The method returns the save's result and discards the reload's outcome. The
     * reload uses UserManager.getUserInfo() rather than the user passed in.
     */
    public static ApiResult setScene(AccountInfo user, SceneInfo baseService) {
        ApiResult result = new ApiResult();
        String complete_url = AppConfig.SCENE_URL + "?eventID=set.svc";
        complete_url += "&MOBILE=" + user.mobile;
        complete_url += "&HOME_ID=" + user.home_id;
        complete_url += "&APP_ID=" + user.app_id;
        complete_url += "&SID=" + user.session_id;
        complete_url += "&CID=" + user.channel_id;
        LogManager.debug("BaseServiceBiz", "setService() complete_url：" + complete_url.replaceAll("&SID=[^&]*", "&SID=***"));
        // 组装Json
        JSONObject post_json;
        // A scene_type 3 object is serialized through ClimateScene.toJson, so callers must pass a
        // ClimateScene for that type or the cast throws ClassCastException.
        if (baseService.scene_type == 3) {
            post_json = ((ClimateScene) baseService).toJson(user.mobile);
        } else {
            post_json = baseService.toJson(user.mobile);
        }
        LogManager.debug("BaseServiceBiz", "setService() post_json：" + post_json);
        result = HttpUtils.postBizRet(complete_url, post_json);
        if (result.isSuccess()) {
            getSceneList(UserManager.getUserInfo(), "", "");
        }
        return result;
    }

    /**
     * Deletes one scene by id. Unlike setScene, it does not reload or touch SceneCache. An
     * exception while building the body, or one thrown by postBizRet, is logged and returned as a
     * fresh ApiResult with code 130.
     */
    public static ApiResult delScene(AccountInfo user, String scene_id) {
        String complete_url = AppConfig.SCENE_URL + "?eventID=del.svc";
        complete_url += "&MOBILE=" + user.mobile;
        complete_url += "&HOME_ID=" + user.home_id;
        complete_url += "&APP_ID=" + user.app_id;
        complete_url += "&SID=" + user.session_id;
        complete_url += "&CID=" + user.channel_id;

        LogManager.debug("BaseServiceBiz", "delService() complete_url：" + complete_url.replaceAll("&SID=[^&]*", "&SID=***"));

        ApiResult result = new ApiResult();
        JSONObject post_json = new JSONObject();
        try {
            post_json.put("mobile", user.mobile);
            post_json.put("scene_id", scene_id);
            LogManager.debug("BaseServiceBiz", "delService() post_json：" + post_json);
            result = HttpUtils.postBizRet(complete_url, post_json);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("BaseServiceBiz", e);
            result.code = 130;
        }
        return result;
    }
}
