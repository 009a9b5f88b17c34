/*
 * Models a share message between users and homes. It carries source and destination identities,
 * display text, links, device details and a cache time. makeCreateTableSQL builds the share_msg
 * table for it, toJson writes a subset of its fields, and isSupportWifi checks net_mode. The uuid
 * accessors read and write _id, and the createtime accessors read and write send_time, not
 * create_time.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;

import org.app.base.log.LogManager;
import org.json.JSONObject;

/**
 * 分享信息实体类
 */
public class ShareMsg  implements Serializable{
	private static final long serialVersionUID = 363765923062734733L;
	public String type = "";	
	public String src_mobile = "";
	public String src_user_name = "";
	public String src_user_icon = "";
	public String src_home_id = "";
	public String src_home_name = "";
	public String dest_mobile = "";
	public String dest_home_id = "";
	public String title = "";
	public String desc = "";
	public String user_comment = "";
	public String send_time;
	public String url = "";
	public String pic_url = "";
	public String json_data = "";
	
	public String msg_id = "";
	
	/**
	 * Unlike the other string fields, product_code starts as "0" instead of "".
	 */
	public String product_code = "0";
	public String product_name = "";
	public String dev_name = "";
	public String chip_id = "";
	
	public String dev_addr="";
	public String old_addr="";
	public int dev_type;
	public String trans_id="";
	public long cache_time = 0;//信息缓存的时间
	
	public int is_wifi;
	public String trigger_type;
	public String trigger_src;
	public String net_mode;
	public String create_time;
	
	/*
	 * 数据库相关
	*/
	public static final String TABLENAME = "share_msg";
	/**
	 * 获取db 中创建表的sql语句
	 * @return
	 */
	public static String makeCreateTableSQL(){
		
		// The column names are the field names in upper case, with an autoincrement integer _id
		// key first. No column holds cache_time. CREATE_TIME defaults to an empty string when an
		// insert omits it.
		StringBuffer buffer = new StringBuffer();
		
		buffer.append ("CREATE TABLE ").append(TABLENAME).append(" (");
		buffer.append(""
				+ "_id integer primary key autoincrement,"
				+ "TYPE TEXT,"
				+ "MSG_ID TEXT,"
				+ "SRC_MOBILE TEXT,"
				+ "SRC_USER_NAME TEXT,"
				+ "SRC_USER_ICON TEXT,"
				+ "SRC_HOME_ID TEXT,"
				+ "SRC_HOME_NAME TEXT,"
				+ "DEST_MOBILE TEXT,"
				+ "DEST_HOME_ID TEXT,"
				+ "TITLE TEXT,"
				+ "DESC TEXT,"
				+ "USER_COMMENT TEXT,"
				+ "SEND_TIME TEXT,"
				+ "URL TEXT,"
				+ "PIC_URL TEXT,"
				+ "JSON_DATA TEXT,"
				+ "DEV_ADDR TEXT,"
				+ "OLD_ADDR TEXT,"
				+ "DEV_TYPE INTEGER,"
				+ "PRODUCT_CODE TEXT,"
				+ "PRODUCT_NAME TEXT,"
				+ "DEV_NAME TEXT,"
				+ "CHIP_ID TEXT,"
				+ "TRANS_ID TEXT,"
				+ "IS_WIFI INTEGER,"
		        + "TRIGGER_TYPE TEXT,"
				+ "TRIGGER_SRC TEXT,"
				+ "NET_MODE TEXT,"
				+ "CREATE_TIME TEXT DEFAULT ''"
				);
		
		// Closes the column list and ends the statement with ';', giving "CREATE TABLE share_msg
		// (… );".
		buffer.append(");");
		return buffer.toString();
	}
	
	
/**
 * app 分享信息的格式 json
 * @return
 */
public JSONObject toJson(){
	// src_home_name, send_time, pic_url, create_time and the product, chip, trigger and network
	// fields are left out. Any exception is printed and logged, and the object is returned with
	// the keys already put.
	JSONObject json = new JSONObject();
	try {
		json.put("type", type);
		json.put("src_mobile", src_mobile);
		json.put("src_user_name", src_user_name);
		json.put("src_user_icon", src_user_icon);
		json.put("src_home_id", src_home_id);
		json.put("dest_mobile", dest_mobile);
		json.put("dest_home_id", dest_home_id);
		json.put("title", title);
		json.put("desc", desc);
		json.put("user_comment", user_comment);
		json.put("url", url);
		json.put("json_data", json_data);
		json.put("msg_id", msg_id);
		json.put("dev_addr", dev_addr);
		json.put("old_addr", old_addr);
		json.put("dev_type", dev_type);
		json.put("trans_id", trans_id);
	
	} catch (Exception e) {
		e.printStackTrace();
		LogManager.errorWithException("com.brametra.sdk.model.user.ShareMsg",e);
	}
	return json;
}

/**
 * 判断设备所支持的网络类型是否包含WiFi
 * @return true - 包含WiFi
 */
public boolean isSupportWifi(){
	// A null or empty net_mode is logged as an error and counts as no WiFi.
	if(net_mode == null || net_mode.equals("")){
		LogManager.error("com.brametra.sdk.model.user.ShareMsg", "isSupportWifi() 支持网络类型属性值为空");
		return false;
	}
	// This is a case-insensitive substring test after trimming. "WiFi/BLE" becomes "wifi/ble",
	// which contains "wifi" and gives true; "BLE" gives false.
	return net_mode.trim().toLowerCase().indexOf("wifi") > -1;
}


	/**
	 * Returns send_time, so a value set through setCreatetime is read back here.
	 */
	public String getCreatetime() {
		return send_time;
	}


	public String getTitle() {
		return title;
	}

	/**
	 * _id is a String field declared further down and starts as null until setUuid is called.
	 */
	public String getUuid() {
		return _id;
	}

	public void setCreatetime(String createtime) {
		this.send_time = createtime;
	}


	public void setTitle(String title) {
		this.title = title;
	}

	public void setUuid(String uuid) {
		this._id = uuid;
	}

	public String _id;
	
	@Override
	public String toString()
	{
		// Prints the source, text, link and time fields, but none of the device, product or
		// trigger fields.
		StringBuilder sb = new StringBuilder();
		sb.append("[ShareMsg");
		{
			sb.append(" src_home_id:" +  src_home_id);
			sb.append(", src_mobile :" +  src_mobile);
			sb.append(", src_user_name :" +  src_user_name);
			sb.append(", src_user_icon :" +  src_user_icon);
			sb.append(", type :" + type);
			sb.append(", title :" + title);
			sb.append(", desc :" + desc);
			sb.append(", user_comment :" + user_comment);
			sb.append(", send_time :" + send_time);
			sb.append(", url :" + url);
			sb.append(", pic_url :" + pic_url);
			sb.append(", msg_id :" + msg_id);
			sb.append(", create_time :" + create_time);
			sb.append(", json_data :" + json_data);
		}
		sb.append(" ]");
		
		return sb.toString();
			
	}
	
}
