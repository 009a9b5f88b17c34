/*
 * Static helpers that classify devices by numeric type code, order WiseDeviceManager's device list
 * into fixed type groups, delete a device, and send WiFi and on/off commands through the center
 * device. Both WiFi methods use one envelope: the account and center-device ids go into the URL
 * query, and the command fields go into a JSON object that is Base64-encoded under json_data. On
 * success the reply's json_data is decoded back into a JSONObject stored in result.data. The two
 * send methods hand the command to a fresh DeviceControlUtil, which picks the transport.
 * deleteDevice runs on a ThreadUtil worker and reports through its callback.
 */
package com.brametra.mobile.device;

import android.text.TextUtils;

import com.brametra.mobile.model.HomeVerInfo;
import com.brametra.mobile.sync.UserManager;
import com.brametra.database.CacheDatabase;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.api.ResultCallback;
import com.brametra.sdk.device.DumbDeviceApi;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.helper.ThreadUtil;
import org.app.base.log.LogManager;
import org.app.util.codec.base64.Base64Util;
import org.app.core.net.http.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 智能家居.设备中心,负责获取设备列表
 */
public class DeviceCenter {

    /**
     * Switches on the code resolveVirtualType returns for the dev_type/ctl_type pair, not on dev_type
     * itself. Only the listed codes count as supported; any other code gives false.
     */
    public static boolean isSupportedDevice(DumbDevice dumbDevice) {
        boolean resultbl = false;
        switch (DeviceManager.resolveVirtualType(dumbDevice.dev_type, dumbDevice.ctl_type)) {
            case 9:
            case 10:
            case 21:
            case 23:
            case 24:
            case 26:
            case 38:
            case 39:
            case 43:
            case 44:
            case 46:
            case 47:
            case 50:
            case 51:
            case 54:
            case 10001:
            case 10002:
            case 10003:
                resultbl = true;
                break;
            default:
        }
        return resultbl;
    }

    /**
     * 按设备类型分组排序后的列表，未分组类型的设备不返回
     */
    public static List<DeviceInfo> getSortedDevices() {
        // Starts empty, so a null device list yields an empty list rather than null.
        List<DeviceInfo> result = new ArrayList<DeviceInfo>();
        List<DeviceInfo> list = WiseDeviceManager.getDeviceList();
        if (list != null) {
            // One bucket per type group, appended in a fixed order after the loop, so within a
            // type the source order is kept; for example, types [27, 100, 103] come out as [100,
            // 103, 27].
            List<DeviceInfo> tvList = new ArrayList<DeviceInfo>();
            List<DeviceInfo> avlList = new ArrayList<DeviceInfo>();
            List<DeviceInfo> fctList = new ArrayList<DeviceInfo>();
            List<DeviceInfo> ctlList = new ArrayList<DeviceInfo>();
            List<DeviceInfo> voiceList = new ArrayList<DeviceInfo>();
            List<DeviceInfo> rcList = new ArrayList<DeviceInfo>();
            for (DeviceInfo info : list) {

                if (info.dev_type == 100) {
                    tvList.add(info);
                } else if (info.dev_type == 101) {
                    avlList.add(info);
                } else if (info.dev_type == 103 || info.dev_type == 107) {
                    ctlList.add(info);
                } else if (info.dev_type == 104) {
                    voiceList.add(info);
                } else if (info.dev_type == 28) {
                    rcList.add(info);
                } else if (info.dev_type == 27) {
                    fctList.add(info);
                }
            }
            // A type other than 100, 101, 103, 104, 107, 28 or 27 falls through every branch and
            // is never added.
            result.addAll(tvList);
            result.addAll(avlList);
            result.addAll(ctlList);
            result.addAll(voiceList);
            result.addAll(rcList);
            result.addAll(fctList);
        }
        return result;
    }

    /**
     * Runs on a ThreadUtil worker, so onStart and onResult are called from that thread and not
     * from the caller's. Server codes 0 and 5201 are both treated as success: the device is
     * removed from DeviceManager and the version numbers in the reply are saved.
     */
    public static void deleteDevice(final DumbDevice dev, final ResultCallback callback) {
        ThreadUtil.execute(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                // Left at its default state for the success path; only the failure branches set
                // code and data.
                ApiResult result = new ApiResult();
                // Read once before the request, so the saved versions and the error history are
                // keyed by the home id that was current when the delete started.
                String home_id = UserManager.getUserInfo().home_id;
                try {
                    ApiResult tmpAr = DumbDeviceApi.delDumbDevice(UserManager.getUserInfo(), dev.dev_id);
                    if (tmpAr.code == 0 || tmpAr.code == 5201) {
                        DeviceManager.removeDevice(dev.dev_id); // 本地列表删除

                        // 要记录"设备列表"的版本号
                        JSONObject json = (JSONObject) tmpAr.data;
                        // The reply data must be a JSONObject holding all five keys; a missing key
                        // throws JSONException and ends in the catch with code 600, after the
                        // local removal above has already been done.
                        HomeVerInfo verInfo = new HomeVerInfo();
                        verInfo.devVer = json.getInt("dev_ver");
                        verInfo.memberVer = json.getInt("member_ver");
                        verInfo.friendVer = json.getInt("friend_ver");
                        verInfo.dumpDevVer = json.getInt("dump_dev_ver");
                        verInfo.homeId = json.getString("home_id");
                        CacheDatabase.saveHomeVer(home_id, verInfo);

                        if (callback != null) {
                            callback.onResult(result);
                        }
                        // Returns early so the shared onResult at the end is not called a second
                        // time.
                        return;
                    } else {
                        // Any other server code records a version error for the home and passes
                        // the server's code, with a described message in data, to the callback.
                        CacheDatabase.addVerErrorHistory(home_id, "dump_dev", 1, "delete error");
                        result.code = tmpAr.code;
                        result.data = "设备删除碰到了问题！" + ErrorCodes.describeCode(tmpAr.code, null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogManager.errorWithException("DeviceCenter", ex);
                    // Any exception, including a parse failure after a successful delete, maps to
                    // code 600 with a generic message.
                    result.code = 600;
                    result.data = "设备删除碰到了问题！";
                }

                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Needs a logged-in user and a known center device; a null from getUserInfo or getCenterDev
     * throws NullPointerException here, outside the try block.
     */
    public static ApiResult setWifiSSIDPassword(String devAddr, String ssid, String pwd) {
        AccountInfo loginData = UserManager.getUserInfo();
        String url = AppConfig.MOBILE_CMD_URL_DEV + "?eventID=ctl.cmd";
        url += "&MOBILE=" + loginData.mobile;
        // DEVICE_ID carries the center device's id, not the target's; the target is named by addr
        // in the body.
        url += "&DEVICE_ID=" + WiseDeviceManager.getCenterDev().dev_id;
        url += "&HOME_ID=" + loginData.home_id;
        url += "&APP_ID=" + loginData.app_id;
        url += "&SID=" + loginData.session_id;
        url += "&CID=" + loginData.channel_id;

        ApiResult result = new ApiResult();
        JSONObject json = new JSONObject();
        try {
            json.put("cmd_type", "wifi");
            json.put("cmd", "set_dev_wifi");
            json.put("cmd_content", "");
            json.put("ssid", ssid);
            // A null or empty password sends wifi_encrypted 0 with an empty wifi_pwd; any other
            // value sends flag 1 and the password as given.
            json.put("wifi_encrypted", TextUtils.isEmpty(pwd) ? 0 : 1);
            json.put("wifi_pwd", TextUtils.isEmpty(pwd) ? "" : pwd);
            json.put("addr", devAddr);
            json.put("product_code", WiseDeviceManager.getProductCode()); // 设备型号
            json.put("mobile", loginData.mobile);
            json.put("cid", loginData.channel_id);

            // The whole command JSON is Base64-encoded and wrapped as json_data; the reply comes
            // back in the same envelope.
            String encodeStr = Base64Util.encodeBase64(json.toString());
            JSONObject postData = new JSONObject();
            postData.put("json_data", encodeStr);

            result = HttpUtils.postBizRet(url, postData);

            // 请求参数中含有WiFi密码，不写入日志
            LogManager.debug("DeviceCenter", "setWifiSSIDPassword url=" + url
                    + ", ret=" + result.code + ", msg=" + result.message);
            // Only on success is data replaced by the decoded inner JSONObject; on failure data
            // stays as HttpUtils returned it.
            if (result.isSuccess()) {
                JSONObject o = (JSONObject) result.data;
                String decodeStr = Base64Util.decodeBase64(o.getString("json_data"));
                result.data = new JSONObject(decodeStr);
            }
        } catch (Exception e) {
            LogManager.errorWithException("DeviceCenter", e);
            // Any exception, whether from building the JSON or from decoding the reply, sets code
            // 130 and keeps whatever message and data result already held.
            result.code = 130;
        }
        return result;
    }

    /**
     * 查询设备WiFi状态
     */
    public static ApiResult queryWifiState(String devAddr) {
        AccountInfo loginData = UserManager.getUserInfo();
        String url = AppConfig.MOBILE_CMD_URL_DEV + "?eventID=ctl.cmd";
        url += "&MOBILE=" + loginData.mobile;
        url += "&DEVICE_ID=" + WiseDeviceManager.getCenterDev().dev_id;
        url += "&HOME_ID=" + loginData.home_id;
        url += "&APP_ID=" + loginData.app_id;
        url += "&SID=" + loginData.session_id;
        url += "&CID=" + loginData.channel_id;

        ApiResult result = new ApiResult();
        JSONObject json = new JSONObject();
        try {
            json.put("cmd_type", "wifi");
            json.put("cmd", "get_dev_wifi");
            json.put("cmd_content", "");
            json.put("addr", devAddr);
            json.put("product_code", WiseDeviceManager.getProductCode()); // 设备型号
            json.put("mobile", loginData.mobile);
            json.put("cid", loginData.channel_id);

            String encodeStr = Base64Util.encodeBase64(json.toString());
            JSONObject postData = new JSONObject();
            postData.put("json_data", encodeStr);

            result = HttpUtils.postBizRet(url, postData);

            LogManager.debug("DeviceCenter", "queryWifiState url=" + url + ", json=" + json.toString()
                    + ", ret=" + result.code + ", msg=" + result.message);
            if (result.isSuccess()) {
                JSONObject o = (JSONObject) result.data;
                String decodeStr = Base64Util.decodeBase64(o.getString("json_data"));
                result.data = new JSONObject(decodeStr);
            }
        } catch (Exception e) {
            LogManager.errorWithException("DeviceCenter", e);
            result.code = 130;
        }
        return result;
    }

    /**
     * Tests the raw dev_type, while isSupportedDevice switches on the resolved code; this set
     * matches that switch except for 43, 46, 50 and 10001 to 10003.
     */
    public static boolean isRcDevice(DumbDevice dev) {
        return (dev.dev_type == 21 || dev.dev_type == 24 || dev.dev_type == 26
                || dev.dev_type == 38 || dev.dev_type == 39 || dev.dev_type == 10
                || dev.dev_type == 23 || dev.dev_type == 44 || dev.dev_type == 47
                || dev.dev_type == 51 || dev.dev_type == 54 || dev.dev_type == 9);
    }

    public static boolean isTvDevice(DeviceInfo dev) {
        return dev.dev_type == 100;
    }

    /**
     * Only devices that pass isRcDevice are sent. The command name toggles on switch_status:
     * status 1 sends close, and any other value sends open.
     */
    public static void sendDumbCommand(DumbDevice dev, DeviceControlUtil.CommandCallback callback) {
        boolean resultbl = false;
        if (DeviceCenter.isRcDevice(dev)) {
            String cmdType = DeviceTypes.getCategoryName(dev.dev_type, dev.product_code);
            String cmdName = (dev.switch_status == 1) ? "close" : "open";
            // The content is built by DeviceTypes.toAirCleanerJson for every type that passes
            // isRcDevice.
            String cmdContent = DeviceTypes.toAirCleanerJson(dev);

            // A new DeviceControlUtil per call keeps the callback tied to this one command.
            DeviceControlUtil sender = new DeviceControlUtil(callback);
            sender.sendCommand(cmdType, cmdName, cmdContent, dev.addr_str,
                    String.valueOf(dev.dev_id), dev.product_code);
            resultbl = true;
        }
        // Unsupported types get a default ApiResult on the caller's own thread, so an onResult
        // call does not by itself mean a command was sent.
        if (resultbl == false) {
            if (callback != null) {
                ApiResult result = new ApiResult();
                callback.onResult(result);
            }
        }
    }


    /**
     * Works like sendDumbCommand but only for dev_type 100, with the fixed command type wise_tv,
     * empty content, and close or open chosen from isPowerOn.
     */
    public static void sendTvCommand(DeviceInfo dev, DeviceControlUtil.CommandCallback callback) {
        boolean resultbl = false;
        if (DeviceCenter.isTvDevice(dev)) {
            String cmdType = "wise_tv";
            String cmdName = (dev.isPowerOn) ? "close" : "open";
            String cmdContent = "";

            DeviceControlUtil sender = new DeviceControlUtil(callback);
            sender.sendCommand(cmdType, cmdName, cmdContent, dev.addr_str,
                    dev.dev_id + "", dev.product_code);
            resultbl = true;
        }
        // Other types get a default ApiResult at once on the caller's thread, with no command
        // sent.
        if (resultbl == false) {
            if (callback != null) {
                ApiResult result = new ApiResult();
                callback.onResult(result);
            }
        }
    }

}
