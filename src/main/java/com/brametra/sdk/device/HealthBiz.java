/*
 * Wraps the calls a mobile client makes to remote health-data services: reading a family's member
 * profiles and each member's weight, blood pressure, ear temperature and blood sugar records, and
 * deleting or confirming single records. Every method builds a GET URL by appending AccountInfo
 * fields and arguments as query parameters, sends it through HttpUtils, and reports the outcome in
 * an ApiResult. The hand-parsed methods share one code scheme: a failed transport status is copied
 * through, an empty body gives 651, any exception gives 652, and a non-zero server ret is copied
 * with its msg. A zero ret comes back with a parsed list in data. All members are static and hold
 * no state, so calls need no order beyond having a filled AccountInfo.
 */
package com.brametra.sdk.device;

import android.text.TextUtils;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.api.StatusResult;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.BloodPressureRecord;
import com.brametra.sdk.device2.BodyFatInfo;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.device2.PlaceholderRecord;
import com.brametra.sdk.device2.SimpleRecord;
import com.brametra.sdk.helper.StringUtil;

import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthBiz {
	/**
	 * 日志用的URL，隐去会话ID
	 */
	private static String maskSid(String url, AccountInfo accountInfo) {
		// Replaces every occurrence of the session parameter with a fixed mask, so
		// "…&SID=abc&CID=7" logs as "…&SID=***&CID=7". A null session id still matches, because
		// concatenation writes "null" both into the URL and into the search text.
		return url.replace("&SID=" + accountInfo.session_id, "&SID=***");
	}

	/**
	 * 查询健康档案信息
	 */
	public static ApiResult queryHealthRecords(AccountInfo accountInfo) {
		ApiResult apiResult = new ApiResult();
		StatusResult statusResult = null;
		// The profile query sends no USER_ID and covers the whole home. Each value is appended to
		// the URL as given.
		String url = AppConfig.HEALTH_QUERY_URL + "?eventID=qry.profile";
		url += "&HOME_ID=" + accountInfo.home_id;
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&SID=" + accountInfo.session_id;
		url += "&CID=" + accountInfo.channel_id;

		LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getHealthRecordInfo() 查询健康档案URL=" + maskSid(url, accountInfo));

		try {
			statusResult = HttpUtils.get(url);
			// A transport-level failure returns only the status code. The message and data fields
			// are left unset.
			if (!statusResult.isOk()) {
				LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getHealthRecordInfo() 查询健康档案信息ret=" + statusResult.code);
				apiResult.code = statusResult.code;
				return apiResult;
			}
			String content = statusResult.message;
			LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getHealthRecordInfo() 健康 请求成功，content=" + statusResult.message);
			// An empty or null body counts as a failure (651), even though the HTTP status was OK.
			if (content == null || content.equals("")) {
				apiResult.code = 651;
				return apiResult;
			} else {

				// A malformed body or a missing "ret" throws JSONException here, which the catch
				// below turns into 652.
				JSONObject json = new JSONObject(content);
				int ret = json.getInt("ret");
				// On a non-zero ret, ret and msg are copied into the result. data stays unset.
				if (ret != 0) {
					LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getHealthRecordInfo() 健康 请求失败ret=" + ret);
					apiResult.code = ret;
					apiResult.message = json.optString("msg");
					return apiResult;
				} else {
					LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getHealthRecordInfo() json=" + json.toString());
					// Runs only when ret is 0, so data always holds a list on success, possibly
					// empty.
					List<FamilyMemberInfo> member_list = parseHealthRecords(json);
					LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getHealthRecordInfo() member_list.size()=" + member_list.size());
					apiResult.data = member_list;
					apiResult.code = ret;
					return apiResult;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.errorWithException("com.brametra.mobile.sdk.biz.HealthBiz", e);
			// Any failure in the request or in parsing ends here, including NumberFormatException
			// from a member's numeric fields.
			apiResult.code = 652;
			return apiResult;
		}
	}

	/**
	 * 解析健康回送结果
	 */
	private static List<FamilyMemberInfo> parseHealthRecords(JSONObject json) throws JSONException {
		FamilyMemberInfo member = null;
		List<FamilyMemberInfo> member_list = new ArrayList<FamilyMemberInfo>();
		// "count" is required; its absence throws. When it is 0, hp_list is never read and the
		// list comes back empty.
		int count = json.getInt("count");
		if (count != 0) {
			JSONArray health_profile_array = json.getJSONArray("hp_list");
			LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "parseHealthRecordInfo -- 健康档案信息：" + health_profile_array);
			int health_profile_array_len = health_profile_array.length();
			// The loop follows the array's length, not count. With count 3 and two entries in
			// hp_list, two members are returned.
			for (int i = 0; i < health_profile_array_len; i++) {
				JSONObject healch_profile_json = health_profile_array.getJSONObject(i);
				member = new FamilyMemberInfo();
				// user_id, mobile and user_name are mandatory. getString throws if any is absent,
				// and that aborts the whole profile list.
				member.user_id = healch_profile_json.getString("user_id");
				member.mobile = healch_profile_json.getString("mobile");
				member.sign_name = healch_profile_json.getString("user_name");
				// optString yields "" for a missing key, so StringUtil.toInt receives "" rather
				// than null.
				member.gender = StringUtil.toInt(healch_profile_json.optString("gender"));
				member.age = StringUtil.toInt(healch_profile_json.optString("age"));
				member.height = StringUtil.toInt(healch_profile_json.optString("height"));
				// A key that holds JSON null comes back from optString as the text "null". The
				// check below maps that case and "" to "0", so "72.5" parses to 72.5f and a null
				// weight parses to 0f.
				String weightStr = healch_profile_json.optString("weight", "0");
				if (TextUtils.isEmpty(weightStr) || "null".equals(weightStr)) {
					weightStr = "0";
				}
				member.weight = Float.parseFloat(weightStr);
				// optInt falls back to 0 for missing or non-numeric values, so these vitals never
				// throw.
				member.bpm = healch_profile_json.optInt("bpm", 0);
				member.sbp = healch_profile_json.optInt("sbp", 0);
				member.dbp = healch_profile_json.optInt("dbp", 0);
				member.step = healch_profile_json.optInt("step", 0);
				// "blood" from the profile is stored as a float, with 0 when it is absent.
				member.bs = (float) healch_profile_json.optDouble("blood", 0);
				// The same guard applies to health_index. Other non-numeric text still throws
				// NumberFormatException, and queryHealthRecords then returns 652 for the whole
				// list.
				String healthIndexStr = healch_profile_json.optString("health_index", "0");
				if (TextUtils.isEmpty(healthIndexStr) || "null".equals(healthIndexStr)) {
					healthIndexStr = "0";
				}
				member.health_index = Float.valueOf(healthIndexStr);
				member_list.add(member);
			}
		}
		return member_list;
	}

	/**
	 * 查询体重数据
	 */
	public static ApiResult queryWeightData(AccountInfo accountInfo, String user_id) {
		ApiResult apiResult = new ApiResult();
		// Per-member queries add USER_ID on top of the profile query's parameters.
		String url = AppConfig.HEALTH_QUERY_URL + "?eventID=qry.weight";
		url += "&HOME_ID=" + accountInfo.home_id;
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&USER_ID=" + user_id;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&SID=" + accountInfo.session_id;
		url += "&CID=" + accountInfo.channel_id;

		LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getWeightData() 查询健康档案-体重数据URL=" + maskSid(url, accountInfo));

		try {
			StatusResult statusResult = HttpUtils.get(url);

			if (!statusResult.isOk()) {
				// Unlike the profile query, failures here are logged at error level.
				LogManager.error("com.brametra.mobile.sdk.biz.HealthBiz", "getWeightData() 查询体重数据ret=" + statusResult.code);
				apiResult.code = statusResult.code;
				return apiResult;
			} else {
				String retContent = statusResult.message;
				LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getWeightData() 查询健康档案-体重数据返回内容=" + retContent);
				if (retContent == null || retContent.equals("")) {
					apiResult.code = 651;
					return apiResult;
				} else {
					// 解析返回数据
					JSONObject json = new JSONObject(statusResult.message);
					int ret = json.getInt("ret");
					if (ret != 0) {
						LogManager.error("com.brametra.mobile.sdk.biz.HealthBiz", "getWeightData() 请求体重数据ret=" + ret);
						apiResult.code = ret;
						apiResult.message = json.optString("msg");
						return apiResult;
					} else {
						BodyFatInfo w_add = null;
						List<BodyFatInfo> w_add_list = new ArrayList<BodyFatInfo>();

						int count = json.getInt("count");
						// Only a positive count reads weight_list. A zero or negative count gives
						// an empty list, and a missing count throws.
						if (count > 0) {
							JSONArray weight_array = json.getJSONArray("weight_list");
							for (int i = 0; i < weight_array.length(); i++) {
								JSONObject weight_json = weight_array.getJSONObject(i);
								w_add = new BodyFatInfo();
								w_add.rec_id = weight_json.optString("rec_id");
								// optDouble with fallback 0 handles missing or non-numeric fields,
								// then narrows to float. A weight of 65.3 becomes 65.3f.
								w_add.weight = (float) weight_json.optDouble("weight", 0);
								w_add.water = (float) weight_json.optDouble("water", 0);
								w_add.musule = (float) weight_json.optDouble("musule", 0);
								w_add.bone = (float) weight_json.optDouble("bone", 0);
								w_add.fat = (float) weight_json.optDouble("fat", 0);
								w_add.amr = (float) weight_json.optDouble("amr", 0);
								w_add.bmr = (float) weight_json.optDouble("bmr", 0);
								w_add.obesity = (float) weight_json.optDouble("obesity", 0);
								// The measurement time is kept as raw text and is "" when absent.
								w_add.time = weight_json.optString("measure_time");
								w_add_list.add(w_add);
							}
						}
						// code 0 is set together with the list, even when the list is empty.
						apiResult.data = w_add_list;
						apiResult.code = ret;
						return apiResult;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.errorWithException("com.brametra.mobile.sdk.biz.HealthBiz", e);
			apiResult.code = 652;
			return apiResult;
		}

	}

	/**
	 * 查询血压数据
	 */
	public static ApiResult queryBpData(AccountInfo accountInfo, String user_id) {
		ApiResult apiResult = new ApiResult();

		// /构造请求数据
		String url = AppConfig.HEALTH_QUERY_URL + "?eventID=qry.bp";
		url += "&HOME_ID=" + accountInfo.home_id;
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&USER_ID=" + user_id;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&SID=" + accountInfo.session_id;
		url += "&CID=" + accountInfo.channel_id;

		LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getBpData() 查询健康档案血压数据url=" + maskSid(url, accountInfo));

		try {
			StatusResult statusResult = HttpUtils.get(url);

			if (!statusResult.isOk()) {
				LogManager.error("com.brametra.mobile.sdk.biz.HealthBiz", "getBpData() 查询健康档案成员血压数据ret=" + statusResult.code);
				apiResult.code = statusResult.code;
				return apiResult;
			} else {
				String retContent = statusResult.message;
				LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getBpData() 查询健康档案成员血压数据返回内容=" + retContent);

				if (retContent == null || retContent.equals("")) {
					apiResult.code = 651;
					return apiResult;
				}

				JSONObject json = new JSONObject(retContent);

				int ret = json.getInt("ret");
				// A non-zero ret is returned with msg but, unlike the weight query, is not logged.
				if (ret != 0) {

					apiResult.code = ret;
					apiResult.message = json.optString("msg");
					return apiResult;
				} else {
					BloodPressureRecord blood_add = null;
					List<BloodPressureRecord> blood_add_list = new ArrayList<BloodPressureRecord>();

					JSONArray bp_array = null;

					// As with weight, count only decides whether bp_list is read. The entries then
					// follow the array's length.
					int count = json.getInt("count");
					if (count > 0) {
						bp_array = json.getJSONArray("bp_list");
						for (int i = 0; i < bp_array.length(); i++) {
							JSONObject bp_json = bp_array.getJSONObject(i);
							blood_add = new BloodPressureRecord();
							blood_add.rec_id = bp_json.optString("rec_id");
							// Server keys map as dbp to diastolic, sbp to systolic and bpm to
							// heart rate, each 0 when absent.
							blood_add.diastolic_pressure = bp_json.optInt("dbp", 0);
							blood_add.systolic_pressure = bp_json.optInt("sbp", 0);
							blood_add.heart_rate = bp_json.optInt("bpm", 0);
							// A missing measure_time becomes the text "0" here, not "" as in the
							// weight query.
							blood_add.time = bp_json.optString("measure_time", "0");
							blood_add_list.add(blood_add);
						}
					}

					apiResult.code = ret;
					apiResult.data = blood_add_list;
					return apiResult;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.errorWithException("com.brametra.mobile.sdk.biz.HealthBiz", e);
			apiResult.code = 652;
			return apiResult;
		}
	}

	/**
	 * 查询体温数据
	 */
	public static ApiResult queryEarTempData(AccountInfo accountInfo, String user_id) {

		ApiResult apiResult = new ApiResult();

		// 构造请求数据
		String url = AppConfig.SVC_EAR_TEMP_URL + "?eventID=qry.temp";
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&SID=" + accountInfo.session_id;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&USER_ID=" + user_id;

		LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getEarTempData() 查询健康档案体（耳）温数据url=" + maskSid(url, accountInfo));

		try {
			StatusResult statusResult = HttpUtils.get(url);
			if (!statusResult.isOk()) {
				LogManager.error("com.brametra.mobile.sdk.biz.HealthBiz", "getEarTempData() 查询健康档案成员体（耳）温数据ret=" + statusResult.code);
				apiResult.code = statusResult.code;
				return apiResult;
			}
			String retContent = statusResult.message;
			LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getEarTempData() 查询健康档案成员体（耳）温数据返回内容=" + retContent);
			if (retContent == null || retContent.equals("")) {
				apiResult.code = 651;
				return apiResult;
			} else {

				JSONObject json = new JSONObject(retContent);

				int ret = json.getInt("ret");
				if (ret != 0) {
					apiResult.code = ret;
					apiResult.message = json.optString("msg");
					return apiResult;
				} else {

					// The -1 start value is always overwritten by getInt below, or getInt throws.
					int count = -1;
					List<PlaceholderRecord> temp_add_list = new ArrayList<PlaceholderRecord>();
					PlaceholderRecord temp_add = null;
					JSONArray temp_array = null;
					count = json.getInt("count");
					if (count > 0) {
						temp_array = json.getJSONArray("temp_list");
						for (int i = 0; i < temp_array.length(); i++) {
							JSONObject temp_json = temp_array.getJSONObject(i);
							temp_add = new PlaceholderRecord();
							// The generic record's fields are reused: id goes into name, result
							// into code and measure_time into note.
							temp_add.name = temp_json.optString("id");
							// optDouble without a fallback yields NaN for a missing or non-numeric
							// temp, so vol can be NaN rather than 0.
							temp_add.vol = (float) temp_json.optDouble("temp");
							temp_add.code = temp_json.optString("result");
							temp_add.note = temp_json.optString("measure_time", "0");
							temp_add_list.add(temp_add);
						}
					}

					apiResult.code = ret;
					apiResult.data = temp_add_list;
					return apiResult;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.errorWithException("com.brametra.mobile.sdk.biz.HealthBiz", e);
			apiResult.code = 652;
			return apiResult;
		}

	}

	/**
	 * 查询血糖数据
	 */
	public static ApiResult queryBloodSugarData(AccountInfo accountInfo, String user_id) {

		// /构造请求数据
		String url = AppConfig.HEALTH_BLOOD_SUGAR_URL + "?eventID=qry.blood";
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&SID=" + accountInfo.session_id;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&USER_ID=" + user_id;
		LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "getBloodSugarData() 查询健康档案血糖数据url=" + maskSid(url, accountInfo));
		// getBizRet performs the request and its status and ret checks, returning a ready
		// ApiResult instead of a raw StatusResult.
		ApiResult apiResult = HttpUtils.getBizRet(url);

		// 如果查询失败
		if (!apiResult.isSuccess()) {
			LogManager.error("com.brametra.mobile.sdk.biz.HealthBiz", "getBloodSugarData() 查询健康档案成员血糖数据ret=" + apiResult.code);
			return apiResult;
		}

		try {
			// The cast expects getBizRet to leave the parsed response object in data. Anything
			// else throws ClassCastException, which the catch below reports as 652.
			JSONObject json = (JSONObject) apiResult.data;

			List<Object> blood_add_list = new ArrayList<Object>();

			// data is swapped for the list before parsing starts. If parsing throws partway, the
			// caller gets 652 along with the entries added so far.
			apiResult.data = blood_add_list;

			int count = json.getInt("count");
			if (count > 0) {
				JSONArray blood_array = json.getJSONArray("blood_list");
				for (int i = 0; i < blood_array.length(); i++) {
					JSONObject blood_json = blood_array.getJSONObject(i);
					String id = blood_json.optString("id");
					// As with temperature, a missing or non-numeric blood value becomes NaN.
					float blood = (float) blood_json.optDouble("blood");
					String time = blood_json.optString("measure_time", "0");
					String blood_result = blood_json.optString("result");
					// The constructor takes id, value, result text and time in that order.
					SimpleRecord blood_add = new SimpleRecord(id, blood, blood_result, time);
					blood_add_list.add(blood_add);
				}
			}
		} catch (Exception e) {
			// Parse errors are logged and reported as 652.
			e.printStackTrace();
			LogManager.errorWithException("com.brametra.mobile.sdk.biz.HealthBiz", e);
			apiResult.code = 652;
		}
		return apiResult;
	}

	/**
	 * 删除体重数据
	 */
	public static ApiResult deleteWeightData(AccountInfo accountInfo, String body_rec_id) {
		ApiResult apiResult = new ApiResult();
		// This start value is what the caller gets if the reply is not valid JSON or lacks "ret".
		int code = -1;
		String url = AppConfig.HEALTH_INFO_URL + "?eventID=del.weight";
		url += "&HOME_ID=" + accountInfo.home_id;
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&SID=" + accountInfo.session_id;
		url += "&CID=" + accountInfo.channel_id;

		// 添加post参数
		JSONObject body = new JSONObject();
		// A failure to build the body is only printed, and the request is still posted with
		// whatever fields were set.
		try {
			body.put("mobile", accountInfo.mobile);
			body.put("rec_id", body_rec_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The record to delete travels in the POST body, while the account fields stay in the URL.
		StatusResult statusResult = HttpUtils.post(url, body);

		// The request is logged after it has been sent, so the log line appears even if the post
		// failed.
		LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "delWeightData() 删除体重健康数据url=" + maskSid(url, accountInfo) + ", 参数=" + body.toString());

		if (!statusResult.isOk()) {
			LogManager.error("com.brametra.mobile.sdk.biz.HealthBiz", "delWeightData() 删除体重健康数据异常=" + statusResult.code);
			apiResult.code = statusResult.code;
			return apiResult;
		}

		String retData = statusResult.message;
		LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "delWeightData() 删除体重健康数据返回结果=" + retData);
		// TextUtils.isEmpty covers both null and "", which gives 651.
		if (TextUtils.isEmpty(retData)) {
			LogManager.error("com.brametra.mobile.sdk.biz.HealthBiz", "delWeightData() 删除体重健康数据返回结果为空");
			apiResult.code = 651;
			return apiResult;
		}
		// On a parse failure, code stays -1 and nothing is logged through LogManager. The delete
		// is then reported as -1, not 652.
		try {
			JSONObject json = new JSONObject(retData);
			code = json.getInt("ret");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On success, code is the server's ret, which may be non-zero. No message is copied from
		// the reply.
		apiResult.code = code;
		return apiResult;
	}

	/**
	 * 删除血压数据
	 */
	public static ApiResult deleteBpData(AccountInfo accountInfo, String blood_rec_id) {
		ApiResult apiResult = new ApiResult();
		// Overwritten on every path that reaches the end: by ret on a good parse, or by 652 on a
		// bad one.
		int code = -1;
		String url = AppConfig.HEALTH_INFO_URL + "?eventID=del.bp";
		url += "&HOME_ID=" + accountInfo.home_id;
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&SID=" + accountInfo.session_id;
		url += "&CID=" + accountInfo.channel_id;

		// 添加post参数
		JSONObject body = new JSONObject();
		try {
			body.put("mobile", accountInfo.mobile);
			body.put("rec_id", blood_rec_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StatusResult statusResult = HttpUtils.post(url, body);
		LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "delBpData() 删除血压健康数据url=" + maskSid(url, accountInfo) + ", 参数=" + body.toString());

		if (!statusResult.isOk()) {
			LogManager.error("com.brametra.mobile.sdk.biz.HealthBiz", "delBpData() 删除血压健康数据异常=" + statusResult.code);
			apiResult.code = statusResult.code;
			return apiResult;
		}

		String retData = statusResult.message;
		LogManager.debug("com.brametra.mobile.sdk.biz.HealthBiz", "delBpData() 删除血压健康数据返回结果=" + retData);
		if (TextUtils.isEmpty(retData)) {
			LogManager.error("com.brametra.mobile.sdk.biz.HealthBiz", "delBpData() 删除血压健康数据返回结果为空");
			apiResult.code = 651;
			return apiResult;
		}
		try {
			JSONObject json = new JSONObject(retData);
			code = json.getInt("ret");
		} catch (JSONException e) {
			e.printStackTrace();
			LogManager.errorWithException("com.brametra.mobile.sdk.biz.HealthBiz", e);
			// Unlike deleteWeightData, a malformed reply here is logged and reported as 652.
			code = 652;
		}
		apiResult.code = code;
		return apiResult;

	}

	/**
	 * 删除体（耳）温数据
	 */
	public static ApiResult deleteEarTempData(AccountInfo accountInfo, String user_id, String temp_id) {
		// The temperature service's delete is a GET with TEMP_ID in the URL. Status, parsing and
		// result codes are left to getBizRet, and nothing is logged here.
		String url = AppConfig.SVC_EAR_TEMP_URL + "?eventID=del.temp";
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&SID=" + accountInfo.session_id;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&USER_ID=" + user_id;
		url += "&TEMP_ID=" + temp_id;

		return HttpUtils.getBizRet(url);
	}

	/**
	 * 删除血糖数据
	 */
	public static ApiResult deleteBloodSugarData(AccountInfo accountInfo, String user_id, String glu_id) {
		// The blood sugar record id is sent under BLOOD_ID, taken from glu_id.
		String url = AppConfig.HEALTH_BLOOD_SUGAR_URL + "?eventID=del.blood";
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&SID=" + accountInfo.session_id;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&USER_ID=" + user_id;
		url += "&BLOOD_ID=" + glu_id;

		return HttpUtils.getBizRet(url);
	}

	/**
	 * 确认血压数据
	 */
	public static ApiResult confirmBpData(AccountInfo accountInfo, String user_id, String mobile, String trans_id, String dev_addr, String bpm,
			String sbp, String dbp, String time) {
		ApiResult ret = new ApiResult();
		String url = AppConfig.HEALTH_INFO_URL + "?eventID=bp.confirm";
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&HOME_ID=" + accountInfo.home_id;
		// TRANS_ID goes in the URL while the measurement goes in the body. All measurement values
		// are posted as strings, exactly as passed in.
		url += "&TRANS_ID=" + trans_id;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&SID=" + accountInfo.session_id;
		url += "&CID=" + accountInfo.channel_id;

		// 添加post参数
		JSONObject body = new JSONObject();
		try {
			body.put("user_id", user_id);
			// This mobile is the argument, not the account's mobile from the URL, so the two can
			// differ.
			body.put("mobile", mobile);
			body.put("dev_addr", dev_addr);
			body.put("bpm", bpm);
			body.put("sbp", sbp);
			body.put("dbp", dbp);
			body.put("measure_time", time);
		} catch (JSONException e) {
			LogManager.errorWithException("com.brametra.mobile.sdk.biz.HealthBiz", e);
			// 601 marks a body that could not be built. In that case no request is sent.
			ret.code = 601;
			return ret;
		}

		// The placeholder result is replaced by postBizRet's, which does the posting and reply
		// checks.
		ret = HttpUtils.postBizRet(url, body);
		// Both the masked URL and the body are logged alongside the outcome.
		LogManager.logHttpResponse("com.brametra.mobile.sdk.biz.HealthBiz", "confirmBpData", maskSid(url, accountInfo), body, ret);
		return ret;
	}

	/**
	 * 确认体重数据
	 */
	public static ApiResult confirmWeightData(AccountInfo accountInfo, String user_id, String mobile, String trans_id, String dev_addr, String weight,
			String time, String water, String fat, String bone, String musule, String obesity, String bmr, String amr) {
		ApiResult ret = new ApiResult();
		// Same layout as the blood pressure confirm, with TRANS_ID appended last and body
		// composition fields in the body.
		String url = AppConfig.HEALTH_INFO_URL + "?eventID=weight.confirm";
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&HOME_ID=" + accountInfo.home_id;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&SID=" + accountInfo.session_id;
		url += "&CID=" + accountInfo.channel_id;
		url += "&TRANS_ID=" + trans_id;

		// 添加post参数
		JSONObject body = new JSONObject();
		try {
			// Every field is put even when null. For a null value, org.json's put removes the key,
			// so it is absent from the body.
			body.put("user_id", user_id);
			body.put("mobile", mobile);
			body.put("dev_addr", dev_addr);
			body.put("weight", weight);
			body.put("measure_time", time);
			body.put("water", water);
			body.put("fat", fat);
			body.put("bone", bone);
			body.put("musule", musule);
			body.put("obesity", obesity);
			body.put("bmr", bmr);
			body.put("amr", amr);

		} catch (JSONException e) {
			LogManager.errorWithException("com.brametra.mobile.sdk.biz.HealthBiz", e);
			ret.code = 601;
			return ret;
		}

		ret = HttpUtils.postBizRet(url, body);
		LogManager.logHttpResponse("com.brametra.mobile.sdk.biz.HealthBiz", "confirmWeightData", maskSid(url, accountInfo), body, ret);
		return ret;
	}

	/**
	 * 确认体（耳）温数据
	 */
	public static ApiResult confirmEarTempData(AccountInfo accountInfo, String user_id, String msg_id) {
		// The temperature confirm is a GET with no body. It is identified by MSG_ID rather than a
		// TRANS_ID.
		ApiResult ret = new ApiResult();
		String url = AppConfig.SVC_EAR_TEMP_URL + "?eventID=temp.confirm";
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&SID=" + accountInfo.session_id;
		url += "&MSG_ID=" + msg_id;
		url += "&USER_ID=" + user_id;

		ret = HttpUtils.getBizRet(url);
		// null stands in for the body, because nothing was posted.
		LogManager.logHttpResponse("com.brametra.mobile.sdk.biz.HealthBiz", "confirmEarTempData", maskSid(url, accountInfo), null, ret);
		return ret;
	}

	/**
	 * 确认血糖数据
	 */
	public static ApiResult confirmBloodSugarData(AccountInfo accountInfo, String user_id, String msg_id) {
		// The same request shape as the temperature confirm, but against the blood sugar service,
		// and the response is not logged here.
		String url = AppConfig.HEALTH_BLOOD_SUGAR_URL + "?eventID=blood.confirm";
		url += "&MOBILE=" + accountInfo.mobile;
		url += "&SID=" + accountInfo.session_id;
		url += "&APP_ID=" + accountInfo.app_id;
		url += "&USER_ID=" + user_id;
		url += "&MSG_ID=" + msg_id;

		return HttpUtils.getBizRet(url);
	}
}
