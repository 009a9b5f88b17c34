/*
 * Keeps a process-wide map from device id, as a string, to a bound user's phone number, filled by
 * bindRcWithUser and loadRcBindUsers. It also offers lookups and filters over the device list held
 * by DeviceManager. The HTTP methods build query URLs from the current user, session and app ids.
 * queryDoorLockState also sends a Base64-wrapped command through the center device and copies the
 * battery percent from the reply into the device passed in. refreshAllDevices replaces
 * DeviceManager's device list only on success.
 */
package com.brametra.mobile.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.device2.DumbDevice;
import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.app.util.codec.base64.Base64Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 和设备管理相关的公用方法类
 */
public class DumpDevMgr {

    /**
     * Keys are dev_id values turned into strings with String.valueOf, so putUserMobile and
     * getUserMobile agree with the string ids read from the server list.
     */
    private static ConcurrentHashMap<String, String> userMobileMap = new ConcurrentHashMap<String, String>();

    private static void replaceUserMap(Map<String, String> map) {
        // Dropping only the keys absent from the new map, then calling putAll, makes the result
        // equal the new map without clearing it first; for example, old {1, 2} and new {2, 3} give
        // {2, 3}, and key 2 is present the whole time.
        userMobileMap.keySet().retainAll(map.keySet());
        userMobileMap.putAll(map);
    }

    public static void putUserMobile(int devId, String phone) {
        userMobileMap.put(String.valueOf(devId), phone);
    }

    public static String getUserMobile(int devId) {
        return userMobileMap.get(String.valueOf(devId));
    }

    /**
     * 将从控设备绑定给指定的用户
     */
    public static ApiResult bindRcWithUser(int bindDevId, String remotePhone) {
        String url = AppConfig.USER_CONTROL + "?eventID=bind.user_smart_rc";
        url += "&MOBILE=" + UserManager.getUserInfo().mobile;
        url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
        url += "&APP_ID=" + AppConfig.m_app_id;
        url += "&SID=" + UserManager.getSessionId();
        url += "&CID=" + AppConfig.m_channel_id;
        url += "&USER_MOBILE=" + remotePhone;
        url += "&DEV_ID=" + bindDevId;
        url += "&product_code=" + WiseDeviceManager.getProductCode();

        ApiResult result = HttpUtils.getBizRet(url);

        LogManager.debug("DumpDevMgr", "bindRcWithUser url=" + url + ", code=" + result.code + ", msg=" + result.message);
        // On success the local map is updated at once, so getUserMobile sees the binding without a
        // reload.
        if (result.isSuccess()) {
            putUserMobile(bindDevId, remotePhone);
        }
        return result;
    }

    /**
     * 查询绑定从控设备的用户，并刷新本地的映射关系
     */
    public static ApiResult loadRcBindUsers() {
        String url = AppConfig.USER_CONTROL + "?eventID=qry.user_smart_rc";
        url += "&MOBILE=" + UserManager.getUserInfo().mobile;
        url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
        url += "&APP_ID=" + AppConfig.m_app_id;
        url += "&SID=" + UserManager.getSessionId();
        url += "&CID=" + AppConfig.m_channel_id;
        url += "&product_code=" + WiseDeviceManager.getProductCode();

        LogManager.debug("DumpDevMgr", "queryRcWithUserList url=" + url);
        ApiResult apiResult = HttpUtils.getBizRet(url);
        if (!apiResult.isSuccess()) {
            LogManager.error("DumpDevMgr", "loadRcBindUserInfo error, code=" + apiResult.code + ", msg=" + apiResult.message);
        } else {
            JSONObject json = (JSONObject) apiResult.data;
            try {
                // devId与手机号码映射关系
                JSONArray array = json.getJSONArray("list");
                Map<String, String> tmpMap = new HashMap<String, String>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    tmpMap.put(o.getString("dev_id"), o.getString("mobile"));
                }
                replaceUserMap(tmpMap);
            } catch (JSONException e) {
                LogManager.errorWithException("DumpDevMgr", e);
                apiResult.code = 600;
            }
        }
        return apiResult;
    }

    //刷新全部设备列表
    public static synchronized ApiResult refreshAllDevices() {
        // Static synchronized, so concurrent refreshes run one at a time on the class lock; a
        // failed query leaves the current list as it is.
        ApiResult ar = DumbDeviceApi.queryDumbDeviceList(UserManager.getUserInfo());
        if (ar.isSuccess()) {
            DeviceManager.setDumpDeviceList((List<DumbDevice>) ar.data, "data_refresh_device_all");
        }
        return ar;
    }

    public static DumbDevice getDeviceById(String devid) {
        // A null device list, or a null or empty id, returns null.
        if (DeviceManager.getDumpDeviceList() != null && devid != null && !devid.equals("")) {
            try {
                // A non-numeric id throws NumberFormatException, which is logged and treated as
                // not found, so the method returns null.
                int id = Integer.valueOf(devid).intValue();
                for (DumbDevice d : DeviceManager.getDumpDeviceList()) {
                    if (d.dev_id == id) {
                        return d;
                    }
                }
            } catch (Exception ex) {
                LogManager.error("DumpDevMgr", "getDumpDeviceFromListById() 根据ID获取设备报错=" + ex.getMessage());
            }
        }
        return null;
    }

    /**
     * 筛选出类型为43和50的设备
     */
    public static List<DumbDevice> getFilteredDevices() {
        // Always a new list: empty when DeviceManager has none, otherwise the matching devices in
        // source order.
        List<DumbDevice> subs = new ArrayList<DumbDevice>();
        List<DumbDevice> list = DeviceManager.getDumpDeviceList();
        if (list != null) {
            for (DumbDevice dev : list) {
                if (dev.dev_type == 50 || dev.dev_type == 43) {
                    subs.add(dev);
                }
            }
        }
        return subs;
    }

    /**
     * 判断是否为类型40或41
     */
    public static boolean isRemoteControlType(int type) {
        return type == 40 || type == 41;
    }

    /**
     * 从一个设备列表当中寻找指定的设备ID
     *
     * @param deviceList 待查找的设备列表
     * @param id         设备ID
     */
    public static DumbDevice findDeviceById(List<DumbDevice> deviceList, int id) {
        // Returns the first match, so any later duplicates are ignored; a null list or no match
        // gives null.
        if (deviceList != null) {
            for (DumbDevice dev : deviceList) {
                if (id == dev.dev_id) {
                    return dev;
                }
            }

        }
        return null;
    }


    /**
     * 根据某个设备的地址，查询是否有同地址的空调遥控设备
     */
    public static boolean hasMatchingRemote(DumbDevice dev) {
        boolean b = false;
        if (dev != null) {
            // Needs DeviceManager's list to be non-null whenever dev is non-null. Because of
            // short-circuit evaluation, only dev_type 13 entries reach the ctl_type check, and
            // only those with that ctl_type reach the address comparison.
            for (DumbDevice d : DeviceManager.getDumpDeviceList()) {
                if (d.dev_type == 13 && d.ctl_type.equals("空调") && d.addr_str.equals(dev.addr_str)) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }


    public static ApiResult queryDoorLockState(DumbDevice dev) {
        // An exception while building the request returns code 601 before any network call is
        // made.
        ApiResult result = new ApiResult();
        String url = AppConfig.MOBILE_CMD_URL_DEV + "?eventID=ctl.cmd";
        url += "&MOBILE=" + UserManager.getUserInfo().mobile;
        url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
        url += "&DEVICE_ID=" + WiseDeviceManager.getCenterDevId();
        url += "&SID=" + UserManager.getSessionId();
        url += "&CID=" + UserManager.getUserInfo().channel_id;
        url += "&APP_ID=" + AppConfig.m_app_id;
        JSONObject postObj = new JSONObject();
        try {
            JSONObject json = new JSONObject();
            json.put("cmd_type", "general");
            json.put("cmd", "query");
            json.put("cmd_content", "");
            json.put("addr", dev.addr_str);
            json.put("dev_id", dev.dev_id);
            json.put("product_code", dev.product_code);
            json.put("mobile", UserManager.getUserInfo().mobile);
            json.put("cid", UserManager.getUserInfo().channel_id);

            LogManager.debug("DumpDevMgr", "queryDoorLockState() json args=" + json.toString());
            String encodeStr = Base64Util.encodeBase64(json.toString());
            postObj.put("json_data", encodeStr);
        } catch (Exception ex) {
            LogManager.errorWithException("DumpDevMgr", ex);
            result.code = 601;
            return result;

        }

        // The server result is returned with its original data; unlike the WiFi queries in
        // DeviceCenter, data is not replaced by the decoded JSON.
        result = HttpUtils.postBizRet(url, postObj);
        if (result.isSuccess()) {
            JSONObject jsonObject = (JSONObject) result.data;
            if (jsonObject != null) {
                String decodeStr = Base64Util.decodeBase64(jsonObject.optString("json_data"));
                try {
                    JSONObject tmpJson = new JSONObject(decodeStr);
                    if (tmpJson != null) {
                        // Writes battery_per into the passed device in place, or 0 when the key is
                        // absent because optInt is used; a decoded string that is not valid JSON
                        // leaves the battery value unchanged.
                        dev.vol_info.percent = tmpJson.optInt("battery_per");
                    }
                } catch (JSONException e) {
                    // 解析失败时不更新电量
                }
            }
        }
        return result;

    }

}
