/*
 * Fetches the global system data version record from the server and compares, saves and updates
 * the TV and air-conditioner brand versions held in the local cache database. queryVersion turns a
 * network reply into an ApiResult whose data is a ChannelTableSchema, or null when the reply could
 * not be parsed. isTvBrandUpdate and isAcBrandUpdate compare that record with the one from
 * getLocalTvBrand to decide whether brand data must be refreshed. The update methods then stamp a
 * new version and update time on the local record and write it back, tagged "tv" or "ac".
 */
package com.brametra.mobile.biz;

import com.brametra.mobile.d.model.ChannelTableSchema;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.api.StatusResult;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.database.CacheDatabase;

import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.app.date.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemDataVerBiz {

	/**
	 * 查询系统数据版本信息,如电视等
	 *
	 */
	public static ApiResult queryVersion(AccountInfo accountInfo) {
		// Code stays at the ApiResult default on the success path until a parsed "ret" or an error
		// code is written below.
		ApiResult api_ret = new ApiResult();

		// 请求URL
        String complete_url = AppConfig.SYNC_VER_URL;

        // The query string is built by plain concatenation, so the account values go into the URL
        // exactly as stored.
        complete_url += "?eventID=qry.global_ver";

        complete_url += "&MOBILE=" + accountInfo.mobile;
        complete_url += "&APP_ID=" + accountInfo.app_id;
        complete_url += "&SID=" + accountInfo.session_id;
        complete_url += "&CID=" + accountInfo.channel_id;

		StatusResult sr = HttpUtils.get(complete_url);

		// The session id is replaced with "***" before logging, so the SID does not reach the
		// debug log.
		LogManager.debug("SystemDataVerBiz", "querySystemDataVer() 查询系统数据版本url=" + complete_url.replace("&SID=" + accountInfo.session_id, "&SID=***"));
		
		ChannelTableSchema systemDataVer = null;
		
		if (!sr.isOk()) {	// 请求失败
			LogManager.error("SystemDataVerBiz", "querySystemDataVer() 查询系统数据版本信息异常ret=" + sr.code);
			// A transport failure passes the HTTP layer's code through unchanged, and data stays
			// null.
			api_ret.code = sr.code;
		} else {
			String str = sr.message;

			// The value -1 is kept when the body is not valid JSON or lacks an integer "ret", so
			// callers then see code -1 with null data.
			int ret = -1;
			
			if (str != null && !str.equals("")) {
				
				try {
					JSONObject json = new JSONObject(str);
					
					LogManager.debug("SystemDataVerBiz", "querySystemDataVer() 查询系统数据版本信息内容=" + str);
					
					ret = json.getInt("ret");
					
					// If "ret" parses but fromJson throws, code holds the server's ret while data
					// stays null.
					systemDataVer = ChannelTableSchema.fromJson(json);
					
					
				} catch (JSONException e) {
					e.printStackTrace();
					LogManager.errorWithException("SystemDataVerBiz", e);
				}
				
				api_ret.code = ret;
				api_ret.data = systemDataVer;
			} else { // 返回内容为空
				LogManager.error("SystemDataVerBiz", "querySystemDataVer() 查询系统数据版本信息返回内容为空！");
				// An empty or null body is reported with code 651 instead of any server value.
				api_ret.code =  651;
			}

		}
		
		return api_ret;
	}
	
	/**
	 * 获取本地电视品牌数据(如电视品牌等)
	 * 
	 */
	public static ChannelTableSchema getLocalTvBrand(){
		ChannelTableSchema tvBrand = CacheDatabase.getSystemDataVer();
		
		return tvBrand;
	}

	/**
	 * 更新本地电视品牌数据版本
	 * 
	 */
	public static void updateLocalTvBrandVer(ChannelTableSchema channelTableSchema, int newBrandVer){
		
		// Only null or exactly 0 is rejected, so a negative version would still be stored.
		if (channelTableSchema == null || newBrandVer == 0) {
			LogManager.error("SystemDataVerBiz", "updateLocalTvBrandVer() 输入的新的电视品牌数据版本=" + newBrandVer);
			return;
		}

		channelTableSchema.setTvBrandVer(newBrandVer);
		
		channelTableSchema.setUpdateTime(DateUtils.formatCurrent(1));
	
		// The "tv" tag tells the cache which brand the version change belongs to; the AC variant
		// passes "ac".
		CacheDatabase.updateSystemDataVer(channelTableSchema, "tv");
	}

	/**
	 * 更新本地空调品牌数据版本
	 * 
	 */
	public static void updateLocalAcBrandVer(ChannelTableSchema channelTableSchema, int newBrandVer){
		
		if (channelTableSchema == null || newBrandVer == 0) {
			LogManager.error("SystemDataVerBiz", "updateLocalTvBrandVer() 输入的新的空调品牌数据版本=" + newBrandVer);
			return;
		}

		channelTableSchema.setCondBrandVer(newBrandVer);
		channelTableSchema.setUpdateTime(DateUtils.formatCurrent(1));
		CacheDatabase.updateSystemDataVer(channelTableSchema, "ac");
	}

	/**
	 * 是否需要更新电视品牌数据
	 * 
	 */
	public static boolean isTvBrandUpdate(ChannelTableSchema cloudTvBrand, ChannelTableSchema localTvBrand){
		// Starts as true, so a null cloud record with a valid local record also reports that an
		// update is needed.
		boolean isUpdate = true;

		if (localTvBrand == null || localTvBrand.getTvBrandVer() == 0) {
			LogManager.error("SystemDataVerBiz", "isTvBrandUpdate() 本地电视品牌版本信息为空！");
			return isUpdate;
		}

		if (cloudTvBrand == null) {
			LogManager.error("SystemDataVerBiz", "isTvBrandUpdate() 云端电视品牌版本信息为空！");
		} else {
			// Example: local 3 and cloud 5 gives true, while local 5 and cloud 5 or 6 and 5 gives
			// false, so only a strictly newer cloud version triggers a refresh.
			isUpdate = localTvBrand.getTvBrandVer() < cloudTvBrand.getTvBrandVer() ? true
					: false;
			
			LogManager.debug("SystemDataVerBiz", "isTvBrandUpdate() 比较本地电视品牌版本[" + localTvBrand.getTvBrandVer()
					+ "]和云端版本[" + cloudTvBrand.getTvBrandVer() + "]，是否需要更新=" + isUpdate);
		}

		return isUpdate;
	}

	/**
	 * 是否需要更新空调品牌数据
	 * 
	 */
	public static boolean isAcBrandUpdate(ChannelTableSchema cloudAcBrand, ChannelTableSchema localTvBrand){
		boolean isUpdate = true;
		
		// A missing local record or a local AC version of 0 forces an update.
		if (localTvBrand == null || localTvBrand.getCondBrandVer() == 0) {
			LogManager.error("SystemDataVerBiz", "isAcBrandUpdate() 本地空调品牌版本信息为空！");
			return isUpdate;
		}
		
		if (cloudAcBrand == null) {
			LogManager.error("SystemDataVerBiz", "isAcBrandUpdate() 云端空调品牌版本信息为空！");
		} else {
			// Same strict comparison as for TV, but on the air-conditioner field: local 2 against
			// cloud 2 gives false.
			isUpdate = localTvBrand.getCondBrandVer() < cloudAcBrand.getCondBrandVer() ? true
					: false;
			
			LogManager.debug("SystemDataVerBiz", "isAcBrandUpdate() 比较本地空调品牌版本[" + localTvBrand.getCondBrandVer()
					+ "]和云端版本[" + cloudAcBrand.getCondBrandVer() + "]，是否需要更新=" + isUpdate);
		}
		
		return isUpdate;
	}
	
	/**
	 * 保存品牌数据
	 * 
	 */
	public static void saveBrandData(ChannelTableSchema channelTableSchema, String type) {
		// The type string is handed to the cache unchanged, in the same way as "tv" and "ac" in
		// the update methods.
		CacheDatabase.addSystemDataVer(channelTableSchema, type);
	}
}
