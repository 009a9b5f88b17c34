/*
 * Builds GET query strings for the LED pattern endpoint from an AccountInfo's session fields,
 * sends them through HttpUtils, and turns the JSON reply into LedModeList and LedMode objects
 * stored back into ApiResult.data. Each query method only assembles a URL and hands it to a
 * matching request method, which makes the call and does the parsing, so a caller holding a
 * prebuilt URL can call the request method directly. The add and delete methods post a JSON body
 * and return the server's ApiResult as it is. No state is kept between calls.
 */
package com.brametra.sdk.device;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.devicecatalog.LedMode;
import com.brametra.sdk.devicecatalog.LedModeList;
import com.brametra.sdk.devicetype.ErrorCodes;

import java.util.ArrayList;
import java.util.List;

import org.app.core.net.http.HttpUtils;
import org.app.util.codec.base64.Base64Util;
import org.app.base.log.LogManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LEDBiz {

    /**
     * Function: 查询LED彩灯模式
     */
    public static ApiResult qryLEDModes(AccountInfo mAccount) {
        // Account values are concatenated as-is after eventID; the same five account parameters
        // appear in every URL built in this class.
        String url = AppConfig.MOBILE_LED_URL + "?eventID=qry.pattern";
        url = url + "&MOBILE=" + mAccount.mobile;
        url = url + "&HOME_ID=" + mAccount.home_id;
        url = url + "&APP_ID=" + mAccount.app_id;
        url = url + "&SID=" + mAccount.session_id;
        url = url + "&CID=" + mAccount.channel_id;

        return requestLEDModes(url);
    }

    public static ApiResult requestLEDModes(String url) {
        LogManager.debug("com.brametra.sdk.biz.LEDBiz", "qryLEDModes() url = " + url);
        // A failed call is returned untouched, so result.data then holds whatever HttpUtils left
        // there, not a list.
        ApiResult result = HttpUtils.getBizRet(url);
        if (!result.isSuccess()) {
            // 服务器返回错误值
            LogManager.error("com.brametra.sdk.biz.LEDBiz", "qryLEDModes() error : " + ErrorCodes.describe(result));
            return result;
        }

        try {
            // On success data is expected to be the reply's JSONObject; any other type makes the
            // cast throw and lands in the catch below.
            JSONObject jsonObject = (JSONObject) result.data;

            List<LedModeList> ledModeLists = new ArrayList<LedModeList>();

            // 查询结果列表数量
            int count = jsonObject.getInt("count");
            // A count of zero returns an empty list before dev_list is read, so the reply may omit
            // dev_list then. Otherwise count is not used: the loop runs over the array's actual
            // length.
            if (count == 0) {
                result.data = ledModeLists;
                return result;
            }

            JSONArray ledDevLists = jsonObject.getJSONArray("dev_list");
            for (int i = 0; i < ledDevLists.length(); i++) {
                JSONObject ledListObj = ledDevLists.getJSONObject(i);

                LedModeList ledModeList = new LedModeList();
                // dev_id and led_list are required and throw if absent; dev_addr is optional and
                // keeps the LedModeList default when missing.
                ledModeList.dev_id = ledListObj.getInt("dev_id");

                if (ledListObj.has("dev_addr")) {
                    ledModeList.dev_addr = ledListObj.getString("dev_addr");
                }

                JSONArray ledModeArrays = ledListObj.getJSONArray("led_list");
                for (int j = 0; j < ledModeArrays.length(); j++) {
                    LedMode ledMode = LedMode.createFromJson(ledModeArrays.getJSONObject(j));

                    ledModeList.led_mode_list.add(ledMode);
                }

                ledModeLists.add(ledModeList);
            }

            // data is replaced only after every device parses; if anything throws, data still
            // holds the raw JSONObject and the code becomes 600.
            result.data = ledModeLists;
        } catch (Exception e) {
            LogManager.errorWithException("com.brametra.sdk.biz.LEDBiz", e);
            result.code = 600;
        }

        return result;
    }

    /**
     * Function: 查询LED彩灯模式
     */
    public static ApiResult qrySingleLEDModes(AccountInfo mAccount, int dev_id) {
        String url = AppConfig.MOBILE_LED_URL + "?eventID=qry.pattern";
        url = url + "&MOBILE=" + mAccount.mobile;
        url = url + "&HOME_ID=" + mAccount.home_id;
        url = url + "&APP_ID=" + mAccount.app_id;
        url = url + "&SID=" + mAccount.session_id;
        url = url + "&CID=" + mAccount.channel_id;
        url = url + "&DEV_ID=" + dev_id;

        return requestSingleLEDModes(url);
    }

    public static ApiResult requestSingleLEDModes(String url) {
        LogManager.debug("com.brametra.sdk.biz.LEDBiz", "qrySingleLEDModes() url = " + url);

        ApiResult result = HttpUtils.getBizRet(url);
        if (!result.isSuccess()) {
            // 服务器返回错误值
            LogManager.error("com.brametra.sdk.biz.LEDBiz", "qrySingleLEDModes() error : " + ErrorCodes.describe(result));
            return result;
        }

        try {
            JSONObject jsonObject = (JSONObject) result.data;

            // Same flow as requestLEDModes, but the reply describes one device: dev_addr and
            // led_list sit at the top level and a single LedModeList is stored in data, empty when
            // count is 0.
            LedModeList ledModeList = new LedModeList();

            // 查询结果列表数量
            int count = jsonObject.getInt("count");
            if (count == 0) {
                result.data = ledModeList;
                return result;
            }

            if (jsonObject.has("dev_addr")) {
                ledModeList.dev_addr = jsonObject.getString("dev_addr");
            }

            JSONArray ledModeArrays = jsonObject.getJSONArray("led_list");
            for (int j = 0; j < ledModeArrays.length(); j++) {
                LedMode ledMode = LedMode.createFromJson(ledModeArrays.getJSONObject(j));

                ledModeList.led_mode_list.add(ledMode);
            }

            result.data = ledModeList;
        } catch (Exception e) {
            LogManager.errorWithException("com.brametra.sdk.biz.LEDBiz", e);
            // A parse failure, such as a missing led_list, sets code 600 and leaves data as the
            // raw reply.
            result.code = 600;
        }

        return result;
    }

    /**
     * Function: 添加灯光模式
     */
    public static ApiResult addLEDMode(AccountInfo mAccount, int dev_id, LedMode ledMode) {

        // This placeholder is returned only if building the body fails; otherwise the POST's own
        // result replaces it.
        ApiResult result = new ApiResult();

        String url = AppConfig.MOBILE_LED_URL + "?eventID=add.pattern";
        url = url + "&MOBILE=" + mAccount.mobile;
        url = url + "&HOME_ID=" + mAccount.home_id;
        url = url + "&APP_ID=" + mAccount.app_id;
        url = url + "&SID=" + mAccount.session_id;
        url = url + "&CID=" + mAccount.channel_id;

        JSONObject json = new JSONObject();// 请求实体
        try {
            json.put("dev_id", dev_id);
            json.put("name", ledMode.name);

            // 内容
            JSONObject jsonContent = new JSONObject();
            jsonContent.put("r", ledMode.led_r);
            jsonContent.put("g", ledMode.led_g);
            jsonContent.put("b", ledMode.led_b);
            jsonContent.put("w", ledMode.led_w);
            // The colour temperature is sent under key ww beside the r, g, b and w channels.
            jsonContent.put("ww", ledMode.led_temp);

            // The channel object is serialized to a JSON string and Base64-encoded, so content is
            // one text value; a mode with r=255 and the rest 0 sends the encoding of that five-key
            // object's string form.
            json.put("content",  Base64Util.encodeBase64(jsonContent.toString()));

        } catch (JSONException e) {
            LogManager.errorWithException("com.brametra.sdk.biz.LEDBiz", e);
            // A body-building failure yields code 130 and skips the network call.
            result.code = 130;
            return result;
        }

        result = HttpUtils.postBizRet(url, json);
        return result;
    }

    /**
     * Function: 删除灯光模式
     */
    public static ApiResult deleteLEDMode(AccountInfo mAccount, int dev_id, int mode_id) {
        ApiResult result = new ApiResult();

        String url = AppConfig.MOBILE_LED_URL + "?eventID=del.pattern";
        url = url + "&MOBILE=" + mAccount.mobile;
        url = url + "&HOME_ID=" + mAccount.home_id;
        url = url + "&APP_ID=" + mAccount.app_id;
        url = url + "&SID=" + mAccount.session_id;
        url = url + "&CID=" + mAccount.channel_id;

        JSONObject json = new JSONObject();// 请求实体
        try {
            json.put("dev_id", dev_id);
            // The mode to remove is named by the device id and mode id in the body; the URL
            // carries only session parameters.
            json.put("mode_id", mode_id);

        } catch (JSONException e) {
            LogManager.errorWithException("com.brametra.sdk.biz.LEDBiz", e);
            result.code = 130;
            return result;
        }

        result = HttpUtils.postBizRet(url, json);
        return result;
    }
}
