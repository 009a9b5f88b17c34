/*
 * Sends the message-related web requests and turns their replies into ApiResult codes. Both calls
 * build a query URL from the current user's mobile number, home id, session id and the app and
 * channel ids, then call HttpUtils. queryMissingMsg uses a GET and returns the raw JSON body as
 * data when the server's "ret" is 0. confirmSosMsg POSTs a small JSON body that describes the SOS
 * source and returns only the server's code. Each method masks the session id before logging the
 * URL.
 */
package com.brametra.mobile.ui.msg;

import android.text.TextUtils;

import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.api.StatusResult;
import com.brametra.sdk.device2.ShareMsg;

import org.app.core.net.http.HttpUtils;
import org.app.base.log.LogManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注释 : 消息相关的WEB API调用。
 */
public class MsgApi
{
    /**
     * 查询用户的离线消息。
     * @return ApiResult.data为查询到的消息数据串。
     */
    public static ApiResult queryMissingMsg(String send_time)
    {
        // When the request or JSON parsing throws, the result carries code 652 and no data.
        ApiResult result = new ApiResult();

        String url = AppConfig.MOBILE_QUERY_URL + "?eventID=" + "query.msg";
        url += "&MOBILE=" + UserManager.getUserInfo().mobile;
        url += "&DEVICE_ID=" + WiseDeviceManager.getCenterDevId();
        url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
        url += "&APP_ID=" + AppConfig.m_app_id;
        // The session id is kept in its own variable so that the log lines can swap the exact
        // "&SID=..." fragment for "***".
        String sid = UserManager.getSessionId();
        url += "&SID=" + sid;
        url += "&CID=" + AppConfig.m_channel_id;
        // MSG_TIME is added only when send_time has content, so a null or empty value sends the
        // query without that parameter.
        if(!TextUtils.isEmpty(send_time)) {
            url += "&MSG_TIME=" + send_time;
        }

        try {
            StatusResult ret = HttpUtils.get(url);
            // 会话ID不写入日志
            LogManager.debug("MsgApi", "queryMissingMsg() 查询遗漏消息URL=" + url.replace("&SID=" + sid, "&SID=***"));

            // A transport-level failure copies the HTTP status code into the result, and the body
            // is never parsed.
            if (!ret.isOk()) //操作失败
            {
                LogManager.error("MsgApi", "queryMissingMsg() 定时查询遗漏的消息ret=" + ret.code);
                result.code = ret.code;
            } else {
                String ret_json = ret.message;
                LogManager.debug("MsgApi", "queryMissingMsg() 定时查询消息返回结果=" + ret_json);
                // A successful request with an empty body is reported as code 651, which keeps it
                // apart from server-side error codes.
                if(TextUtils.isEmpty(ret_json)){
                    LogManager.error("MsgApi", "queryMissingMsg() 查询遗漏消息返回内容为空!");
                    result.code = 651;
                } else {
                    JSONObject json_obj = new JSONObject(ret_json);
                    // A reply with no "ret" field defaults to -1, so it takes the failure branch
                    // and reports -1.
                    int ret_code = json_obj.optInt("ret", -1);
                    if(ret_code != 0) //服务器处理不成功
                    {
                        LogManager.error("MsgApi", "query_missing_msg() 定时查询消息结果ret=" + ret_code);
                        result.code = ret_code;//服务器接收不成功
                    } else {//服务器接收成功
                        // ret_code is 0 here, and the whole unparsed JSON string goes to the
                        // caller in data.
                        result.code = ret_code;
                        result.data = ret_json;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("MsgApi", e);
            result.code = 652;
        }

        return result;
    }


    /**
     * 接收SOS求助信息的确认。
     * @param msg 求助信息。
     * @return ApiResult.code=服务器通知代号，0表示通知成功。
     */
    public static ApiResult confirmSosMsg(int position, ShareMsg msg) {
        ApiResult result = new ApiResult();

        // The SOS confirmation URL carries the same identity parameters as the query, except
        // DEVICE_ID and MSG_TIME.
        String url = AppConfig.SERVICE_SOS_URL + "?eventID=" + "confirm.sos";
        url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
        url += "&MOBILE=" + UserManager.getUserInfo().mobile;
        url += "&APP_ID=" + AppConfig.m_app_id;
        String sid = UserManager.getSessionId();
        url += "&SID=" + sid;
        url += "&CID=" + AppConfig.m_channel_id;

        // 会话ID不写入日志
        LogManager.debug("MsgApi", "sosConfirm() 确认SOS消息URL=" + url.replace("&SID=" + sid, "&SID=***"));

        // The POST body holds src_home_id, src_mobile and dev_addr, all taken from the message.
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("src_home_id", msg.src_home_id);
            jObject.put("src_mobile", msg.src_mobile);

            JSONObject addrInfo = new JSONObject();
            // msg.dev_addr is read as JSON array text, and only the "dev_addr" field of its first
            // element is sent. For example, a value of [{"dev_addr":"X"},{"dev_addr":"Y"}] sends
            // "X". A null or empty value, an empty array, or a first element without that field
            // sends "".
            if ((msg.dev_addr != null) && (!msg.dev_addr.equals(""))) {
                JSONArray jsonArray = new JSONArray(msg.dev_addr);
                if (jsonArray.length() > 0) {
                    addrInfo = jsonArray.getJSONObject(0);
                }
            }
            if (addrInfo.has("dev_addr")) {
                jObject.put("dev_addr", addrInfo.getString("dev_addr"));
            } else {
                jObject.put("dev_addr", "");
            }

        } catch (JSONException e) {
            // A JSON error while building the body is only printed, and the POST below still goes
            // out with whatever fields were already set.
            e.printStackTrace();
        }

        StatusResult ret = HttpUtils.post(url, jObject);

        // result.code is the response's integer "ret"; a reply without one counts as code 652.
        if (!ret.isOk()) //操作失败
        {
            LogManager.error("MsgApi", "confirmSosMsg() 确认SOS消息结果=" + ret.code);
            result.code = ret.code;
        } else {
            int ret_code = 0;
            String ret_json = ret.message;
            JSONObject json_obj = null;
            try {
                json_obj = new JSONObject(ret_json);
                ret_code = json_obj.getInt("ret");
                result.code = ret_code;
            } catch (JSONException e) {
                e.printStackTrace();
                result.code = 652;
            }
        }

        return result;
    }
}
