/*
 * Sends the cloud requests that register, add, modify, delete and list a home's devices and their
 * infrared-controller settings. Most public methods add the caller's AccountInfo fields (mobile,
 * session, app and channel ids, and for some the home id) to an AppConfig base URL with an
 * eventID. They then either POST a JSON body or issue a GET through HttpUtils and return its
 * ApiResult. Local failures show up in ApiResult.code: 601 when confirmNewDumbDevice can't build
 * its body, and 130 for exceptions in the other methods that catch them. queryDumbDeviceList
 * builds its URL and hands it to fetchDumbDeviceList, which turns the response JSON into a list of
 * DumbDevice objects.
 */
package com.brametra.sdk.device;

import android.text.TextUtils;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DeviceVolumeInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicecatalog.AddressFormatter;

import org.app.core.net.http.HttpUtils;
import org.miririo.log.LogConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 傻瓜设备相关API
 */
public class DumbDeviceApi {

    /**
     * 确认新傻瓜设备入网，向云端提交芯片ID及设备位置、名称
     * @param account 用户帐号
     * @param chip_id_str 芯片ID，必须是string类型
     * @param dev_locate 设备位置
     * @param dev_name 设备名称
     * @return 云端返回的ApiResult；组装JSON失败时<code>code</code>为601
     */
    public static ApiResult confirmNewDumbDevice(AccountInfo account, String chip_id_str, String dev_locate,
                                                 String dev_name) {
        String complete_url = null;
        ApiResult ret = new ApiResult();
        // Uses NEW_DEV_URL, while every other request in this class uses DUMP_DEV_URL. The chip ID
        // travels in the query string; location and name go in the JSON body.
        complete_url = AppConfig.NEW_DEV_URL + "?eventID=dev.confirm";
        complete_url += "&MOBILE=" + account.mobile;
        complete_url += "&CHIP_ID=" + chip_id_str;
        complete_url += "&SID=" + account.session_id;
        complete_url += "&APP_ID=" + account.app_id;
        JSONObject json = new JSONObject();
        // Only building the body is guarded, and a failure here returns 601 without sending
        // anything. postBizRet below runs outside the try, so its own error handling decides that
        // result.
        try {
            json.put("dev_locate", dev_locate);
            json.put("dev_name", dev_name);
        } catch (Exception e) {
            LogConfig.error(e.toString());
            ret.code = 601;
            return ret;
        }
        ret = HttpUtils.postBizRet(complete_url, json);
        // Logged after the call so the record holds the request and the ApiResult together.
        LogConfig.logRequest("confirmNewDumbDevice", complete_url, json, ret);
        return ret;
    }

    /**
     * 添加红外家电接口
     * @param account 用户帐号
     * @param dev_id 设备id
     */

    public static ApiResult addInfraredDumbDevice(AccountInfo account, int dev_id,
                                                   String dev_name, String dev_locate, String ctl_type,
                                                   String ctl_factory, String ctl_model,String ctl_rc_model) {

        // Unlike the modify and delete requests, HOME_ID is not in the query string; the home id
        // goes in the body instead, together with the mobile number again.
        String complete_url = AppConfig.DUMP_DEV_URL + "?eventID=home_device.add_ctl_dev";
        complete_url += "&MOBILE=" + account.mobile;
        complete_url +=  "&APP_ID=" + account.app_id;
        complete_url += "&SID=" + account.session_id;
        complete_url += "&CID=" + account.channel_id;
        LogConfig.debug("addInfraredDumbDevice() complete_url：" + complete_url);

        ApiResult ret = new ApiResult();
        JSONObject json = new JSONObject();
        try {
            json.put("home_id", account.home_id);
            json.put("mobile", account.mobile);
            json.put("dev_id", dev_id);
            json.put("dev_name", dev_name);
            json.put("dev_locate",dev_locate);
            json.put("ctl_type", ctl_type);
            json.put("ctl_factory", ctl_factory);
            json.put("ctl_model", ctl_model);
            // The HDMI numbers are fixed at 1 for stb_hdmi_no and 0 for box_hdmi_no on every add.
            // fetchDumbDeviceList reads them back into stb_hdmi and box_hdmi.
            json.put("stb_hdmi_no",  1);
            json.put("box_hdmi_no", 0 );
            json.put("ctl_rc_model", ctl_rc_model);
            LogConfig.debug("addInfraredDumbDevice() json：" + json);
            // The request sits inside the try, so an exception from postBizRet ends in code 130,
            // just as one from building the body does.
            ret = HttpUtils.postBizRet(complete_url, json);
            // Only 5203 gets a replacement message, asking the user to refresh the device list.
            // Other codes are returned as postBizRet gave them.
            if(ret.code == 5203) {
                ret.message = "红外控制器已被删除，请下拉刷新设备列表";
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogConfig.error(e.toString());
            ret.code = 130;
            return ret;
        }
        return ret;
    }


    /**
     * 修改红外家电接口
     * @param account 用户帐号
     * @param dev_id 设备id
     */

    public static ApiResult modInfraredDumbDevice(AccountInfo account, int dev_id,
                                                   String dev_name, String dev_locate, String ctl_type,
                                                   String ctl_factory, String ctl_model, String ctl_rc_model) {

        // Shares eventID home_device.modify with modDumbDevice. The record is named by "id" in
        // the body, not by "dev_id" as in add.
        String complete_url = AppConfig.DUMP_DEV_URL + "?eventID=home_device.modify";
        complete_url += "&MOBILE=" + account.mobile;
        // Here the home id goes in the query string, while add sends it in the body.
        complete_url += "&HOME_ID=" + account.home_id;
        complete_url +=  "&APP_ID=" + account.app_id;
        complete_url += "&SID=" + account.session_id;
        complete_url += "&CID=" + account.channel_id;
        LogConfig.debug("modInfraredDumbDevice() complete_url：" + complete_url);

        ApiResult ret = new ApiResult();
        JSONObject json = new JSONObject();
        try {
            json.put("id", dev_id);
            json.put("dev_name", dev_name);
            json.put("dev_locate",dev_locate);
            json.put("ctl_type", ctl_type);
            json.put("ctl_factory", ctl_factory);
            json.put("ctl_model", ctl_model);
            json.put("ctl_rc_model", ctl_rc_model);
            LogConfig.debug("modInfraredDumbDevice() json：" + json);
            ret = HttpUtils.postBizRet(complete_url, json);
            // 5201 is mapped to a device-deleted message asking for a list refresh, as in
            // modDumbDevice; add checks 5203 instead.
            if(ret.code == 5201) {
                ret.message = "设备已被删除，请下拉刷新设备列表";
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogConfig.error(e.toString());
            ret.code = 130;
            return ret;
        }
        return ret;
    }


    /**
     * 修改非红外家电接口
     * @param account 用户帐号
     * @param dev_id 设备id
     */

    public static ApiResult modDumbDevice(AccountInfo account, int dev_id, String dev_name, String dev_locate) {

        String complete_url = AppConfig.DUMP_DEV_URL + "?eventID=home_device.modify";
        complete_url += "&MOBILE=" + account.mobile;
        complete_url += "&HOME_ID=" + account.home_id;
        complete_url +=  "&APP_ID=" + account.app_id;
        complete_url += "&SID=" + account.session_id;
        complete_url += "&CID=" + account.channel_id;
        LogConfig.debug("modDumbDevice() complete_url：" + complete_url);

        ApiResult ret = new ApiResult();
        JSONObject json = new JSONObject();
        try {
            json.put("id", dev_id);
            json.put("dev_name", dev_name);
            json.put("dev_locate",dev_locate);
            // Devices without a controller are sent with ctl_type "99" and empty controller
            // fields. That way the same modify event as the infrared variant receives every
            // controller key.
            json.put("ctl_type", "99");
            json.put("ctl_factory", "");
            json.put("ctl_model", "");
            json.put("ctl_rc_model", "");
            LogConfig.debug("modDumbDevice() json：" + json);
            ret = HttpUtils.postBizRet(complete_url, json);
            if(ret.code == 5201) {
                ret.message = "设备已被删除，请下拉刷新设备列表";
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogConfig.error(e.toString());
            ret.code = 130;
            return ret;
        }
        return ret;
    }



    /**
     * 删除家电接口
     * @param account 用户帐号
     * @param dev_id 设备id
     */

    public static ApiResult delDumbDevice(AccountInfo account, int dev_id) {

        // Deletion is a GET with DEV_ID in the query and no body. The result comes straight from
        // getBizRet, with no local error code added.
        String complete_url = AppConfig.DUMP_DEV_URL + "?eventID=del.dump_dev";
        complete_url += "&MOBILE=" + account.mobile;
        complete_url += "&HOME_ID=" + account.home_id;
        complete_url += "&DEV_ID=" + dev_id;
        complete_url += "&APP_ID=" + account.app_id;
        complete_url += "&SID=" + account.session_id;
        complete_url += "&CID=" + account.channel_id;
        LogConfig.debug("delDumbDevice() complete_url：" + complete_url);
        return HttpUtils.getBizRet(complete_url);
    }

    /**
     * 查询家居设备接口
     * @param account 用户帐号
     * @return
     *  返回ApiResult,如果查询成功，ApiResult的data里面返回DumbDevice列表,解析失败返回码为130
     *
     */

    public static ApiResult queryDumbDeviceList(AccountInfo account) {
        String complete_url = AppConfig.DUMP_DEV_URL + "?eventID=home_device.query";
        complete_url += "&MOBILE=" + account.mobile;
        complete_url += "&HOME_ID=" + account.home_id;
        complete_url +=  "&APP_ID=" + account.app_id;
        complete_url += "&SID=" + account.session_id;
        complete_url += "&CID=" + account.channel_id;
        LogConfig.debug("queryDumbDeviceList() complete_url：" + complete_url);
        // The URL is built here so that fetchDumbDeviceList can take any prepared query URL.
        return fetchDumbDeviceList(complete_url);
    }

    /**
     * 获取设备列表
     * @param url 完整的查询URL
     * @return 成功时data为DumbDevice列表，解析失败返回码为130
     */
    public static ApiResult fetchDumbDeviceList(String url) {
        LogConfig.debug("queryDumbDeviceList() url：" + url);
        ApiResult ret = HttpUtils.getBizRet(url);

        // Parsing only happens on success; a failed result is returned untouched, with whatever
        // data getBizRet left in it.
        if (ret.isSuccess()) {
            try{
                // If data is not a JSONObject, the cast throws and the result becomes 130.
                // ret.data is switched to the new list before parsing. If a later step throws, the
                // result carries code 130 and only the devices parsed before the failure.
                JSONObject json_data = (JSONObject) ret.data;
                ArrayList<DumbDevice> dump_device_list = new ArrayList<>();
                ret.data = dump_device_list;
                int count = json_data.getInt("count");
                // getInt throws when count is missing, which gives 130. A zero count skips the
                // devices array and leaves the list empty. A non-zero count only gates the read;
                // the loop runs over the array's own length.
                if (count != 0) {
                    JSONArray devicesArray = json_data.getJSONArray("devices");
                    JSONObject device_json_obj;
                    DumbDevice device_obj;
                    for (int i = 0; i < devicesArray.length(); i++) {
                        device_json_obj = devicesArray.getJSONObject(i);
                        device_obj = new DumbDevice();
                        //默认先置为可用，后面根据服务端返回的状态更新
                        device_obj.b_available = true;
                        // Both defaults are overwritten later, from status and flag. A device
                        // whose parsing throws before then is never added to the list.
                        device_obj.switch_status = 2;
                        device_obj.dev_id = device_json_obj.getInt("id");
                        device_obj.dev_name = device_json_obj.getString("dev_name");
                        device_obj.dev_type = device_json_obj.getInt("dev_type");
                        device_obj.dev_model = device_json_obj.getString("dev_model");
                        device_obj.dev_factory = device_json_obj.getString("dev_factory");
                        device_obj.dev_locate = device_json_obj.getString("dev_locate");

                        device_obj.addr_str = device_json_obj.getString("dev_addr");

                        // An empty address skips conversion. One that addressToBytes rejects with
                        // null is logged and addr stays unset, without failing the whole list.
                        if (device_obj.addr_str != null && (!device_obj.addr_str.equals(""))) {
                            byte[] addr_bytes = AddressFormatter.addressToBytes(device_obj.addr_str);
                            if (addr_bytes == null) {
                                LogConfig.error("queryDumbDeviceList() device  " + device_obj.dev_name +" , " + device_obj.addr_str + "  has WRONG address !!! ");
                            } else {
                                device_obj.addr = addr_bytes;
                            }
                        }
                        //红外控制器的类型
                        device_obj.ctl_type = device_json_obj.getString("ctl_type");

                        device_obj.ctl_factory = device_json_obj.getString("ctl_factory");

                        device_obj.ctl_model = device_json_obj.getString("ctl_model");

                        // ctl_rc_model is optional (optString). The other ctl_ fields,
                        // sample_interval and the HDMI numbers are required, and a missing one
                        // throws, giving 130.
                        device_obj.ctl_rc_model = device_json_obj.optString("ctl_rc_model");

                        device_obj.sample_interval = device_json_obj.getInt("sample_interval");

                        device_obj.box_hdmi = device_json_obj.getInt("box_hdmi_no");

                        device_obj.stb_hdmi = device_json_obj.getInt("stb_hdmi_no");

                        //缺失或为空时按0处理
                        String product_code_str = "0";
                        if (device_json_obj.has("product_code")) {
                            product_code_str = device_json_obj.getString("product_code");
                            if(TextUtils.isEmpty(product_code_str)) {
                                product_code_str = "0";
                            }
                        }
                        // Example: a missing or empty product_code gives 0, and "12" gives 12. A
                        // non-numeric string makes parseInt throw, which ends the whole parse with
                        // 130.
                        device_obj.product_code = Integer.parseInt(product_code_str);

                        device_obj.chip_id_str = device_json_obj.getString("chip_id");
                        // Handled like the address: an empty chip id skips conversion, and a null
                        // conversion only logs, leaving chip_id unset.
                        if (device_obj.chip_id_str != null && (!device_obj.chip_id_str.equals(""))) {
                            byte[] chip_id_byte = AddressFormatter.chipIdToBytes(device_obj.chip_id_str);
                            if(chip_id_byte == null) {
                                LogConfig.error("queryDumbDeviceList() device  " + device_obj.dev_name +" , chip_id = " + device_obj.chip_id_str + "  has WRONG chip id !!! ");
                            } else {
                                device_obj.chip_id = chip_id_byte;
                            }
                        }

                        // When b_transit or b_scripting is absent, the field keeps its DumbDevice
                        // default. When present, only the value 1 means true.
                        if (device_json_obj.has("b_transit")) {
                            if (device_json_obj.getInt("b_transit") == 1) {
                                device_obj.b_transit = true;
                            } else {
                                device_obj.b_transit = false;
                            }
                        }
                        if (device_json_obj.has("b_scripting")) {
                            if (device_json_obj.getInt("b_scripting") == 1) {
                                device_obj.b_scripting = true;
                            } else {
                                device_obj.b_scripting = false;
                            }
                        }
                        //是否是低功耗设备
                        if (device_json_obj.has("lower_power") && device_json_obj.getInt("lower_power") == 1) {
                            device_obj.b_lower_power = true;
                        }
                        //电量、信号强度等信息
                        DeviceVolumeInfo dev_vol_info = new DeviceVolumeInfo();
                        // The volume info stores dev_id as text and copies the address string from
                        // the parsed device.
                        dev_vol_info.dev_id = String.valueOf(device_obj.dev_id);
                        dev_vol_info.addr_str = device_obj.addr_str;
                        dev_vol_info.percent = device_json_obj.getInt("vol_percent");
                        dev_vol_info.signal_strength = device_json_obj.getInt("signal_strength");
                        //根据服务端返回的状态更新实例的可用性标识
                        dev_vol_info.usability = device_json_obj.getString("status").equals("1");
                        device_obj.vol_info = dev_vol_info;
                        device_obj.b_available = dev_vol_info.usability;

                        // flag replaces the default switch status of 2.
                        device_obj.switch_status = device_json_obj.getInt("flag");
                        dump_device_list.add(device_obj);
                    }
                }

            }catch ( Exception e) {
                e.printStackTrace();
                LogConfig.error(e.toString());
                ret.code = 130;
                return ret;
            }
        }
        return ret;
    }
}
