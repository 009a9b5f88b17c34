/*
 * Wraps the home-security server and device calls: arming and disarming the home, reading its arm
 * state, clearing sensor and lock alarms, listing sensor triggers and history, and reading or
 * writing smart-lock records, unlock methods and temporary passwords. Each method builds its query
 * from the current user in UserManager and from AppConfig, sends it through HttpUtils or
 * DeviceControlUtil, then replaces the JSON in ApiResult.data with typed objects. Arm, disarm and
 * status results are mirrored into SecurityMgr's security flag, and queryDevInfos merges
 * SecurityMgr's device list into its result. queryDevHistorys alone submits its work through
 * ThreadUtil and answers through a callback; the other methods return the ApiResult directly.
 */
package com.brametra.mobile.ui.security;

import android.text.TextUtils;

import com.brametra.mobile.biz.BaseServiceBiz;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.callback.ResultCallback;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.SensorTempDeviceInfo;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.helper.StringUtil;
import com.brametra.sdk.helper.ThreadUtil;
import org.app.core.net.http.HttpUtils;
import org.app.date.DateUtils;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityBiz {

	// Hides the session id before a url is written to the log
	private static String maskSid(String url)
	{
		// Replaces everything after SID= up to the next & or the end, e.g. ...&SID=abc&CID=2
		// becomes ...&SID=***&CID=2, so the session id never reaches the log lines that use it.
		return url.replaceAll("SID=[^&]*", "SID=***");
	}

	/**
	 * Sends CMD=open for the user's home and updates SecurityMgr's flag only when the server
	 * reports success, so a failed request leaves the cached state unchanged.
	 */
	public static  ApiResult armSecurity()
	{
		String url = AppConfig.SECURITY_URL + "?eventID=" + "security";
		url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
		url += "&CMD=open";
		LogManager.debug("SecurityBiz", "commit_base64() complete_url：" + url);
		ApiResult ret = HttpUtils.getBizRet(url);
		if(ret.isSuccess() )
		{
			SecurityMgr.setSecurityOn(true);
		}
		return ret;
	}
	
	/**
	 * Mirror of armSecurity with CMD=close; the flag is cleared only on success.
	 */
	public static  ApiResult disarmSecurity()
	{
		String url = AppConfig.SECURITY_URL + "?eventID=" + "security";
		url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
		url += "&CMD=close";
		LogManager.debug("SecurityBiz", "commit_base64() complete_url：" + url);
		ApiResult ret = HttpUtils.getBizRet(url);
		if(ret.isSuccess() )
		{
			SecurityMgr.setSecurityOn(false);
		}
		return ret;
	}
	
	public static  ApiResult querySecurityStatus()
	{
		// Reads the arm state from the first scene returned by getSceneList for the argument "9".
		ApiResult ret = BaseServiceBiz.getSceneList(UserManager.getUserInfo(), "9", null);
		if(ret.isSuccess() )
		{
			@SuppressWarnings("unchecked")
			List<SceneInfo> list = (List<SceneInfo>) ret.data;
			if(list!=null && !list.isEmpty())
			{
				SceneInfo scene = list.get(0);
				// scene_status 1 counts as armed; any other value counts as disarmed.
				SecurityMgr.setSecurityOn(scene.scene_status == 1);
				// On success, callers receive this single SceneInfo in data, not the list.
				ret.data = scene;
			}
			else
			{
				// An empty or null list becomes a failure with code -1, so a success result always
				// carries a scene.
				ret.code = -1;
				ret.message = "安保服务不存在";
			}
		}

		return ret;
	}
	
	/**
	 * When devId is null or empty the request goes out without DEV_ID, leaving its scope to the
	 * server.
	 */
	public static ApiResult clearAlarm(String devId)
	{
		String url = AppConfig.SENSOR_CONTROL_URL + "?eventID=clear.ultra";
		url += "&MOBILE=" + UserManager.getUserInfo().mobile;
		url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
		url += "&APP_ID=" + AppConfig.m_app_id;
		url += "&SID=" + UserManager.getSessionId();
		url += "&CID=" + AppConfig.m_channel_id;
		if(!TextUtils.isEmpty(devId)){
			url += "&DEV_ID=" + devId;
		}
		
		ApiResult ret = HttpUtils.getBizRet(url);
		LogManager.debug("SecurityBiz", "alarmClear() , url = " + maskSid(url) + ", code=" + ret.code + ", msg=" + ret.message);
		return ret;
	}
	
	
	/**
	 * Takes the session id and app id from the AccountInfo itself, unlike clearAlarm, which uses
	 * UserManager.getSessionId and AppConfig.
	 */
	public static ApiResult clearLockAlarm(String devId) {
		AccountInfo pCurrUser = UserManager.getUserInfo();
		String url = AppConfig.SVC_SMART_LOCK_URL + "?eventID=clear.alarm";
		url += "&MOBILE=" + pCurrUser.mobile;
		url += "&SID=" + pCurrUser.session_id;
		url += "&APP_ID=" + pCurrUser.app_id;
		url += "&DEV_ID=" + devId; 
		ApiResult ret = HttpUtils.getBizRet(url);
		LogManager.debug("SecurityBiz", "clearLockAlarm() , url = " + maskSid(url) + ", code=" + ret.code + ", msg=" + ret.message);
		return ret;
	}
		
	/**
	 * On success data becomes a list of SecurityDevInfo: first the sensors the server reported,
	 * then every SecurityMgr device the server left out, with dev_trigger 0 and no last_time.
	 * Matching is by dev_id, e.g. server ids {3} and local ids {3, 5} give a record for 3 with
	 * server values and one for 5 with local values.
	 */
	public static ApiResult queryDevInfos()
	{
		String url = AppConfig.SENSOR_CONTROL_URL + "?eventID=qry.ultra_snapshot";
		url += "&MOBILE=" + UserManager.getUserInfo().mobile;
		url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
		url += "&APP_ID=" + AppConfig.m_app_id;
		url += "&SID=" + UserManager.getSessionId();
		url += "&CID=" + AppConfig.m_channel_id;
		ApiResult ret = HttpUtils.getBizRet(url);
		LogManager.debug("SecurityBiz", "queryDevInfos url=" + maskSid(url) + ", ret=" + ret.code + ", msg=" +	ret.message);
		if(!ret.isSuccess())
		{
			LogManager.error(	"SecurityBiz" , "queryDevInfo() error : " + ErrorCodes.describe(ret));

		}
		else
		{
			try {
				JSONObject json = (JSONObject)ret.data;
				LogManager.debug("SecurityBiz" , "queryDevInfos() json = " + json.toString());
				List<SecurityDevInfo> list = new ArrayList<SecurityDevInfo>();
				// The list goes into data before parsing, so a failure midway leaves the records
				// built so far rather than the raw JSON.
				ret.data = list;
				JSONArray arry = json.getJSONArray("sensors");
				for(int i = 0; i<arry.length(); i++)
				{
					JSONObject obj = arry.getJSONObject(i);
					SecurityDevInfo rec = new SecurityDevInfo();
					// Ids, types and status arrive as strings; a non-numeric value throws and ends
					// in code 600.
					rec.dev_id = Integer.valueOf(obj.getString("dev_id"));
					rec.dev_type = Integer.valueOf(obj.getString("dev_type"));
					rec.dev_addr = obj.getString("dev_addr");
					rec.dev_name = obj.getString("dev_name");
					rec.dev_locate = obj.getString("dev_locate");
					rec.dev_trigger = Integer.valueOf(obj.getString("status"));
					rec.last_time = obj.getString("send_time");
					list.add(rec);
				}
				
				// 将未触发的设备也显示在列表中
				List<DumbDevice> sensors = SecurityMgr.getSecurityDevices();
				for(DumbDevice sensor  : sensors)
				{
					
					boolean isExist = false;
					// Linear search for each local device, so the merge costs local devices times
					// server records comparisons.
					for(SecurityDevInfo rec :list)
					{
						if(rec.dev_id == sensor.dev_id)
						{
							isExist = true;
							break;
						}
					}
					if(!isExist)
					{
						SecurityDevInfo rec = new SecurityDevInfo();
						rec.dev_id = sensor.dev_id;
						rec.dev_type = sensor.dev_type;
						rec.dev_addr = sensor.addr_str;
						rec.dev_name = sensor.dev_name;
						rec.dev_locate = sensor.dev_locate;
						rec.dev_trigger = 0; // 0--未触发
						rec.last_time = null;
						list.add(rec);
					}
				}
			} catch (Exception e) {
				LogManager.errorWithException("SecurityBiz", e);
				// Any parse or number error marks the result with code 600 and a null message.
				ret.code = 600;
				ret.message = null;
			}
		}
		return ret;
	}
	
	/**
	 * Builds and sends the request inside a Runnable handed to ThreadUtil.execute and reports only
	 * through callback. A failed request reaches onFailure with the server code; a parse error
	 * still reaches onSuccess with code 600 and the list built so far, so success handlers must
	 * check ret.code.
	 */
	public static void queryDevHistorys(final String devId ,final ResultCallback<ApiResult> callback){
		ThreadUtil.execute(new Runnable() {
			@Override
			public void run() {
				
				String url = AppConfig.SENSOR_CONTROL_URL + "?eventID=ultra.query";
				url += "&MOBILE=" + UserManager.getUserInfo().mobile;
				url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
				// This call also sends the central device's id from WiseDeviceManager, which the
				// other sensor queries do not.
				url += "&DEVICE_ID=" + WiseDeviceManager.getCenterDevId();
				url += "&APP_ID=" + AppConfig.m_app_id;
				url += "&SID=" + UserManager.getSessionId();
				url += "&CID=" + AppConfig.m_channel_id;
				url += "&DEV_ID=" + devId;
				LogManager.debug("SecurityBiz", "queryDevHistorys() , url = " + maskSid(url));
				ApiResult ret = HttpUtils.getBizRet(url);
				if(!ret.isSuccess())
				{
					LogManager.error(	"SecurityBiz" , "queryDevInfo() error : " + ErrorCodes.describe(ret));
					callback.onFailure(ret.code, "获取设备触发记录失败("+ret.code+")");
				}
				else
				{
					try 
					{
						JSONObject json = (JSONObject)ret.data;
						List<DumbDevice> list = new ArrayList<DumbDevice>();
						ret.data = list;
						JSONArray arry = json.getJSONArray("sensors");
						for(int i = 0; i<arry.length(); i++)
						{
							JSONObject obj = arry.getJSONObject(i);
							DumbDevice device = new DumbDevice();
							// sensor is created before the fields are read because send_time is
							// stored on it.
							device.sensor = new SensorTempDeviceInfo();
							device.dev_id = Integer.parseInt(obj.getString("dev_id"));
							device.dev_locate = obj.getString("dev_locate");
							device.dev_name = obj.getString("dev_name");
							device.sensor.send_time = obj.getString("send_time");
							device.addr_str = obj.getString("dev_addr");
							device.dev_type = Integer.parseInt(obj.getString("dev_type"));
							list.add(device);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ret.code = 600;
						ret.message = null;
						LogManager.error("SecurityBiz" , "queryDevHistorys() error : " + ErrorCodes.describe(ret));
					}
					callback.onSuccess(ret);
				}
			}
		});
		
	}
	
	/**
	 * On success data becomes a list of DatedItem, named by each event's type and dated by
	 * create_time, ordered by Collections.sort and so by DatedItem's own ordering.
	 */
	public static ApiResult queryLockOpenRecords(String devId) {
		AccountInfo pCurrUser = UserManager.getUserInfo();
		String url = AppConfig.SVC_SMART_LOCK_URL + "?eventID=qry.open_door";
		url += "&MOBILE=" + pCurrUser.mobile;
		url += "&SID=" + pCurrUser.session_id;
		url += "&APP_ID=" + pCurrUser.app_id;
		
		url += "&DEV_ID=" + devId;
		ApiResult ret = HttpUtils.getBizRet(url);
		LogManager.debug("SecurityBiz", "queryLockOpenRecordList() url=" + maskSid(url) + ", code=" 
				+ ret.code + ", msg=" + ret.message + ", content=" + ret.data);
		
		if(ret.isSuccess())
		{
			JSONObject json = (JSONObject)ret.data;
			List<DatedItem> list = new ArrayList<DatedItem>();
			// optInt gives 0 for a missing count, so a missing, zero or negative count yields an
			// empty list without reading door_list.
			if(json.optInt("count")<=0)
			{
				ret.data = list;
			}
			else
			{
				try {
					JSONArray arr = json.getJSONArray("door_list");
					for(int i =0; i<arr.length();i++)
					{
						JSONObject item = arr.getJSONObject(i);
						DatedItem rec = new DatedItem();
						rec.setName(item.getString("type"));
						// create_time must match the pattern yyyy-MM-dd HH:mm:ss for DateUtils to
						// parse it.
						rec.setDate(DateUtils.parseWithPattern(item.getString("create_time"), "yyyy-MM-dd HH:mm:ss"));
						
						list.add(rec);
					}

					Collections.sort(list);
					ret.data = list;
				} catch (JSONException e) {
					LogManager.errorWithException("SecurityBiz", e);
					ret.code = 600;
					
				}
				
				
			}
		}
		return ret;
	}

	/**
	 * Same flow and parsing as queryLockOpenRecords, for the lock's alarm events; the reply uses
	 * the same count and door_list keys.
	 */
	public static ApiResult queryLockAlertRecords(String devId) {
		AccountInfo pCurrUser = UserManager.getUserInfo();
		String url = AppConfig.SVC_SMART_LOCK_URL + "?eventID=qry.door_alarm";
		url += "&MOBILE=" + pCurrUser.mobile;
		url += "&SID=" + pCurrUser.session_id;
		url += "&APP_ID=" + pCurrUser.app_id;
		url += "&DEV_ID=" + devId;
		ApiResult ret = HttpUtils.getBizRet(url);
		LogManager.debug("SecurityBiz", "queryLockAlertRecordList() url=" + maskSid(url) + ", code=" 
				+ ret.code + ", msg=" + ret.message + ", content=" + ret.data);
		
		if(ret.isSuccess())
		{
			JSONObject json = (JSONObject)ret.data;
			List<DatedItem> list = new ArrayList<DatedItem>();
			if(json.optInt("count")<=0)
			{
				ret.data = list;
			}
			else
			{
				try {
					JSONArray arr = json.getJSONArray("door_list");
					for(int i =0; i<arr.length();i++)
					{
						JSONObject item = arr.getJSONObject(i);
						DatedItem rec = new DatedItem();
						rec.setName(item.getString("type"));
						rec.setDate(DateUtils.parseWithPattern(item.getString("create_time"), "yyyy-MM-dd HH:mm:ss"));
						
						list.add(rec);
					}

					Collections.sort(list);
					ret.data = list;
				} catch (JSONException e) {
					LogManager.errorWithException("SecurityBiz", e);
					ret.code = 600;
					
				}
				
				
			}
		}
		return ret;
	}

	/**
	 * Yields one SecurityInfo per entry of user_list, with user_id as name, user_name as address
	 * and each door_way_list entry as an IntPair of type and index.
	 */
	public static  ApiResult queryLockOpenWays(String devId)
	{
		AccountInfo pCurrUser = UserManager.getUserInfo();
		String url = AppConfig.SVC_SMART_LOCK_URL + "?eventID=qry.open_door_way";
		url += "&MOBILE=" + pCurrUser.mobile;
		url += "&SID=" + pCurrUser.session_id;
		url += "&APP_ID=" + pCurrUser.app_id;
		url += "&DEV_ID=" + devId;
		ApiResult ret = HttpUtils.getBizRet(url);
		LogManager.debug("SecurityBiz", "queryLockOpenWay() url=" + maskSid(url) + ", code=" 
				+ ret.code + ", msg=" + ret.message + ", content=" + ret.data);
		
		if(ret.isSuccess())
		{
			JSONObject json = (JSONObject)ret.data;
			List<SecurityInfo> list = new ArrayList<SecurityInfo>();
			if(json.optInt("count")<=0)
			{
				ret.data = list;
			}
			else
			{
				try {
					JSONArray arr = json.getJSONArray("user_list");
					for(int i =0; i<arr.length();i++)
					{
						JSONObject item = arr.getJSONObject(i);
						SecurityInfo rec = new SecurityInfo();
						rec.setName(item.getString("user_id"));
						rec.setAddress(item.getString("user_name"));
						List<IntPair> items = new ArrayList<IntPair>();
						// A user whose door_way_count is 0 or missing gets an empty item list and
						// door_way_list is not read.
						if(item.optInt("door_way_count")>0)
						{
							JSONArray arr2 = item.getJSONArray("door_way_list");
							for(int j =0; j<arr2.length(); j++)
							{
								JSONObject item2 = arr2.getJSONObject(j);
								items.add(new IntPair(item2.getInt("type"), item2.getInt("index")));
							}
						}
						rec.setItems(items);
						list.add(rec);
					}

					ret.data = list;
				} catch (JSONException e) {
					LogManager.errorWithException("SecurityBiz", e);
					ret.code = 600;
					
				}
				
				
			}
		}
		return ret;
	}
	
	/**
	 * Posts the whole set of unlock methods for one user as a JSON body with user_id, dev_id,
	 * count and door_way_list entries holding type and index; a null list sends count 0 and an
	 * empty array.
	 */
	public static  ApiResult setUserLockOpenWays(String userId, String devId ,final List<IntPair> ways)
	{
		List<IntPair>  items = ways;
		if(items==null) items = new ArrayList<IntPair>();
		ApiResult ret = new ApiResult();
		AccountInfo pCurrUser = UserManager.getUserInfo();
		String url = AppConfig.SVC_SMART_LOCK_URL + "?eventID=set.open_door_way";
		url += "&MOBILE=" + pCurrUser.mobile;
		url += "&SID=" + pCurrUser.session_id;
		url += "&APP_ID=" + pCurrUser.app_id;
		
		JSONObject obj = new JSONObject();
		try 
		{
			obj.put("user_id", userId);
			obj.put("dev_id", devId); 
			// count comes from the list size, so it always equals the number of entries sent.
			obj.put("count", items.size()); 
			JSONArray arr = new JSONArray();
			for(int i =0; i<items.size(); i++)
			{
				IntPair item = items.get(i);
				JSONObject item2 = new JSONObject();
				item2.put("type", item.getFirst());
				item2.put("index",item.getSecond());
				arr.put(item2);
			}
			obj.put("door_way_list", arr);
		} catch (JSONException e) {
			LogManager.errorWithException("SecurityBiz", e);
			// If the body cannot be built, no request is made and code 601 is returned.
			ret.code = 601;
			return ret;
		}
		
		ret = HttpUtils.postBizRet(url, obj);
		LogManager.debug("SecurityBiz", "setUserLockOpenWay() url=" + maskSid(url) + ", post=" +obj.toString() + ", code=" 
				+ ret.code + ", msg=" + ret.message );
		
		return ret;
	}
	
	
	
	// 设置智能锁临时密码
	public static  ApiResult setTempPassword(final DumbDevice dev ,final int minite , final int count , final String password )
	{
		// Returns code 653 without contacting the lock unless dev is set, minite and count are
		// positive and password has exactly six characters.
		ApiResult ret= new ApiResult();
		if(dev==null|| minite<=0 || count <=0 || TextUtils.isEmpty(password) || password.length()!=6 )
		{
			ret.code = 653;
		}
		else
		{
			int num = StringUtil.toInt(password);
			// The value from StringUtil.toInt must also lie between 100000 and 999999, otherwise
			// code 653 is returned.
			if (num>=100000 && num<=999999)
			{
				StringBuilder arg = new StringBuilder();
				// Argument text takes the form time_min:M,count:C,pwd:P, e.g. 30 minutes, 2 uses
				// and 123456 give time_min:30,count:2,pwd:123456.
				arg.append("time_min").append(':').append(minite).append(',');
				arg.append( "count").append(':').append( count).append(',');
				arg.append( "pwd").append(':').append(password);
				ret = DeviceControlUtil.sendGeneralCommand("general", 
						"set_pwd", 
								arg.toString(), dev.addr_str, dev.dev_id_str, dev.product_code);
			}
			else
			{
				ret.code = 653;
			}
		}
		return ret;
	}
	
	
	// 清除智能锁临时密码
	public static  ApiResult clearTempPassword(final DumbDevice dev)
	{
		String arg = "";
		// Sends clear_pwd with an empty argument to the lock addressed by addr_str, dev_id_str and
		// product_code; dev is read without a null check, so it must be non-null.
		ApiResult ret = DeviceControlUtil.sendGeneralCommand("general", 
				"clear_pwd",
				arg.toString(), dev.addr_str, dev.dev_id_str, dev.product_code);
		return ret;
	}
	
	
	// 查询智能锁临时密码状态
	public static ApiResult queryTempPassword(final DumbDevice dev)
	{
		String arg = "";
		ApiResult ret = DeviceControlUtil.sendGeneralCommand("general", 
				"query_pwd",
				arg.toString(), dev.addr_str, dev.dev_id_str, dev.product_code);
		if(ret.isSuccess())
		{
			JSONObject json = (JSONObject)ret.data;
			try {
				LockState pwd = new LockState();
				
				// left_time, left_count and pwd from the reply become a LockState in data; a
				// missing key or wrong type sets code 600 and leaves the raw JSON in data.
				pwd.setLeftMinutes(json.getInt("left_time"));
				pwd.setLeftCount(json.getInt("left_count"));
				pwd.setPassword(json.getString("pwd"));
				ret.data = pwd;
			} catch (Exception e) {
				LogManager.errorWithException("SecurityBiz", e);
				ret.code = 600;
			}
		}
		return ret;
	}
	
}
