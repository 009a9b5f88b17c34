/*
 * Lists, adds and deletes user-to-device control bindings through the user-control HTTP endpoint.
 * Each method builds a URL from the account's mobile, home id, app id, session id and channel id,
 * chooses the operation with an eventID value, and posts a JSON body through HttpUtils.postBizRet.
 * The query turns the server's udr_list into DeviceBind objects. Add and delete send one binding's
 * user_id, dev_id and dev_channel. Any exception raised while building, sending or parsing is
 * reported as code 130 on the returned ApiResult, not thrown.
 */
package com.brametra.mobile.biz;

import com.brametra.mobile.d.model.DeviceBind;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;

import java.util.ArrayList;
import java.util.List;

import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User_Control_Device
 * 
 */
public class UserControlDevBiz {

	/**
	 *  查询用户控制关系
	 * 
	 */
	public static ApiResult queryUserControlDevList(AccountInfo accountInfo) {
		// 请求URL
        String complete_url = AppConfig.USER_CONTROL_URL;

        // The eventID value selects the operation: qry.udr here, set.udr and del.udr in the other
        // two methods.
        complete_url += "?eventID=qry.udr";
        complete_url += "&MOBILE=" + accountInfo.mobile;
        complete_url += "&HOME_ID=" + accountInfo.home_id;
        complete_url += "&APP_ID=" + accountInfo.app_id;
        complete_url += "&SID=" + accountInfo.session_id;
        complete_url += "&CID=" + accountInfo.channel_id;

        // The SID value is masked with "***" before the URL is logged.
        LogManager.debug("UserControlDevBiz", "getUserControlDevList() complete_url：" + complete_url.replace("&SID=" + accountInfo.session_id, "&SID=***"));

		// This default result is returned with code 130 only if an exception occurs before
		// postBizRet returns.
		ApiResult key_api_ret = new ApiResult();
		try {
			JSONObject json_req = new JSONObject();
			json_req.put("mobile", accountInfo.mobile);

			LogManager.debug("UserControlDevBiz", "getUserControlDevList() json_req：" + json_req);

			key_api_ret = HttpUtils.postBizRet(complete_url, json_req);


			if (key_api_ret.isSuccess()) {

				List<DeviceBind> userControlDev_list = new ArrayList<DeviceBind>();

				// The raw JSON body is taken before data is overwritten, because the list replaces
				// it at once.
				JSONObject jsonBody = (JSONObject) key_api_ret.data;

				// Data is swapped to the list before parsing, so a count of 0 yields an empty
				// list, and an exception partway through leaves the items added so far beside code
				// 130.
				key_api_ret.data = userControlDev_list;

				// udr_list is only read when count is positive, so a reply with count 0 needs no
				// array.
				if(jsonBody.getInt("count")>0){
					JSONArray json_recArr = jsonBody.getJSONArray("udr_list");

					DeviceBind ucd = null;
					JSONObject json_temp = null;

					for (int i = 0; i < json_recArr.length(); i++) {
						json_temp = json_recArr.getJSONObject(i);

						ucd = new DeviceBind();

						ucd.user_id = json_temp.getString("user_id");
						// dev_id and dev_channel must be JSON integers; a string value throws and
						// the method ends with code 130.
						ucd.dev_id = json_temp.getInt("dev_id");
						ucd.dev_channel = json_temp.getInt("dev_channel");

						userControlDev_list.add(ucd);
					}
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogManager.errorWithException("UserControlDevBiz", e);
			// A JSON build error, a network failure and a parse failure all collapse to the same
			// code 130.
			key_api_ret.code = 130;
		}
		
		return key_api_ret;
	}
	
	/**
	 * 增加用户控制关系
	 * 
	 * @param accountInfo
	 * @param user_id
	 * @param dev_id
	 * @param channel
	 */
	public static ApiResult setUserControlDev(AccountInfo accountInfo, final String user_id, final int dev_id, final int channel) {
		// 请求URL
		String complete_url = AppConfig.USER_CONTROL_URL;

		complete_url += "?eventID=set.udr";
		complete_url += "&MOBILE=" + accountInfo.mobile;
		complete_url += "&HOME_ID=" + accountInfo.home_id;
		complete_url += "&APP_ID=" + accountInfo.app_id;
		complete_url += "&SID=" + accountInfo.session_id;
		complete_url += "&CID=" + accountInfo.channel_id;
		
		LogManager.debug("UserControlDevBiz", "setUserControlDev() complete_url：" + complete_url.replace("&SID=" + accountInfo.session_id, "&SID=***"));
		
		ApiResult key_api_ret = new ApiResult();
		try {
			JSONObject json_req = new JSONObject();
			json_req.put("mobile", accountInfo.mobile);
			// The body names exactly one binding; the account values travel only in the URL, apart
			// from mobile, which also appears in the body.
			json_req.put("user_id", user_id);
			json_req.put("dev_id", dev_id);
			json_req.put("dev_channel", channel);
			
			LogManager.debug("UserControlDevBiz", "setUserControlDev() json_req：" + json_req);
			
			key_api_ret = HttpUtils.postBizRet(complete_url, json_req);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.errorWithException("UserControlDevBiz", e);
			key_api_ret.code = 130;
		}
		
		return key_api_ret;
	}

	/**
	 * 删除用户控制关系
	 * 
	 * @param accountInfo
	 * @param deviceBind
	 */
	public static ApiResult delUserControlDev(AccountInfo accountInfo, final DeviceBind deviceBind) {
		// 请求URL
		String complete_url = AppConfig.USER_CONTROL_URL;

		complete_url += "?eventID=del.udr";
		complete_url += "&MOBILE=" + accountInfo.mobile;
        complete_url += "&HOME_ID=" + accountInfo.home_id;
        complete_url += "&APP_ID=" + accountInfo.app_id;
        complete_url += "&SID=" + accountInfo.session_id;
        complete_url += "&CID=" + accountInfo.channel_id;
        
        LogManager.debug("UserControlDevBiz", "delUserControlDev() complete_url：" + complete_url.replace("&SID=" + accountInfo.session_id, "&SID=***"));
        
        ApiResult key_api_ret = new ApiResult();
        try {
			JSONObject json_req = new JSONObject();
			json_req.put("mobile", accountInfo.mobile);
			// The same three fields as the add request are copied from the given DeviceBind, so a
			// null deviceBind ends in code 130.
			json_req.put("user_id", deviceBind.user_id);
			json_req.put("dev_id", deviceBind.dev_id);
			json_req.put("dev_channel", deviceBind.dev_channel);
			
			LogManager.debug("UserControlDevBiz", "delUserControlDev() json_req：" + json_req);
			
			key_api_ret = HttpUtils.postBizRet(complete_url, json_req);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.errorWithException("UserControlDevBiz", e);
			key_api_ret.code = 130;
		}

		return key_api_ret;
	}

}
