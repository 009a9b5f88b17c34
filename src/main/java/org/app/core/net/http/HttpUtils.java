/*
 * Static wrappers around HttpClient for GET and POST, plus getBizRet and postBizRet, which turn a
 * JSON reply into an ApiResult. Overloads without a timeout use the shared static timeout. The Biz
 * methods read "ret" either from the top level or from a base64-encoded "json_data" object. They
 * copy "msg" when the code indicates failure and map any exception to 600.
 */
package org.app.core.net.http;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.StatusResult;

import org.app.base.log.LogManager;
import org.app.util.codec.base64.Base64Util;
import org.json.JSONObject;

public class HttpUtils {

	/**
	 * Public and mutable, so changing it affects every later call that omits a timeout.
	 */
	public static int timeout = 30000;

	public static StatusResult get(String url) {
		return get(url, timeout);
	}

	/**
	 * Get方法请求url，非UI线程使用
	 * 
	 * @param url
	 * @return 服务器响应的数据
	 */
	public static StatusResult get(String url, int timeout) {
		// A new client is built for each call, so requests share no client state.
		HttpClient client = new HttpClient();
		return client.get(url, timeout);
	}

	public static StatusResult post(String url, JSONObject info) {
		return post(url, info, timeout);
	}

	/**
	 * Post方法请求url，非UI线程使用
	 * 
	 * @param url
	 * @param info
	 * @return 服务器响应的数据
	 */
	public static StatusResult post(String url, JSONObject info, int timeout) {
		return post(url, info.toString(), timeout);
	}

	public static StatusResult post(String url, String json, int timeout) {
		HttpClient client = new HttpClient();
		return client.post(url, json, timeout);
	}

	public static ApiResult getBizRet(String url) {
		return getBizRet(url, timeout);
	}

	/**
	 * 通过get方法对服务器发出他请求，并返回请求结果
	 * 
	 * @param url
	 */
	public static ApiResult getBizRet(String url, int timeout) {
		ApiResult result = new ApiResult();

		try {
			LogManager.debug("HttpUtils", "getBizRet - 请求URL：" + url);
			StatusResult res = get(url, timeout);
			LogManager.debug("HttpUtils", "getBizRet - 响应请求结果：code=" + res.code + ", content=" + res.message);
			// A non-OK status copies the transport-level code and skips JSON parsing.
			if (!res.isOk()) {
				result.code = res.code;
				return result;
			}

			String content = res.message;

			JSONObject json = new JSONObject(content);

			// Only this branch sets data here; the json_data branch leaves data unset. If neither
			// key is present, code keeps ApiResult's default.
			if (json.has("ret")) {
				result.data = json;
				result.code = json.getInt("ret");
				if (result.code != 0) {
					result.message = json.optString("msg");
				}
			} else if (json.has("json_data")) {// json_data需先解码再解析
				String base64 = json.getString("json_data");
				String j = Base64Util.decodeBase64(base64);
				JSONObject jo = new JSONObject(j);
				result.code = jo.getInt("ret");
				if (!result.isSuccess()) {
					result.message = jo.optString("msg");
				}
			}
		} catch (Exception e) {
			// Any failure, including a parse error or a missing "ret", becomes 600.
			result.code = 600;
		}

		return result;

	}

	public static ApiResult postBizRet(String url, JSONObject json) {
		return postBizRet(url, json, timeout);
	}

	/**
	 * 以post请求方式发出请求，并返回结果
	 * 
	 * @param url
	 *            api地址
	 * @param json
	 *            参数列表
	 */
	public static ApiResult postBizRet(String url, JSONObject json, int timeout) {
		ApiResult result = new ApiResult();

		try {
			StatusResult res = post(url, json, timeout);
			if (!res.isOk()) {
				result.code = res.code;
				return result;
			} else {
				// Masks the SID value in the log, so "SID=abc&x=1" is logged as "SID=***&x=1".
				LogManager.debug("HttpUtils", "url=" + url.replaceAll("SID=[^&]*", "SID=***") + ", content=" + res.message);

				String content = res.message;

				JSONObject data = new JSONObject(content);
				// Unlike getBizRet, data holds the outer object even when the code comes from
				// json_data.
				result.data = data;
				if (data.has("ret")) {
					result.code = data.getInt("ret");
					if (result.code != 0) {
						result.message = data.optString("msg");
					}
				} else if (data.has("json_data")) {// json_data需先解码再解析
					String base64 = data.getString("json_data");
					String j = Base64Util.decodeBase64(base64);
					JSONObject jo = new JSONObject(j);
					result.code = jo.getInt("ret");
					if (!result.isSuccess()) {
						result.message = jo.optString("msg");
					}
				}
			}
		} catch (Exception e) {
			result.code = 600;
			LogManager.errorWithException("HttpUtils", e);
		}
		return result;
	}
}
