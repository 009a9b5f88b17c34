/*
 * Sends three kinds of gateway control commands, each to its own endpoint. All of them put the
 * account's mobile, home, app, session and channel ids, plus the gateway device id, into the query
 * string. Plain device commands and infrared commands POST a JSON body of command fields and
 * decode a Base64 JSON reply. Scene commands are a GET whose only extra parameter is the scene id.
 * Each command method returns the ApiResult and, when it does not report success, fills its
 * message from ErrorCodes.
 */
package com.brametra.sdk.device;

import android.text.TextUtils;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.devicetype.ErrorCodes;

import org.app.base.log.LogManager;
import org.app.util.codec.base64.Base64Util;
import org.app.core.net.http.HttpUtils;
import org.json.JSONObject;

public class DeviceControl {
	/*
	 * 向网关发送控制命令(非场景命令)
	 * #param stAccountInfo
	 * #param device_id 中心网关的设备id
	 * #param cmd_type 发送命令的类型
	 * #param cmd 网关所支持命令解释的数据
	 * #param cmd_content 命令附带的内容，为空时提交空字符串
	 * #param addr 需要控制的设备的在板子上的地址
	 * #param dev_id 设备在平台上唯一的id
	 */
	public static ApiResult sendDeviceCommand(AccountInfo stAccountInfo, String device_id, String cmd_type, String cmd, String cmd_content, String addr,
			String dev_id, int product_code) {
		String complete_url = AppConfig.MOBILE_CMD_URL_DEV + "?eventID=ctl.cmd";
		complete_url += "&MOBILE=" + stAccountInfo.mobile;
		complete_url += "&DEVICE_ID=" + device_id;
		complete_url += "&HOME_ID=" + stAccountInfo.home_id;
		complete_url += "&APP_ID=" + stAccountInfo.app_id;
		complete_url += "&SID=" + stAccountInfo.session_id;
		complete_url += "&CID=" + stAccountInfo.channel_id;

		LogManager.debug("com.brametra.sdk.biz.DeviceControlBiz", "commit_base64() complete_url：" + maskSid(complete_url));

		ApiResult ret = new ApiResult();
		JSONObject post_json = new JSONObject();
		try {
			post_json.put("cmd_type", cmd_type);
			post_json.put("cmd", cmd);
			post_json.put("cmd_content", TextUtils.isEmpty(cmd_content) ? "" : cmd_content);
			post_json.put("addr", addr);
			post_json.put("dev_id", dev_id);
			post_json.put("product_code", product_code);
			post_json.put("mobile", stAccountInfo.mobile);
			post_json.put("cid", stAccountInfo.channel_id);
			LogManager.debug("com.brametra.sdk.biz.DeviceControlBiz", "commit_base64() post_json：" + post_json);

			// Unlike DeviceCommandBiz.commitBase64, the body is posted as plain JSON, not wrapped
			// in Base64, while the reply is still decoded from Base64.
			ret = HttpUtils.postBizRet(complete_url, post_json, 30 * 60 * 1000);
			LogManager.debug(
					"com.brametra.sdk.biz.DeviceControlBiz",
					"commit() url=" + maskSid(complete_url) + ", post=" + post_json.toString() + ", code=" + ret.code
							+ ", msg=" + ret.message + ", content=" + ret.data);
			if (ret.isSuccess()) {
				// A success reply without a json_data string makes getString throw, and the catch
				// below turns that into code 130.
				String base64 = ((JSONObject) ret.data).getString("json_data");
				base64 = Base64Util.decodeBase64(base64);
				ret.data = new JSONObject(base64);
			}
		} catch (Exception e) {
			LogManager.errorWithException("com.brametra.sdk.biz.DeviceControlBiz", e);
			// If the post already returned, its ret is kept but its code is overwritten. If the
			// exception came earlier, ret is still the fresh ApiResult created above.
			ret.code = 130;
		}

		if (!ret.isSuccess()) {
			ret.message = ErrorCodes.getErrorMessage(ret.code);
		}

		LogManager.debug("com.brametra.sdk.biz.DeviceControlBiz", "commit_base64() 返回结果：" + ret.data);
		return ret;
	}
	
	/*
	 * 向网关发送控制命令(场景命令)
	 * #param stAccountInfo
	 * #param center_device_id 中心网关的设备id
	 * #param dev_id 场景的json字符串，从中取出scene_id
	 */
	public static ApiResult sendSceneCommand(AccountInfo stAccountInfo, String center_device_id, String dev_id 	) {
		String complete_url = AppConfig.MOBILE_CMD_URL_SCENE + "?eventID=ctl.cmd";
		complete_url += "&MOBILE=" + stAccountInfo.mobile;
		complete_url += "&DEVICE_ID=" + center_device_id;
		complete_url += "&HOME_ID=" + stAccountInfo.home_id;
		complete_url += "&APP_ID=" + stAccountInfo.app_id;
		complete_url += "&SID=" + stAccountInfo.session_id;
		complete_url += "&CID=" + stAccountInfo.channel_id;
		
		try { 
			// An empty or null dev_id sends the request without SCENE_ID; a dev_id of
			// {"scene_id":"12"} appends &SCENE_ID=12.
			if(!TextUtils.isEmpty(dev_id)){
				
				JSONObject jsonObject = new JSONObject(dev_id);

				complete_url += "&SCENE_ID=" + jsonObject.getString("scene_id");
			}
			

		} catch (Exception e) {
			// A dev_id that is not JSON, or that lacks scene_id, is only logged, and the request
			// below still goes out without SCENE_ID.
			LogManager.errorWithException("com.brametra.sdk.biz.DeviceControlBiz", e);
		}

		LogManager.debug("com.brametra.sdk.biz.DeviceControlBiz", "commit_base64() complete_url：" + maskSid(complete_url));
 
		// Unlike the POST commands, the reply data is kept as returned, with no Base64 decoding,
		// and no code 130 is set because this call is outside any try.
		ApiResult ret = HttpUtils.getBizRet(complete_url);

		if (!ret.isSuccess()) {
			ret.message = ErrorCodes.getErrorMessage(ret.code);
		}

		LogManager.debug("com.brametra.sdk.biz.DeviceControlBiz", "commit_base64() 返回结果：" + ret.data);
		return ret;
	}
	
	/*
	 * 向网关发送控制命令(红外命令)
	 * #param stAccountInfo
	 * #param device_id 中心网关的设备id
	 * #param cmd_type 发送命令的类型
	 * #param cmd 网关所支持命令解释的数据
	 * #param cmd_content 命令附带的内容，为空时提交空字符串
	 * #param ckey 红外控制器的key
	 * #param addr 需要控制的设备的在板子上的地址
	 * #param dev_id 设备在平台上唯一的id
	 */
	public static ApiResult sendIrcCommand(AccountInfo stAccountInfo, String device_id, String cmd_type, String cmd,
			String cmd_content, int ckey, String addr,
			String dev_id, int product_code) {
		// Same flow as sendDeviceCommand, but sent to the infrared endpoint with the extra ckey
		// field in the body.
		String complete_url = AppConfig.MOBILE_CMD_URL_IRC + "?eventID=ctl.cmd";
		complete_url += "&MOBILE=" + stAccountInfo.mobile;
		complete_url += "&DEVICE_ID=" + device_id;
		complete_url += "&HOME_ID=" + stAccountInfo.home_id;
		complete_url += "&APP_ID=" + stAccountInfo.app_id;
		complete_url += "&SID=" + stAccountInfo.session_id;
		complete_url += "&CID=" + stAccountInfo.channel_id;

		LogManager.debug("com.brametra.sdk.biz.DeviceControlBiz", "commit_base64() complete_url：" + maskSid(complete_url));

		ApiResult ret = new ApiResult();
		JSONObject post_json = new JSONObject();
		try {
			post_json.put("cmd_type", cmd_type);
			post_json.put("cmd", cmd);
			post_json.put("cmd_content", TextUtils.isEmpty(cmd_content) ? "" : cmd_content);
			post_json.put("addr", addr);
			post_json.put("dev_id", dev_id);
			// ckey goes into the body as a JSON number, as product_code does.
			post_json.put("ckey", ckey);
			post_json.put("product_code", product_code);
			post_json.put("mobile", stAccountInfo.mobile);
			post_json.put("cid", stAccountInfo.channel_id);
			LogManager.debug("com.brametra.sdk.biz.DeviceControlBiz", "commit_base64() post_json：" + post_json);

			ret = HttpUtils.postBizRet(complete_url, post_json, 30 * 60 * 1000);
			LogManager.debug(
					"com.brametra.sdk.biz.DeviceControlBiz",
					"commit() url=" + maskSid(complete_url) + ", post=" + post_json.toString() + ", code=" + ret.code
							+ ", msg=" + ret.message + ", content=" + ret.data);
			if (ret.isSuccess()) {
				String base64 = ((JSONObject) ret.data).getString("json_data");
				base64 = Base64Util.decodeBase64(base64);
				ret.data = new JSONObject(base64);
			}
		} catch (Exception e) {
			LogManager.errorWithException("com.brametra.sdk.biz.DeviceControlBiz", e);
			ret.code = 130;
		}

		// On failure, including code 130 from the catch, the message is replaced by the ErrorCodes
		// text and any server message is dropped.
		if (!ret.isSuccess()) {
			ret.message = ErrorCodes.getErrorMessage(ret.code);
		}

		LogManager.debug("com.brametra.sdk.biz.DeviceControlBiz", "commit_base64() 返回结果：" + ret.data);
		return ret;
	}

	// Hides the session id so it does not end up in the log.
	private static String maskSid(String url) {
		// The regex keeps the SID= prefix and replaces its value up to the next & with ***, so
		// ?SID=xyz becomes ?SID=***.
		return url.replaceAll("([?&]SID=)[^&]*", "$1***");
	}
}
