/*
 * Asks the server for one gateway's status with an HTTP GET, naming the caller through account
 * fields in the query string. On success it replaces the response data with the integer status
 * field.
 */
package com.brametra.sdk.device;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;

import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.json.JSONObject;

public class CenterDevStatusBiz {
	static public ApiResult getCenterDevStatus(AccountInfo stAccountInfo, String device_id){
		String complete_url = AppConfig.SYS_QUERY_URL + "?eventID=box_status.query";
		complete_url += "&HOME_ID=" + stAccountInfo.home_id;
		complete_url += "&MOBILE=" + stAccountInfo.mobile;
		complete_url += "&APP_ID=" + stAccountInfo.app_id;
		complete_url += "&SID=" + stAccountInfo.session_id;
		complete_url += "&CID=" + stAccountInfo.channel_id;
		complete_url += "&DEVICE_ID=" + device_id;
		
	 	ApiResult ret = HttpUtils.getBizRet(complete_url);
	 	LogManager.logHttpResponse("CenterDevStatusBiz", "getCenterDevStatus", maskSid(complete_url), null, ret);
	 	if (ret.isSuccess()) {
			JSONObject result = (JSONObject) ret.data;
			// optInt yields 0 when status is absent or not a number, so a successful result
			// carries an int either way.
			ret.data = result.optInt("status");
		}
	 	return ret;
	}

	// Hides the session id so it does not end up in the log.
	private static String maskSid(String url) {
		// The value after SID= is swapped for *** up to the next &; for example &SID=abc&CID=7
		// becomes &SID=***&CID=7.
		return url.replaceAll("([?&]SID=)[^&]*", "$1***");
	}

}
