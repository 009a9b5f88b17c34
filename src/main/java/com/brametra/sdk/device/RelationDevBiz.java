/*
 * Reads and changes the links between a user's devices through the DUMP_DEV_URL endpoint, with
 * AccountInfo session fields as query parameters. The query method issues a GET and turns each
 * dev_cr entry into a RelationDevice collected in a list in ApiResult.data; the modify and delete
 * methods post a JSON body and return the server's result. Local failures are reported as code 130
 * rather than thrown.
 */
package com.brametra.sdk.device;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.RelationDevice;

import java.util.ArrayList;
import java.util.List;

import org.app.core.net.http.HttpUtils;
import org.app.util.codec.base64.Base64Util;
import org.app.base.log.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class RelationDevBiz {

    /**
     * Function:查询用户关联信息
     */
    public static ApiResult qryRelationDev(AccountInfo mAccount) {

        String url = AppConfig.DUMP_DEV_URL+"?eventID=qry.dcr";
        url = url+"&MOBILE="+mAccount.mobile;
        url = url+"&HOME_ID="+mAccount.home_id;
        url = url+"&APP_ID="+mAccount.app_id;
        url = url+"&SID="+mAccount.session_id;
        url = url+"&CID="+mAccount.channel_id;

        LogManager.debug("com.brametra.sdk.biz.RelationDevBiz", "getRelationDev() complete_url："
                + url);

        ApiResult result = HttpUtils.getBizRet(url);

        // An unsuccessful call goes back unchanged, with data as HttpUtils set it.
        if (!result.isSuccess()) {
            // 服务器返回错误值
            return result;
        }

        List<RelationDevice> relationDevice = new ArrayList<RelationDevice>();
        try {
            JSONObject jsonObject = (JSONObject) result.data;
            // data points at the output list before parsing starts, so a failure partway leaves
            // the entries parsed so far in data alongside code 130; an empty dev_cr leaves the
            // list empty.
            result.data = relationDevice;

            JSONArray dev_cr = jsonObject.getJSONArray("dev_cr");
            for (int i = 0; i < dev_cr.length(); i++) {
                JSONObject json = dev_cr.getJSONObject(i);

                RelationDevice relationdevice = new RelationDevice();

                // Every key read in this loop is required; a missing key throws and stops parsing
                // at that entry.
                relationdevice.dev_id = json.getString("dev_id");

                relationdevice.dev_addr = json.getString("dev_addr");

                relationdevice.dev_type = json.getInt("dev_type");

                relationdevice.dev_channel = json.getInt("dev_channel");

                relationdevice.uc_cate = json.getInt("uc_cate");

                relationdevice.uc_id = json.getString("uc_id");

                relationdevice.uc_addr = json.getString("uc_addr");

                // uc_type arrives as text and is parsed only when non-empty, so "" leaves the
                // field at its default while non-numeric text throws and ends in code 130;
                // uc_scene_type below follows the same rule.
                String uc_type = json.getString("uc_type");
                if (uc_type != null && !uc_type.equals("")) {
                    relationdevice.uc_type = Integer.parseInt(uc_type);
                }

                relationdevice.uc_name = json.getString("uc_name");

                relationdevice.uc_ct = json.getString("uc_ct");

                relationdevice.uc_cf = json.getString("uc_cf");

                relationdevice.uc_cm = json.getString("uc_cm");

                relationdevice.uc_scene_id = json.getString("uc_scene_id");

                relationdevice.uc_scene_name = json.getString("uc_scene_name");

                String uc_scene_type = json.getString("uc_scene_type");
                if (uc_scene_type != null && !uc_scene_type.equals("")) {
                    relationdevice.uc_scene_type = Integer
                            .parseInt(uc_scene_type);
                }

                // param is stored as received; no Base64 decoding is done here, although
                // modRelationDev sends it encoded.
                relationdevice.param = json.getString("param");

                relationDevice.add(relationdevice);
            }

            result.data = relationDevice;
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("com.brametra.sdk.biz.RelationDevBiz", e);
            result.code = 130;
        }

        return result;
    }

    /**
     * Function: 设置关联设备的参数
     */

    public static ApiResult modRelationDev(AccountInfo mAccount,
            String deviceKeyId, String dev_channel, String uc_id, String param) {

        String url = AppConfig.DUMP_DEV_URL+"?eventID=set.cr";
        url = url+"&MOBILE="+mAccount.mobile;
        url = url+"&HOME_ID="+mAccount.home_id;
        url = url+"&APP_ID="+mAccount.app_id;
        url = url+"&SID="+mAccount.session_id;
        url = url+"&CID="+mAccount.channel_id;

        LogManager.debug("com.brametra.sdk.biz.RelationDevBiz", "modRelationDev() complete_url："
                + url);

        ApiResult result = new ApiResult();

        JSONObject json = new JSONObject();// 请求实体
        try {
            json.put("mobile", mAccount.mobile);
            json.put("dev_id", deviceKeyId);
            json.put("dev_channel", dev_channel);
            json.put("uc_id", uc_id);

            LogManager.debug("com.brametra.sdk.biz.RelationDevBiz", "modRelationDev() param："
                    + param);

            // param is Base64-encoded before sending, while the debug line above logs it in plain
            // form.
            json.put("param", Base64Util.encodeBase64(param));

            LogManager.debug("com.brametra.sdk.biz.RelationDevBiz", "modRelationDev() json："
                    + json);

            // The POST sits inside the try, so an exception from it also yields the local result
            // with code 130 instead of propagating.
            result = HttpUtils.postBizRet(url, json);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("com.brametra.sdk.biz.RelationDevBiz", e);
            result.code = 130;
        }
        return result;
    }

    /**
     * Function: 删除指定关联关联
     */
    public static ApiResult delRelationDev(AccountInfo mAccount,
            String device_id, String relationKeyId) {

        String url = AppConfig.DUMP_DEV_URL+"?eventID=del.ctl_releation";
        url = url+"&MOBILE="+mAccount.mobile;
        url = url+"&HOME_ID="+mAccount.home_id;
        url = url+"&APP_ID="+mAccount.app_id;
        url = url+"&SID="+mAccount.session_id;
        url = url+"&CID="+mAccount.channel_id;

        LogManager.debug("com.brametra.sdk.biz.RelationDevBiz", "delRelationDev() complete_url："
                + url);

        ApiResult result = new ApiResult();

        JSONObject json = new JSONObject();// 请求实体
        try {
            json.put("home_id", mAccount.home_id);
            json.put("dev_id", device_id);
            // relationKeyId is sent under the dev_channel key, together with the account's home_id
            // and the device id.
            json.put("dev_channel", relationKeyId);

            LogManager.debug("com.brametra.sdk.biz.RelationDevBiz", "delRelation() json："
                    + json);
            result = HttpUtils.postBizRet(url, json);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("com.brametra.sdk.biz.RelationDevBiz", e);
            // Any exception, including one from the POST, leaves the fresh ApiResult with code
            // 130.
            result.code = 130;
        }
        return result;
    }
}
