/*
 * Sends one control command to a gateway. The account fields and device id go into the query
 * string, and the command fields form a JSON body. That body is Base64-encoded and posted under
 * json_data. A successful reply is expected to hold its own Base64 JSON in json_data, which is
 * decoded back into a JSONObject as the result data. On failure the message is looked up from the
 * error code.
 */
package com.brametra.sdk.device;

import android.text.TextUtils;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.devicetype.ErrorCodes;

import org.app.base.log.LogManager;
import org.app.util.codec.base64.Base64Util;
import org.app.core.net.http.HttpUtils;
import org.json.JSONObject;

public class DeviceCommandBiz {
	public static ApiResult commitBase64(AccountInfo stAccountInfo, String device_id, String cmd_type, String cmd, String cmd_content, String addr,
			String dev_id, int product_code) {
		String complete_url = com.brametra.sdk.api.AppConfig.MOBILE_CMD_URL + "?eventID=ctl.cmd";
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
			// TextUtils.isEmpty is true for both null and "", so missing content is sent as an
			// empty string rather than left out.
			post_json.put("cmd_content", TextUtils.isEmpty(cmd_content) ? "" : cmd_content);
			post_json.put("addr", addr);
			post_json.put("dev_id", dev_id);
			post_json.put("product_code", product_code);
			post_json.put("mobile", stAccountInfo.mobile);
			post_json.put("cid", stAccountInfo.channel_id);
			LogManager.debug("com.brametra.sdk.biz.DeviceControlBiz", "commit_base64() post_json：" + post_json);

			String base64 = Base64Util.encodeBase64(post_json.toString());
			JSONObject post = new JSONObject();
			post.put("json_data", base64);
			
			// Only the wrapper {json_data: <base64>} is posted, not post_json itself; the third
			// argument works out to 30 * 60 * 1000 = 1,800,000.
			ret = HttpUtils.postBizRet(complete_url, post, 30 * 60 * 1000);
			LogManager.debug(
					"com.brametra.sdk.biz.DeviceControlBiz",
					"commit() url=" + maskSid(complete_url) + ", post=" + post + ", code=" + ret.code
							+ ", msg=" + ret.message + ", content=" + ret.data);
			if (ret.isSuccess()) {
				base64 = ((JSONObject) ret.data).getString("json_data");
				base64 = Base64Util.decodeBase64(base64);
				ret.data = new JSONObject(base64);
			}
		} catch (Exception e) {
			// Any exception from building the body, posting, casting the reply or decoding it ends
			// here. It sets code 130, replacing any code the response carried.
			LogManager.errorWithException("com.brametra.sdk.biz.DeviceControlBiz", e);
			ret.code = 130;
		}

		if (!ret.isSuccess()) {
			ret.message = ErrorCodes.getErrorMessage(ret.code);
		}

		LogManager.debug("com.brametra.sdk.biz.DeviceControlBiz", "commit_base64() 返回结果：" + ret.data);
		return ret;
	}

	// Hides the session id so it does not end up in the log.
	private static String maskSid(String url) {
		return url.replaceAll("([?&]SID=)[^&]*", "$1***");
	}
}
