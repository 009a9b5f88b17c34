/*
 * Fetches and edits the per-channel names of a multi-channel switch device through the
 * MULTI_SWITCH_URL service, sending the account's mobile, session id and app id as query
 * parameters on each request. A successful response is mirrored into DeviceChannelRegistry, keyed
 * by device id and channel, so the local names follow the server's.
 */
package com.brametra.mobile.device;

import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DeviceChannelRegistry;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;

import org.app.core.net.http.HttpUtils;
import org.app.base.log.LogManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiSwitchNameBiz {
	public static ApiResult queryMultiSwitchName(AccountInfo accountInfo, int _dev_id) {
		ApiResult result;
		String url;
		url = AppConfig.MULTI_SWITCH_URL + "?eventID=qry.switch";
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&SID=" + accountInfo.session_id;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&DEV_ID=" + _dev_id;

		result = HttpUtils.getBizRet(url);

		LogManager.debug("MultiSwitchNameBiz", "queryMultiSwitchName() url="
				+ url + ", code=" + result.code + ", msg=" + result.message
				+ ", obj=" + result.data);

		// Each switch_list entry is written to the registry as soon as it is read. If the third
		// entry lacks "name", the first two are already updated by the time the code is set to
		// 600.
		if (result.isSuccess()) {
			JSONObject json = (JSONObject) result.data;
			try {
				JSONArray array = json.getJSONArray("switch_list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					DeviceChannelRegistry.updateValue(_dev_id,
							obj.getInt("dev_channel"), obj.getString("name"));
				}
			} catch (JSONException e) {
				LogManager.errorWithException("MultiSwitchNameBiz", e);
				result.code = 600;
			}
		}
		return result;
	}

	public static ApiResult modifyMultiSwitchName(AccountInfo accountInfo,
			int _dev_id, int _dev_channel, String _name) {
		// This empty result is returned only when building the body fails; otherwise the POST
		// result replaces it.
		ApiResult result = new ApiResult();
		String url;

		url = AppConfig.MULTI_SWITCH_URL + "?eventID=edit.switch";
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&SID=" + accountInfo.session_id;
		url += "&APP_ID=" + accountInfo.app_id;

		JSONObject json = new JSONObject();
		try {
			json.put("dev_id", _dev_id);
			json.put("dev_channel", _dev_channel);
			json.put("name", _name);
		} catch (JSONException e) {
			LogManager.errorWithException("MultiSwitchNameBiz", e);
			result.code = 601;
			return result;
		}

		result = HttpUtils.postBizRet(url, json);

		LogManager.debug("MultiSwitchNameBiz", "modifyMultiSwitchName() url="
				+ url + ", code=" + result.code + ", msg=" + result.message
				+ ", obj=" + result.data);
		// The registry changes only after the server accepts the rename, so a failed request keeps
		// the old local name.
		if (result.isSuccess()) {
			DeviceChannelRegistry.updateValue(_dev_id, _dev_channel, _name);
		}
		return result;
	}
}
