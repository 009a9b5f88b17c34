/*
 * Wraps device HTTP endpoints. Each method appends the account's mobile, session and app ids (and,
 * for most calls, home and channel) to a base URL's query string, puts device fields in a JSON
 * body where needed, and calls HttpUtils synchronously, returning its ApiResult. Listing goes
 * through queryWiseDevices, which builds the URL for parseWiseDeviceList; that method swaps the
 * JSON in result.data for a List of DeviceInfo. Local failures show in result.code: 601 when the
 * confirm body cannot be built, 130 when another method throws.
 */
package com.brametra.sdk.device;

import android.text.TextUtils;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.devicecatalog.AddressFormatter;

import java.util.ArrayList;
import java.util.List;

import org.app.core.net.http.HttpUtils;
import org.miririo.log.LogConfig;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 智能设备操作接口
 * 1、新增
 * 2、修改
 * 3、查询
 */
public class WiseDeviceApi {

	/**
	 * 添加设备
	 * @param account
	 * @param chipId
	 * @param devLocat
	 * @param devName
	 * @return
	 */
	public static ApiResult confirmNewWiseDevice(AccountInfo account,
			String chipId, String devLocat, String devName) {

		// Created up front so the early return on a JSON error still hands back an ApiResult
		// carrying code 601.
		ApiResult result = new ApiResult();

		// Unlike the other methods this uses NEW_WISE_DEV_URL, and it sends the chip id but
		// neither HOME_ID nor CID.
		String complete_url = AppConfig.NEW_WISE_DEV_URL + "?eventID=dev.confirm";

		complete_url += "&MOBILE=" + account.mobile;
		complete_url += "&CHIP_ID=" + chipId;
		complete_url += "&SID=" + account.session_id;
		complete_url += "&APP_ID=" + account.app_id;

		JSONObject json = new JSONObject();
		try {
			json.put("dev_locate", devLocat);
			json.put("dev_name", devName);
		} catch (Exception e) {
			LogConfig.error(e.toString());
			// 601 marks a failure before any request is sent; the other fields keep ApiResult's
			// defaults.
			result.code = 601;
			return result;
		}

		// 发送log添加json行以及返回结果

		result = HttpUtils.postBizRet(complete_url, json);

		// Logged after the call so the entry includes the server's result, whether it failed or
		// not.
		LogConfig.logRequest("confirmNewWiseDevice", complete_url, json, result);

		return result;
	};

	/**
	 * 修改设备
	* @Title: modifyWiseDevice 
	* @param account
	* @param devid
	* @param newDevName
	* @param newDevLocat
	* @return ApiResult
	 */
	public static ApiResult modifyWiseDevice(AccountInfo account, String devid, String newDevName,
			String newDevLocat) {

		String complete_url = AppConfig.WISE_DEV_URL + "?eventID=modify.dev";

		complete_url += "&MOBILE=" + account.mobile;
		complete_url += "&HOME_ID=" + account.home_id;
		complete_url += "&APP_ID=" + account.app_id;
		complete_url += "&SID=" + account.session_id;
		// Account identity travels in the query string; the device's own fields go in the JSON
		// body below.
		complete_url += "&CID=" + account.channel_id;

		LogConfig.info("modWiseDevice() complete_url：" + complete_url);
		// Declared outside the try so the catch can set code 130 on it; if the request itself
		// throws, this is still the empty result.
		ApiResult result = new ApiResult();

		JSONObject json = new JSONObject();
		try {
			json.put("dev_id", devid);
			json.put("dev_name", newDevName);
			json.put("dev_locate", newDevLocat);
			LogConfig.info("modWiseDevice() json：" + json);
			// 发送log添加json行以及返回结果
			result = HttpUtils.postBizRet(complete_url, json);
			// Only the message is rewritten for 5201; the code is kept, so callers still see a
			// failure.
			if (result.code == 5201) {
				// 表示设备已被删除
				result.message = "设备已被删除，请下拉刷新设备列表";
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogConfig.error(e.toString());
			// Any exception, whether from building the JSON or from the request, collapses to code
			// 130.
			result.code = 130;
		}
		return result;
	}

	/**
	 * 添加设备
	* @Title: addInfraredDumbDevice 
	* @param account
	* @param devId
	* @param deviceName
	* @param newDevLocat
	* @param dev_type
	* @param dev_factory
	* @param dev_model
	* @param ctlRC
	* @return ApiResult
	 */
	public static ApiResult addInfraredDumbDevice(AccountInfo account, int devId,
			String deviceName, String newDevLocat, String dev_type,
			String dev_factory, String dev_model, String ctlRC) {

		// No HOME_ID in the query here; home_id and mobile go inside the body instead, so mobile
		// is sent twice.
		String complete_url = AppConfig.WISE_DEV_URL + "?eventID=home_device.add_ctl_dev";

		complete_url += "&MOBILE=" + account.mobile;
		complete_url += "&APP_ID=" + account.app_id;
		complete_url += "&SID=" + account.session_id;
		complete_url += "&CID=" + account.channel_id;

		LogConfig.info("addInfraredDumbDevice() complete_url：" + complete_url);
		ApiResult result = new ApiResult();

		JSONObject json = new JSONObject();
		try {
			json.put("home_id", account.home_id);
			json.put("mobile", account.mobile);
			json.put("dev_id", devId);
			json.put("dev_name", deviceName);
			json.put("dev_locate", newDevLocat);
			json.put("ctl_type", dev_type);
			json.put("ctl_factory", dev_factory);
			json.put("ctl_model", dev_model);
			// The two HDMI numbers are fixed at 1 and 0 on every call; no argument changes them.
			json.put("stb_hdmi_no", 1);
			json.put("box_hdmi_no", 0);
			json.put("ctl_rc_model", ctlRC);
			LogConfig.info("addInfraredDumbDevice() json：" + json);
			// 发送log添加json行以及返回结果
			result = HttpUtils.postBizRet(complete_url, json);
			// This endpoint reports the deleted case as 5203, not the 5201 that modifyWiseDevice
			// checks.
			if (result.code == 5203) {
				// 表示设备已被删除
				result.message = "红外控制器已被删除，请下拉刷新设备列表";
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogConfig.error(e.toString());
			result.code = 130;
		}
		return result;
	}

	/**
	 * 查询智能设备列表
	 * @param account
	 * @return
	 */
	public static ApiResult queryWiseDevices(AccountInfo account) {

		// Same query parameters as modifyWiseDevice; no body is needed, so parseWiseDeviceList
		// issues a GET.
		String complete_url = AppConfig.WISE_DEV_URL + "?eventID=qry.dev";
		complete_url += "&MOBILE=" + account.mobile;
		complete_url += "&HOME_ID=" + account.home_id;
		complete_url += "&APP_ID=" + account.app_id;
		complete_url += "&SID=" + account.session_id;
		complete_url += "&CID=" + account.channel_id;

		// 解析结果
		return parseWiseDeviceList(complete_url);
	}

	/**
	 * 解析设备返回值
	 * @param url
	 * @return
	 */
	public static ApiResult parseWiseDeviceList(String url) {

		// 请求
		ApiResult result = HttpUtils.getBizRet(url);
		// Logged before the success check so failed queries are recorded too.
		LogConfig.logRequest("queryWiseDeviceList", url, null, result);

		if (!result.isSuccess()) {
			LogConfig.error("queryWiseDeviceList() 查询智能设备异常=" + result.code
					+ ", " + result.message);
			// On failure result.data is returned as HttpUtils left it, not converted to a list.
			return result;
		}

		try {
			// 结果容器
			List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
			// Assumes a successful response carries a JSONObject; anything else throws
			// ClassCastException and ends with code 130.
			JSONObject json = (JSONObject) result.data;
			// The list replaces the JSON before parsing, so if a later device throws, callers get
			// code 130 with data holding the devices added so far.
			result.data = deviceList;

			// A count of 0 skips the devices array and yields an empty list; otherwise the loop
			// follows the array's length, not count.
			if (json.getInt("count") != 0) {
				JSONArray devices = json.getJSONArray("devices");
				LogConfig.info("queryWiseDeviceList() json=" + json.toString());
				for (int i = 0; i < devices.length(); i++) {
					// getString and getInt throw on a missing key, and that escapes to the outer
					// catch, stopping the whole list rather than one device; only keys checked
					// with has() are optional.
					JSONObject obj = devices.getJSONObject(i);
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.dev_id = obj.getString("dev_id");
					String devType = obj.getString("dev_type");
					if (!TextUtils.isEmpty(devType)) {
						// 类型108按107处理
						if ("108".equals(devType))
							devType = "107";

						// Type 108 was rewritten to 107, so dev_type and product_type both become
						// 107; a non-numeric type throws NumberFormatException and ends the list.
						deviceInfo.dev_type = Integer.valueOf(devType);
						deviceInfo.product_type = deviceInfo.dev_type;
					} else {
						LogConfig.info("queryWiseDeviceList() 查询智能设备["
								+ deviceInfo.dev_id + "] 返回的设备类型 dev_type="
								+ devType + ", 应该是主机");
						// An empty type gives dev_type 0 and leaves product_type unset.
						deviceInfo.dev_type = 0;
					}

					deviceInfo.addr_str = obj.getString("dev_addr");
					// Address and chip id parsing each have their own catch, so a bad value is
					// logged and the device is kept with that field unset.
					try {
						if (deviceInfo.addr_str != null
								&& !deviceInfo.addr_str.equals("")) {
							deviceInfo.addr = AddressFormatter
									.parseAddress(deviceInfo.addr_str);
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogConfig.error("queryWiseDeviceList() 将设备地址从字符串["
								+ deviceInfo.addr_str + "]转换成byte时异常="
								+ e.getMessage());
					}

					deviceInfo.chip_id_str = obj.getString("chip_id");
					try {
						// The chip id check trims first, so a blank id is skipped; the address
						// check above rejects only an exactly empty string.
						if (deviceInfo.chip_id_str != null
								&& deviceInfo.chip_id_str.trim().length() != 0) {
							deviceInfo.chip_id = AddressFormatter
									.parseChipId(deviceInfo.chip_id_str);
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogConfig.error("queryWiseDeviceList() 将chip_id从字符串["
								+ deviceInfo.chip_id_str + "]转换成byte时异常="
								+ e.getMessage());
					}

					deviceInfo.usability_status = obj
							.getString("usability_status");
					deviceInfo.dev_desc = obj.getString("dev_desc");
					String sCenterControl = obj.getString("center_control");
					// Only the exact string "1" counts as true; any other value gives false.
					if (sCenterControl.equals("1"))
						deviceInfo.b_center_control = true;
					else
						deviceInfo.b_center_control = false;

					if (obj.has("support_ir"))
						deviceInfo.b_support_ir = obj.getInt("support_ir") == 1;

					deviceInfo.dev_name = obj.getString("dev_name");
					deviceInfo.dev_model = obj.getString("dev_model");
					deviceInfo.dev_factory = obj.getString("dev_factory");
					deviceInfo.dev_locate = obj.getString("dev_locate");
					deviceInfo.status = obj.getString("status");
					deviceInfo.isPowerOn = deviceInfo.status.equals("1");
					deviceInfo.dev_pic_url = obj.getString("dev_pic_url");
					// Because 108 was mapped to 107, those devices take this path too; a
					// non-numeric status makes parseInt throw and stops the list.
					if (deviceInfo.dev_type == 27
							|| deviceInfo.dev_type == 103
							|| deviceInfo.dev_type == 107) {
						deviceInfo.music_status = Integer
								.parseInt(deviceInfo.status);
					}

					String sOnline = obj.getString("online");
					if (sOnline.equals("1"))
						deviceInfo.b_online = true;
					else
						deviceInfo.b_online = false;

					deviceInfo.session_id = obj.getString("session_id");
					deviceInfo.internal_ip = obj.getString("internal_ip");
					deviceInfo.external_ip = obj.getString("serverip");
					String same_ip_flag = obj.getString("same_ip_flag");
					// Only ever sets true; any other value leaves b_same_lan at its default.
					if (same_ip_flag.equals("1"))
						deviceInfo.b_same_lan = true;

					if (obj.has("power_status")) {
						String power_status = obj.getString("power_status");
						if (power_status.equals("1"))
							deviceInfo.b_power = true;
						else
							deviceInfo.b_power = false;
					} else {
						// A missing power_status counts as powered on.
						deviceInfo.b_power = true;
					}

					deviceInfo.lan_mac = obj.getString("lan_mac");
					deviceInfo.wlan_mac = obj.getString("wlan_mac");
					// Absent and empty codes both become "0", giving 0; a non-numeric code throws
					// and stops the list.
					String product_code = "0";
					if (obj.has("product_code")) {
						product_code = obj.getString("product_code");
						if (TextUtils.isEmpty(product_code)) {
							product_code = "0";
						}
					}
					deviceInfo.product_code = Integer.parseInt(product_code);

					// A device is added only after all its fields are read, so a half-filled entry
					// never reaches the list.
					deviceList.add(deviceInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogConfig.error("queryWiseDeviceList() 查询智能设备异常=" + e.getMessage());
			// Overwrites the server's success code; data already holds the partial list set above.
			result.code = 130;
		}

		return result;
	}
}
