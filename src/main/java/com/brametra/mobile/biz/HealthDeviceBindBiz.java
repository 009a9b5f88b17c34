/*
 * Keeps AppRuntime.sceneList in step with health-device user bindings. loadBindUsers fills the
 * list from the bind.query endpoint and from the per-channel user-control query. Push messages
 * registered by registerSync change single entries through handleSync, which applies a bind.modify
 * or bind.delete and then broadcasts a refresh. modifyBindUser and deleteBind only send their
 * request and leave the local list alone, and every request takes the mobile, session and app ids
 * from UserManager.getUserInfo().
 */
package com.brametra.mobile.biz;

import android.content.Intent;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.d.model.DeviceBind;
import com.brametra.mobile.device.UserControlDevBiz;
import com.brametra.mobile.service.PushDispatcher;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HealthDeviceBindBiz {

    /**
     * Must be called before pushes on the health.dev_bind_user channel can reach handleSync; each
     * message is handed over unchanged.
     */
    public static void registerSync() {
        PushDispatcher.register("health.dev_bind_user", new PushDispatcher.PushListener() {
            @Override
            public void onReceive(JSONObject json) {
                handleSync(json);
            }
        });
    }

    /**
     * Synchronized on the class, so two pushes never edit sceneList at the same time through this
     * path. Any other cmd, or none (optString then gives ""), changes nothing, but the refresh
     * broadcast is sent either way.
     */
    private synchronized static void handleSync(JSONObject jObject) {
        LogManager.debug("HeallthDeviceBindBiz", "udr_sync() 同步json=" + jObject);
        String cmd = jObject.optString("cmd");
        if ("bind.modify".equals(cmd)) {
            applyBindModify(jObject);
        } else if ("bind.delete".equals(cmd)) {
            applyBindDelete(jObject);
        }
        Intent intent = new Intent("com.brametra.data.refresh");
        intent.putExtra("data_type", "data_refresh_user_control");
        AppRuntime.getInstance().context.sendBroadcast(intent);
    }

    /**
     * Adds the health-device bindings and the per-channel bindings (blood pressure monitor users)
     * to AppRuntime.sceneList, which the caller clears first. Returns the bind.query result; when
     * that is retryable, before the per-channel query, so a retry adds nothing twice.
     */
    public static ApiResult loadBindUsers() {
        ApiResult result = getBindList();
        if (result.isSuccess()) {
            AppRuntime.getInstance().sceneList.addAll((List) result.data);
        } else if (result.isRetryable()) {
            return result;
        }
        // 按通道绑定的用户（血压计等）
        ApiResult udr = com.brametra.mobile.biz.UserControlDevBiz.queryUserControlDevList(UserManager.getUserInfo());
        if (udr.isSuccess()) {
            AppRuntime.getInstance().sceneList.addAll((List) udr.data);
        }
        return result;
    }

    /**
     * Fetches bindings with a GET and swaps result.data for a List<DeviceBind> before parsing, so
     * a count of 0 or less gives an empty list without reading bind_list. A parse error keeps the
     * entries read so far in result.data and sets code 600; for example, a bad third entry leaves
     * two bindings.
     */
    public static ApiResult getBindList() {
        String final_url = AppConfig.HEALTH_DEV_DING_URL + "?eventID=bind.query";
        final_url += "&MOBILE=" + UserManager.getUserInfo().mobile;
        final_url += "&SID=" + UserManager.getUserInfo().session_id;
        final_url += "&APP_ID=" + UserManager.getUserInfo().app_id;
        ApiResult result = HttpUtils.getBizRet(final_url);
        if (result.isSuccess()) {
            try {
                List<DeviceBind> device_binds = new ArrayList<DeviceBind>();
                JSONObject jObject = (JSONObject) result.data;
                result.data = device_binds;
                if (jObject.getInt("count") > 0) {
                    JSONArray bind_list = jObject.getJSONArray("bind_list");
                    for (int i = 0; i < bind_list.length(); i++) {
                        JSONObject bind_json = bind_list.getJSONObject(i);
                        DeviceBind device_bind = new DeviceBind();
                        device_bind.dev_id = bind_json.getInt("dev_id");
                        device_bind.user_id = bind_json.getString("user_id");
                        device_binds.add(device_bind);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.errorWithException("HeallthDeviceBindBiz", e);
                result.code = 600;
            }
        }
        return result;
    }

    /**
     * Sends the new user for a device and returns the reply as is. This method does not change
     * sceneList; the bind.modify push handled by handleSync does.
     */
    public static ApiResult modifyBindUser(String user_id, int dev_id, int dev_type) {
        String final_url = AppConfig.HEALTH_DEV_DING_URL + "?eventID=bind.modify";
        final_url += "&MOBILE=" + UserManager.getUserInfo().mobile;
        final_url += "&SID=" + UserManager.getUserInfo().session_id;
        final_url += "&APP_ID=" + UserManager.getUserInfo().app_id;
        final_url += "&DEV_ID=" + dev_id;
        final_url += "&USER_ID=" + user_id;
        return HttpUtils.getBizRet(final_url);
    }

    public static ApiResult deleteBind(int dev_id) {
        String final_url = AppConfig.HEALTH_DEV_DING_URL + "?eventID=bind.delete";
        final_url += "&MOBILE=" + UserManager.getUserInfo().mobile;
        final_url += "&SID=" + UserManager.getUserInfo().session_id;
        final_url += "&APP_ID=" + UserManager.getUserInfo().app_id;
        final_url += "&DEV_ID=" + String.valueOf(dev_id);
        return HttpUtils.getBizRet(final_url);
    }

    /**
     * Updates or inserts by dev_id. The first bind getByDevId returns for that device gets the
     * pushed user_id, or a new bind is appended when none exists. With two binds for device 7,
     * only the first one changes.
     */
    private static void applyBindModify(JSONObject jObject) {
        if (jObject != null) {
            try {
                JSONObject cmd_content = jObject.getJSONObject("cmd_content");
                int dev_id = cmd_content.getInt("dev_id");
                List<DeviceBind> binds = UserControlDevBiz.getByDevId(AppRuntime.getInstance().sceneList, dev_id);
                DeviceBind bind = null;
                if (binds.size() > 0) {
                    bind = binds.get(0);
                } else {
                    bind = new DeviceBind();
                    AppRuntime.getInstance().sceneList.add(bind);
                }
                bind.user_id = cmd_content.getString("user_id");
                bind.dev_id = dev_id;
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.errorWithException("HeallthDeviceBindBiz", e);
            }
        }
    }

    /**
     * Removes a bind only when both dev_id and user_id match, so a push for a user no longer bound
     * to that device leaves the list as it is. At most one entry is removed per push.
     */
    private static void applyBindDelete(JSONObject jObject) {
        if (jObject != null) {
            try {
                JSONObject cmd_content = jObject.getJSONObject("cmd_content");
                int dev_id = cmd_content.getInt("dev_id");
                String user_id = cmd_content.getString("user_id");
                List<DeviceBind> binds = UserControlDevBiz.getByDevId(AppRuntime.getInstance().sceneList, dev_id);
                DeviceBind bind = null;
                for (DeviceBind b : binds) {
                    if (b.user_id.equals(user_id)) {
                        bind = b;
                        break;
                    }
                }
                if (bind != null) {
                    AppRuntime.getInstance().sceneList.remove(bind);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.errorWithException("HeallthDeviceBindBiz", e);
            }
        }
    }
}
