/*
 * Keeps a static, in-memory list of device relations, each identified by a control device id plus
 * channel, and keeps it in step with the server. loadRelations replaces the list with the server's
 * copy, and registerSyncListener routes "cr.sync" pushes to handleSync. handleSync applies add,
 * update, delete or scene bulk-update to the shared list, hands timer commands to RelationTimeBiz,
 * then broadcasts a refresh intent. The methods that write to the server run on new threads and
 * report back through a Handler; setRelationsForScene instead blocks until its worker finishes.
 * The lookup helpers filter the shared list by device or scene and sort it by channel, and
 * getRelationNames turns the matches into display text.
 */
package com.brametra.mobile.device;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.service.PushDispatcher;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.mobile.ui.security.IntPair;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device.RelationDevBiz;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.helper.ThreadUtil;
import org.app.core.net.http.HttpUtils;
import org.app.util.codec.base64.Base64Util;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName com.brametra.mobile.device.RelationDevMgr
 */
public class RelationDevMgr {
    /**
     * The shared relation list, used by the methods below without any locking. loadRelations
     * replaces it, while the sync handlers and delRelationsForDevice change it in place.
     */
    private static List<RelationDevice> relations;

    static {
        relations = new ArrayList();
    }

    /**
     * Returns the live list itself, not a copy, so any change a caller makes is seen by every
     * reader in this class.
     */
    public static List<RelationDevice> getRelations() {
        return relations;
    }

    /**
     * Swaps the reference, so a list obtained earlier from getRelations stops receiving later sync
     * updates.
     */
    private static void setRelations(List<RelationDevice> list) {
        relations = list;
    }

    /**
     * Empties the current object in place, unlike setRelations, so references already handed out
     * by getRelations become empty too.
     */
    public static void clearRelations() {
        relations.clear();
    }

    // 加载关联设备
    public static ApiResult loadRelations() {
        // When the query fails, the previous list stays in place and only the failed result is
        // returned.
        ApiResult result = RelationDevBiz.qryRelationDev(UserManager.getUserInfo());
        if (result.isSuccess()) {
            // The result data is cast to a List without any check and becomes the shared state
            // directly, with no copy made.
            setRelations((List) result.data);
        }
        return result;
    }

    public static void registerSyncListener() {
        // Routes each pushed message registered under "cr.sync" straight to handleSync.
        PushDispatcher.registerListener("cr.sync", new PushDispatcher.PushListener() {
            @Override
            public void onReceive(JSONObject json) {
                RelationDevMgr.handleSync(json);
            }
        });
    }

    public static void handleSync(JSONObject json) {
        LogManager.debug("RelationDevMgr", "relationDevSync() 同步json=" + json);
        try {
            AppRuntime appRuntime = AppRuntime.getInstance();
            // A missing "cmd" key throws JSONException into the catch below, so neither a change
            // nor a broadcast happens. Commands beginning with "cr." change the relation list;
            // those beginning with "tcr." go to RelationTimeBiz along with the runtime device
            // list.
            String cmd = json.getString("cmd");
            if (cmd.equals("cr.add")) {
                addRelation(relations, json);
            } else if (cmd.equals("cr.update")) {
                updateRelation(relations, json);
            } else if (cmd.equals("cr.del")) {
                deleteRelation(relations, json);
            } else if (cmd.equals("cr.bulkupd")) {
                bulkUpdateRelation(relations, json);
            } else if (cmd.equals("tcr.add")) {
                RelationTimeBiz.addTimerRelation(appRuntime.deviceList, json);
            } else if (cmd.equals("tcr.update")) {
                RelationTimeBiz.updateTimerRelation(appRuntime.deviceList, json);
            } else if (cmd.equals("tcr.del")) {
                RelationTimeBiz.deleteTimerRelation(appRuntime.deviceList, json);
            } else if (cmd.equals("tcr.bulkdel")) {
                RelationTimeBiz.bulkDeleteTimerRelation(appRuntime.deviceList, json);
            }
            // Reached for any cmd, including unrecognised ones, and also when a sub-handler has
            // caught its own JSONException. Listeners therefore refresh even when nothing changed.
            Intent intent = new Intent("com.brametra.data.refresh");
            intent.putExtra("data_type", "data_refresh_relation");
            AppRuntime.getInstance().context.sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加关联关系
     */
    public static void addRelation(List<RelationDevice> list, JSONObject jsonObj) {
        try {
            // Every field is read with getString or getInt, so a single missing key throws, and
            // nothing is added to the list.
            RelationDevice relationDev = new RelationDevice();
            JSONObject jsonContent = jsonObj.getJSONObject("cmd_content");
            relationDev.dev_id = jsonContent.getString("dev_id");
            relationDev.dev_addr = jsonContent.getString("dev_addr");
            relationDev.dev_type = jsonContent.getInt("dev_type");
            relationDev.dev_channel = jsonContent.getInt("dev_channel");
            relationDev.uc_cate = jsonContent.getInt("uc_cate");
            relationDev.uc_id = jsonContent.getString("uc_id");
            relationDev.uc_addr = jsonContent.getString("uc_addr");
            String tmpType = jsonContent.getString("uc_type");
            // uc_type arrives as a string; an empty value leaves the field at its default instead
            // of being parsed.
            if (tmpType != null && !tmpType.equals("")) {
                relationDev.uc_type = Integer.parseInt(tmpType);
            }
            relationDev.uc_name = jsonContent.getString("uc_name");
            relationDev.uc_ct = jsonContent.getString("uc_ct");
            relationDev.uc_cf = jsonContent.getString("uc_cf");
            relationDev.uc_cm = jsonContent.getString("uc_cm");
            relationDev.uc_scene_id = jsonContent.getString("uc_scene_id");
            relationDev.uc_scene_name = jsonContent.getString("uc_scene_name");
            String tmpSceneType = jsonContent.getString("uc_scene_type");
            // The same empty-string rule applies to uc_scene_type.
            if (tmpSceneType != null && !tmpSceneType.equals("")) {
                relationDev.uc_scene_type = Integer.parseInt(tmpSceneType);
            }
            relationDev.param = jsonContent.getString("param");
            boolean needRemove = false;
            // Removes the first entry with the same dev_id and dev_channel so that pair stays
            // unique. For example, an existing ("12", 1) is dropped and the new ("12", 1) is
            // appended. The duplicate is only logged; the add still goes ahead.
            for (int i = 0; i < list.size(); i++) {
                RelationDevice tmpDevice = list.get(i);
                if (tmpDevice.dev_id.equals(relationDev.dev_id) && tmpDevice.dev_channel == relationDev.dev_channel) {
                    list.remove(i);
                    needRemove = true;
                    break;
                }
            }
            if (needRemove) {
                LogManager.error("RelationDevMgr", "cr_add() ( dev_id：" + relationDev.dev_id + " , dev_channel：" + relationDev.dev_channel + " ) 该关联关系已经存在 !!! ");
            }
            // New entries always go to the end, so list order follows arrival order. Readers that
            // need channel order sort the list themselves.
            list.add(relationDev);
        } catch (JSONException e) {
            LogManager.errorWithException("cr_add() 添加关联设备的关联关系到内存失败  json:" + jsonObj, e);
            e.printStackTrace();
        }
    }

    /**
     * 更新关联关系
     */
    public static void updateRelation(List<RelationDevice> list, JSONObject jsonObj) {
        try {
            // Parses exactly the same fields as addRelation, and any missing key aborts the update
            // the same way.
            RelationDevice relationDev = new RelationDevice();
            JSONObject jsonContent = jsonObj.getJSONObject("cmd_content");
            relationDev.dev_id = jsonContent.getString("dev_id");
            relationDev.dev_addr = jsonContent.getString("dev_addr");
            relationDev.dev_type = jsonContent.getInt("dev_type");
            relationDev.dev_channel = jsonContent.getInt("dev_channel");
            relationDev.uc_cate = jsonContent.getInt("uc_cate");
            relationDev.uc_id = jsonContent.getString("uc_id");
            relationDev.uc_addr = jsonContent.getString("uc_addr");
            String tmpType = jsonContent.getString("uc_type");
            if (tmpType != null && !tmpType.equals("")) {
                relationDev.uc_type = Integer.parseInt(tmpType);
            }
            relationDev.uc_name = jsonContent.getString("uc_name");
            relationDev.uc_ct = jsonContent.getString("uc_ct");
            relationDev.uc_cf = jsonContent.getString("uc_cf");
            relationDev.uc_cm = jsonContent.getString("uc_cm");
            relationDev.uc_scene_id = jsonContent.getString("uc_scene_id");
            relationDev.uc_scene_name = jsonContent.getString("uc_scene_name");
            String tmpSceneType = jsonContent.getString("uc_scene_type");
            if (tmpSceneType != null && !tmpSceneType.equals("")) {
                relationDev.uc_scene_type = Integer.parseInt(tmpSceneType);
            }
            relationDev.param = jsonContent.getString("param");
            // Replaces the first entry with a matching dev_id and channel. If none exists, the
            // absence is logged and the new entry is still appended, so an update for an unknown
            // relation acts as an insert.
            boolean hasRemoved = false;
            for (int i = 0; i < list.size(); i++) {
                RelationDevice tmpDev = list.get(i);
                if (tmpDev.dev_id.equals(relationDev.dev_id) && tmpDev.dev_channel == relationDev.dev_channel) {
                    list.remove(i);
                    hasRemoved = true;
                    break;
                }
            }
            if (!hasRemoved) {
                LogManager.error("RelationDevMgr", "cr_update() ( dev_id：" + relationDev.dev_id + " , dev_channel：" + relationDev.dev_channel + " ) 该关联关系不存在 !!! ");
            }
            list.add(relationDev);
        } catch (JSONException e) {
            LogManager.errorWithException("cr_update() 更新关联设备的关联关系到内存失败  json:" + jsonObj, e);
            e.printStackTrace();
        }
    }

    /**
     * 删除关联关系
     */
    public static void deleteRelation(List<RelationDevice> list, JSONObject jsonObj) {
        try {
            // Only dev_id, dev_addr, dev_type and channel are parsed. dev_addr and dev_type must
            // be present, yet matching uses only dev_id and channel.
            RelationDevice relationDev = new RelationDevice();
            JSONObject jsonContent = jsonObj.getJSONObject("cmd_content");
            relationDev.dev_id = jsonContent.getString("dev_id");
            relationDev.dev_addr = jsonContent.getString("dev_addr");
            relationDev.dev_type = jsonContent.getInt("dev_type");
            String tmpDevChannel = null;
            // dev_channel is optional and read as a string. When it is absent or "", channel 1 is
            // assumed, so {"dev_id":"7"} deletes ("7", 1).
            if (jsonContent.has("dev_channel")) {
                tmpDevChannel = jsonContent.getString("dev_channel");
            }
            if (tmpDevChannel == null || tmpDevChannel.equals("")) {
                relationDev.dev_channel = 1;
            } else {
                relationDev.dev_channel = Integer.parseInt(tmpDevChannel);
            }
            // 删除关联关系
            boolean hasRemoved = false;
            // Only the first match is removed, and when nothing matches the absence is just
            // logged.
            for (int i = 0; i < list.size(); i++) {
                RelationDevice relation = list.get(i);
                if (relation.dev_id.equals(relationDev.dev_id) && relation.dev_channel == relationDev.dev_channel) {
                    list.remove(i);
                    hasRemoved = true;
                    break;
                }
            }
            if (!hasRemoved) {
                LogManager.error("RelationDevMgr", "cr_del() ( dev_id：" + relationDev.dev_id + " , dev_channel：" + relationDev.dev_channel + " ) 该关联关系不存在 !!! ");
            }
        } catch (JSONException e) {
            LogManager.errorWithException("cr_del() 删除关联设备的关联关系到内存失败  json:" + jsonObj, e);
            e.printStackTrace();
        }
    }

    /**
     * 处理场景关联设备
     */
    public static void bulkUpdateRelation(List<RelationDevice> list, JSONObject json) {
        try {
            JSONArray jsonArray;
            // Template holding the scene fields that every controlled device in this message
            // shares.
            RelationDevice relation = new RelationDevice();
            JSONObject cmdContent = json.getJSONObject("cmd_content");
            relation.uc_scene_id = cmdContent.getString("uc_scene_id");
            relation.uc_scene_type = cmdContent.getInt("uc_scene_type");
            // 增加场景名字
            if (cmdContent.has("scene_name")) {
                relation.uc_scene_name = cmdContent.getString("scene_name");
            }
            // 根据场景id，先删除该场景相关联的所有被控设备
            if (list != null) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    RelationDevice tmpDev = (RelationDevice) it.next();
                    if (tmpDev.uc_scene_id != null && tmpDev.uc_scene_id.equals(relation.uc_scene_id) && tmpDev.uc_cate == 2) {
                        it.remove();
                        continue;
                    }
                }
            }
            // If either key is missing, the method stops after the removal above, so a message
            // carrying only the scene fields just clears that scene. "count" is checked for
            // presence only; the array length drives the loop.
            if (!cmdContent.has("count") || !cmdContent.has("ctl_dev_list")) {
                return;
            }
            relation.uc_cate = cmdContent.getInt("uc_cate");
            relation.uc_id = cmdContent.getString("uc_id");
            relation.uc_type = cmdContent.getInt("uc_type");
            jsonArray = cmdContent.getJSONArray("ctl_dev_list");
            int n = jsonArray.length();
            for (int i = 0; i < n; i++) {
                // A parse error partway through leaves the scene's old entries removed and the
                // earlier new entries already added.
                JSONObject ctlObj = jsonArray.getJSONObject(i);
                // Built with the template passed to RelationDevice's constructor, then given the
                // per-device fields read below.
                RelationDevice tmpDevice = new RelationDevice(relation);
                tmpDevice.dev_id = ctlObj.getString("dev_id");
                tmpDevice.dev_addr = ctlObj.getString("dev_addr");
                tmpDevice.dev_type = ctlObj.getInt("dev_type");
                tmpDevice.dev_channel = ctlObj.getInt("dev_channel");
                tmpDevice.param = ctlObj.getString("param");
                boolean hasRemoved = false;
                // Any remaining entry with the same dev_id and channel, for example one under
                // another scene or category, is dropped so the pair stays unique. The log notes
                // that it survived the scene removal.
                for (int k = 0; k < list.size(); k++) {
                    RelationDevice relation2 = list.get(k);
                    if (relation2.dev_id.equals(tmpDevice.dev_id) && relation2.dev_channel == tmpDevice.dev_channel) {
                        list.remove(k);
                        hasRemoved = true;
                        break;
                    }
                }
                list.add(tmpDevice);
                if (hasRemoved) {
                    LogManager.error("RelationDevMgr", "cr_bulkupd() ( dev_id：" + tmpDevice.dev_id + " , dev_channel：" + tmpDevice.dev_channel + " ) 根据场景id删除关联关系后，该关联关系依然存在 !!! ");
                }
            }
        } catch (JSONException e) {
            LogManager.errorWithException("cr_bulkupd() 更新设备关联服务到内存失败  json:" + json, e);
            e.printStackTrace();
        }
    }

    /*-------------设置关联-----------*/
    public static void setRelationForDevice(DumbDevice controlDev, int lineIdx, int ctrlChannel, String sceneId, final Handler handler) {
        setRelation(controlDev, (lineIdx - 1) * 100 + ctrlChannel, null, "", sceneId, handler);
    }

    // 关联键 = (行号 - 1) * 100 + 通道号
    public static IntPair decodeRelationKey(int relationKey) {
        return new IntPair(relationKey / 100 + 1, relationKey % 100);
    }

    public static void setRelation(final DumbDevice ctlDevice, final int ctlDevChl,
                                    final DumbDevice targetDev, final String devParas, final String sceneId, final Handler handler) {
        LogManager.debug("RelationDevMgr", "setRelation() " + targetDev + ", scene_id=" + sceneId);
        // The request runs on a new thread and the result reaches the caller only through handler,
        // so the caller must pass a non-null handler.
        new Thread() {
            @Override
            public void run() {
                ThreadUtil.setBackgroundThreadPriority();
                ApiResult res;
                String targetDevId = "";
                String targetDevAddr = "";
                if (targetDev != null) {
                    // Central device types are identified by their string id, and all other
                    // devices by the numeric id converted to text.
                    targetDevId = (DeviceTypes.isCentralDeviceType(targetDev.dev_type)) ?
                            targetDev.dev_id_str : "" + targetDev.dev_id;
                    targetDevAddr = targetDev.addr_str;
                }
                // Without a scene id the relation goes through modRelationDev, which takes no
                // addresses. With a scene id it is posted with both device addresses through
                // postRelationDev.
                if (TextUtils.isEmpty(sceneId)) {
                    res = RelationDevBiz.modRelationDev(UserManager.getUserInfo(), "" + ctlDevice.dev_id,
                            "" + ctlDevChl, targetDevId, devParas);
                } else {
                    res = RelationDevMgr.postRelationDev(UserManager.getUserInfo(), "" + ctlDevice.dev_id,
                            ctlDevice.addr_str, "" + ctlDevChl, targetDevId, targetDevAddr, sceneId, devParas);
                }
                // Success is posted as what 3015; failure is posted as what 3016, with the server
                // code placed in the message text.
                if (res.isSuccess()) {
                    Message msg = handler.obtainMessage();
                    msg.what = 3015;
                    msg.obj = "关联成功";
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 3016;
                    msg.obj = "关联出现问题(" + res.code + ")！";
                    handler.sendMessage(msg);
                }
            }

        }.start();
    }

    public static ApiResult postRelationDev(AccountInfo acctInfo, String devId, String devAddr,
                                            String devChannel, String ucId, String ucAddr, String sceneId, String param) {
        // The account identity travels in the query string, while the relation itself goes in the
        // JSON body.
        String url = AppConfig.DUMP_DEV_URL + "?eventID=set.cr";
        String param_url = url + "&MOBILE=" + acctInfo.mobile;
        param_url += "&HOME_ID=" + acctInfo.home_id;
        param_url += "&APP_ID=" + acctInfo.app_id;
        param_url += "&SID=" + acctInfo.session_id;
        param_url += "&CID=" + acctInfo.channel_id;
        LogManager.debug("RelationDevMgr", "setRelationDev() complete_url：" + param_url);

        ApiResult res = new ApiResult();
        JSONObject json = new JSONObject();
        try {
            json.put("mobile", acctInfo.mobile);
            json.put("dev_id", devId);
            json.put("dev_addr", devAddr);
            json.put("dev_channel", devChannel);
            json.put("uc_id", ucId);
            json.put("uc_addr", ucAddr);
            json.put("uc_scene_id", sceneId);
            LogManager.debug("RelationDevMgr", "setRelationDev() param：" + param);
            // Only param is Base64-encoded; the other fields are posted as plain values.
            String encodedParam = Base64Util.encodeBase64(param);
            json.put("param", encodedParam);
            LogManager.debug("RelationDevMgr", "setRelationDev() json：" + json);
            res = HttpUtils.postBizRet(param_url, json);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("RelationDevMgr", e);
            res.code = 130;
        }
        return res;
    }

    /**
     * 设置场景关联
     */
    public static ApiResult setRelationsForScene(final String sceneId, final String sceneName,
                                                  final List<RelationDevice> list) {
        LogManager.debug("RelationDevMgr", "setRelationsForScene() 给场景关联多个超键、感应开关 ");
        // Final so the worker thread can fill it in; the caller reads it only after join.
        final ApiResult res = new ApiResult();
        Thread worker = new Thread() {
            @Override
            public void run() {
                ThreadUtil.setBackgroundThreadPriority();
                String homeId = UserManager.getUserInfo().home_id;
                // Identity comes from UserManager and AppConfig rather than from an AccountInfo,
                // unlike in postRelationDev.
                String url = AppConfig.DUMP_DEV_URL + "?eventID=set.crs";
                String param_url = url + "&MOBILE=" + UserManager.getUserInfo().mobile;
                param_url += "&HOME_ID=" + homeId;
                param_url += "&APP_ID=" + AppConfig.m_app_id;
                param_url += "&SID=" + UserManager.getSessionId();
                param_url += "&CID=" + AppConfig.m_channel_id;
                LogManager.debug("RelationDevMgr", param_url);

                JSONObject json = new JSONObject();
                try {
                    json.put("mobile", UserManager.getUserInfo().mobile);
                    json.put("uc_scene_id", sceneId);
                    // uc_id carries the scene name rather than a device id.
                    json.put("uc_id", sceneName);
                    JSONArray jsonArray = new JSONArray();
                    for (RelationDevice relationDev : list) {
                        JSONObject crJson = new JSONObject();
                        crJson.put("dev_id", relationDev.dev_id);
                        crJson.put("dev_addr", relationDev.dev_addr);
                        crJson.put("dev_channel", relationDev.dev_channel);
                        // Each relation's param is Base64-encoded separately, matching
                        // postRelationDev.
                        crJson.put("param", Base64Util.encodeBase64(relationDev.param));
                        jsonArray.put(crJson);
                    }
                    json.put("cr_list", jsonArray);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                ApiResult response = HttpUtils.postBizRet(param_url, json);
                // The server result is reduced to code 0 on success or 152 on failure, and the
                // server's own code appears only inside the message.
                if (response.isSuccess()) {
                    res.code = 0;
                    res.message = "设置场景超键成功！";
                } else {
                    res.code = 152;
                    res.message = "设置场景超键出现问题(" + response.code + ")！";
                }
            }
        };
        worker.start();
        try {
            // Joining makes this call synchronous, so the calling thread waits through the whole
            // HTTP request.
            worker.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and marks failure with code 152, leaving message unset.
            Thread.currentThread().interrupt();
            res.code = 152;
        }
        // This waits for the worker thread, so code and message are already set on this object
        // when it returns.
        return res;
    }

    // 设置关联（自动服务）
    public static void setRelationAutoService(final DumbDevice controlDev, final int controlDevChl,
                                               final DumbDevice targetDev, final String devParas, final String sceneId, final Handler handler) {
        LogManager.debug("RelationDevMgr", "setRelationAutoService() " + targetDev);
        new Thread() {
            @Override
            public void run() {
                ThreadUtil.setBackgroundThreadPriority();
                String homeId = UserManager.getUserInfo().home_id;
                // Posts to the set.cr_autosvc event and builds the body directly here, instead of
                // going through RelationDevBiz or postRelationDev.
                String url = AppConfig.DUMP_DEV_URL + "?eventID=set.cr_autosvc";
                String param_url = url + "&MOBILE=" + UserManager.getUserInfo().mobile;
                param_url += "&HOME_ID=" + homeId;
                param_url += "&APP_ID=" + AppConfig.m_app_id;
                param_url += "&SID=" + UserManager.getSessionId();
                param_url += "&CID=" + AppConfig.m_channel_id;
                LogManager.debug("RelationDevMgr", param_url);

                JSONObject json = new JSONObject();
                try {
                    json.put("mobile", UserManager.getUserInfo().mobile);
                    json.put("dev_id", controlDev.dev_id);
                    json.put("dev_addr", controlDev.addr_str);
                    json.put("dev_channel", controlDevChl);
                    // 目标设备为空时不设置uc_id
                    if (targetDev != null) {
                        // Central devices put uc_id as the string id; other devices put it as the
                        // numeric id.
                        if (DeviceTypes.isCentralDeviceType(targetDev.dev_type)) {
                            json.put("uc_id", targetDev.dev_id_str);
                        } else {
                            json.put("uc_id", targetDev.dev_id);
                        }
                    }
                    // devParas is Base64-encoded like param in postRelationDev, and uc_scene_id is
                    // sent even when empty.
                    json.put("param", Base64Util.encodeBase64(devParas));
                    json.put("uc_scene_id", sceneId);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                ApiResult res = HttpUtils.postBizRet(param_url, json);
                LogManager.logHttpResponse("RelationDevMgr", "setRelationAutoService", param_url, json, res);

                // Reports with the same 3015/3016 codes as setRelation, so one Handler can serve
                // both methods.
                if (res.isSuccess()) {
                    Message msg = handler.obtainMessage();
                    msg.what = 3015;
                    msg.obj = "关联成功";
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 3016;
                    msg.obj = "关联出现问题(" + res.code + ")！";
                    handler.sendMessage(msg);
                }
                return;
            }

        }.start();
    }

    public static void delRelation(final DumbDevice ctlDevice, final int ctlDevChl, final Handler handler) {
        LogManager.debug("RelationDevMgr", "delRelation()   ");
        new Thread() {
            @Override
            public void run() {
                ThreadUtil.setBackgroundThreadPriority();
                // Deletes on the server by control device id and channel. This method leaves the
                // local list unchanged.
                ApiResult res = RelationDevBiz.delRelationDev(UserManager.getUserInfo(), ctlDevice.dev_id + "", ctlDevChl + "");
                // Success is posted as what 3017, and failure as what 3018 with the server code in
                // the text.
                if (res.isSuccess()) {
                    Message msg = handler.obtainMessage();
                    msg.what = 3017;
                    msg.obj = "关联关系删除成功";
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 3018;
                    msg.obj = "关联关系删除出现问题(" + res.code + ")！";
                    handler.sendMessage(msg);
                }
                return;
            }

        }.start();
    }

    public static void notifyRelationChanged(String tvId) {
        // Broadcasts at most once, and only if some relation has uc_cate 1 and uc_id equal to
        // tvId; the loop returns at the first match.
        for (int i = 0; i < relations.size(); i++) {
            if (relations.get(i).uc_cate == 1 && relations.get(i).uc_id.equals(tvId)) {
                Intent intent = new Intent("com.brametra.data.refresh");
                intent.putExtra("data_type", "data_refresh_relation");
                AppRuntime.getInstance().context.sendBroadcast(intent);
                return;
            }
        }
    }

    // 删除关联设备
    public static void delRelationsForDevice(String devId) {
        // devId must be an integer string for parseInt. The device lookup decides which matching
        // rule the loop applies.
        DumbDevice relatedDevice = DeviceManager.getDeviceById(Integer.parseInt(devId));

        boolean hasRemoved = false;
        if (relations != null) {
            Iterator it = relations.iterator();
            while (it.hasNext()) {
                RelationDevice relation = (RelationDevice) it.next();
                // The test depends on the looked-up device, not on each relation, so every
                // iteration takes the same branch. For a device of type 13 with ctl_type "99",
                // relations are matched by uc_addr against its address; otherwise they are matched
                // by dev_id or uc_id equal to devId.
                if (relatedDevice != null && relatedDevice.dev_type == 13 && relatedDevice.ctl_type.equals("99")) {
                    if (relatedDevice.addr_str.equals(relation.uc_addr)) {
                        LogManager.info("RelationDevMgr", "delRelationForRelatedDevice() 删除恒温恒湿设备相关的电视、空调的关联关系：" + relation);
                        it.remove();
                        hasRemoved = true;
                    }
                } else if (relation.dev_id.equals(devId)
                        || devId.equals(relation.uc_id)) {
                    it.remove();
                    hasRemoved = true;
                }
            }
        }

        // Listeners are only told to refresh when at least one relation was actually removed.
        if (hasRemoved) {
            Intent intent = new Intent("com.brametra.data.refresh");
            intent.putExtra("data_type", "data_refresh_relation");
            AppRuntime.getInstance().context.sendBroadcast(intent);
        }
    }

    /**
     * 获取设备关联信息的显示文本列表
     */
    public static List<String> getRelationNames(int devId) {
        List<String> relationValues = new ArrayList();

        // dev_id is stored as a string, so the integer id is converted to text before comparing.
        List<RelationDevice> relationDevs = new ArrayList();
        if (relations != null) {
            for (RelationDevice relation : relations) {
                if (("" + devId).equals(relation.dev_id)) {
                    relationDevs.add(relation);
                }
            }
        }
        // Collections.sort is stable, so entries on the same channel keep their list order.
        Collections.sort(relationDevs, new RelationChannelComparator());

        for (RelationDevice relation : relationDevs) {
            if (relation.uc_cate == 1) {
                // The name resolved from the device lists is written back into the shared relation
                // object, not just into the returned text.
                DumbDevice relatedDevice = DeviceManager.resolveDevice(
                        DeviceManager.getDumpDeviceList(), WiseDeviceManager.getDeviceList(), relation.uc_id);
                if (relatedDevice != null) {
                    relation.uc_name = relatedDevice.dev_name;
                }

                // Super-key devices get their channel number as a prefix so that several keys can
                // be told apart.
                if (DeviceManager.isSuperKeyType(relation.dev_type)) {
                    relationValues.add(relation.dev_channel + "号键：" + relation.uc_name);
                } else {
                    relationValues.add(relation.uc_name);
                }
            } else if (relation.uc_cate == 2) {
                // 场景名称
                String uc_scene_name = "未知场景";
                // Name priority: the fixed fallback, then the stored scene name, then the cached
                // name for scene types 1 or 3 when it is non-empty. Type 9 always gets a fixed
                // label.
                if (!TextUtils.isEmpty(relation.uc_scene_name)) {
                    uc_scene_name = relation.uc_scene_name;
                }
                if (relation.uc_scene_type == 1 || relation.uc_scene_type == 3) {
                    String newUcSceneName = SceneCache.getSceneName(relation.uc_scene_id);
                    if (!TextUtils.isEmpty(newUcSceneName)) {
                        uc_scene_name = newUcSceneName;
                    }
                } else if (relation.uc_scene_type == 9) {
                    uc_scene_name = "家庭安保";
                }

                if (DeviceManager.isSuperKeyType(relation.dev_type)) {
                    relationValues.add(relation.dev_channel + "号键：" + uc_scene_name);
                } else {
                    relationValues.add(uc_scene_name);
                }
            } else if (relation.uc_cate == 3) {
                // 1)执行场景
                if (!TextUtils.isEmpty(relation.uc_scene_id)) {
                    // A scene-backed relation is listed only if the scene is still in SceneCache,
                    // using the stored name.
                    if (SceneCache.getScene(relation.uc_scene_id) != null) {
                        relationValues.add(relation.uc_scene_name);
                    }
                } else {
                    // 2)操作设备
                    DumbDevice relatedDevice = DeviceManager.resolveDevice(
                            DeviceManager.getDumpDeviceList(), WiseDeviceManager.getDeviceList(), relation.uc_id);
                    // Falls back to a fixed unknown-device label, which is also stored back into
                    // the relation.
                    if (relatedDevice != null) {
                        relation.uc_name = relatedDevice.dev_name;
                    } else {
                        relation.uc_name = "未知设备";
                    }
                    relationValues.add(relation.uc_name);
                }
            }
        }
        // Relations with any other uc_cate produce no text, so the result can be shorter than the
        // number of matching relations.
        return relationValues;
    }

    /**
     * 获取设备的关联关系列表
     */
    public static List<RelationDevice> getRelationsForDevice(int devId) {
        // Returns a new list that still holds the same RelationDevice objects as the shared list.
        List<RelationDevice> relationDevs = new ArrayList();
        for (RelationDevice relation : relations) {
            if (("" + devId).equals(relation.dev_id)) {
                relationDevs.add(relation);
            }
        }
        Collections.sort(relationDevs, new RelationChannelComparator());
        return relationDevs;
    }

    public static List<RelationDevice> filterRelationsByScene(List<RelationDevice> relations, String sceneId) {
        List<RelationDevice> listRelationDevs = new ArrayList();
        // Iterates over a queue copy of the given list, so the parameter itself is never iterated
        // or changed. The parameter hides the static field of the same name.
        Queue<RelationDevice> queueRelation = new ConcurrentLinkedQueue(relations);
        for (RelationDevice relationDev : queueRelation) {
            // ("" + sceneId) turns a null sceneId into "null", which matches only a stored
            // uc_scene_id of "null". Only uc_cate 2 entries are kept.
            if (("" + sceneId).equals(relationDev.uc_scene_id) && relationDev.uc_cate == 2) {
                listRelationDevs.add(relationDev);
            }
        }
        return listRelationDevs;
    }

    /**
     * A raw Comparator whose compare casts both arguments, so sorting any list that holds
     * non-RelationDevice objects throws ClassCastException.
     */
    public static final class RelationChannelComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareChannel((RelationDevice) o1, (RelationDevice) o2);
        }

        public int compareChannel(RelationDevice r1, RelationDevice r2) {
            // Channels are compared as numbers, so channel 2 sorts before channel 10.
            return Integer.compare(r1.dev_channel, r2.dev_channel);
        }
    }
}
