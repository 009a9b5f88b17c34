/*
 * Represents a message sent from one home and user to another, with source and destination ids,
 * names, icons and phone numbers. makeCreateTableSQL gives the sys_msg table schema, toJSON writes
 * the message as it stands, and revesalToJSON writes it with source and destination swapped. The
 * class implements Serializable with a fixed serialVersionUID, so adding fields does not by itself
 * break reading older serialized objects.
 */
package com.brametra.mobile.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SysMessage implements Serializable {

	public static final String TABLENAME = "sys_msg";

	private static final long serialVersionUID = 363765923062734733L;

	/**
	 * Row id from the autoincrement _id column; toJSON, revesalToJSON and toString all leave it
	 * out.
	 */
	public String _id;

	/** 消息发起者 ：家ID **/
	public String src_home_id;

	/** 消息发起者 ：家名字 **/
	public String src_home_name;
	
	/** 消息发起者 ：家头像 **/
	public String src_home_icon;

	/** 消息发起者手机号 **/
	public String src_mobile;

	/** 消息发起者 ：用户名 **/
	public String src_user_name;
	
	/** 消息发起者 ：用户头像 **/
	public String src_user_icon;

	/** 消息接收者 ：家ID **/
	public String dest_home_id;

	/** 消息接收者 ：家名字 **/
	public String dest_home_name;
	
	/** 消息接收者 ：家头像 **/
	public String dest_home_icon;

	/** 消息接收者手机号 **/
	public String dest_mobile;

	/** 消息接收者 ：用户名 **/
	public String dest_user_name;
	
	/** 消息接收者 ：用户头像 **/
	public String dest_user_icon;
	
	/** 消息基本信息*/
	public String title;
	
	/** 消息发起者的角色类型 **/
	public String src_user_type;
	
	/** 消息接收者的角色类型 **/
	public String dest_user_type;

	/** 消息ID **/
	public String msg_id = "";

	/** 用户附加的上下文信息 **/
	public String user_comment;

	/** 消息类型 **/
	public String type;

	/**
	 * Defaults to "0", so toJSON always has a flag key unless it is set to null.
	 */
	public String flag = "0";

	/** 消息发送时间. **/
	public String send_time;

	/**
	 * Column names are upper case while field names are lower case; SQLite matches column names
	 * without regard to case. There is no IF NOT EXISTS, so running this on a database that
	 * already has sys_msg fails. title, src_user_type and dest_user_type have no column.
	 */
	public static String makeCreateTableSQL() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ").append(TABLENAME).append(" (")
		.append("_id integer primary key autoincrement,")
		.append("SRC_HOME_ID").append(" TEXT,")
		.append("SRC_HOME_NAME").append(" TEXT,")
		.append("SRC_HOME_ICON").append(" TEXT,")
		.append("SRC_MOBILE").append(" TEXT,")
		.append("SRC_USER_NAME").append(" TEXT,")
		.append("SRC_USER_ICON").append(" TEXT,")
		.append("DEST_HOME_ID").append(" TEXT,")
		.append("DEST_HOME_NAME").append(" TEXT,")
		.append("DEST_HOME_ICON").append(" TEXT,")
		.append("DEST_MOBILE").append(" TEXT,")
		.append("DEST_USER_NAME").append(" TEXT,")
		.append("DEST_USER_ICON").append(" TEXT,")
		.append("USER_COMMENT").append(" TEXT,")
		.append("TYPE").append(" TEXT,")
		.append("FLAG").append(" TEXT,")
		.append("SEND_TIME").append(" TEXT,")
		.append("MSG_ID").append(" TEXT")
		.append(");");
		return builder.toString();
	}

	/**
	 * org.json drops a key whose value is null, so unset fields are absent from the result. msg_id
	 * defaults to "" and is always present. title and the two user-type fields are not written.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("src_home_id", this.src_home_id);
		obj.put("src_home_name", this.src_home_name);
		obj.put("src_home_icon", this.src_home_icon);
		obj.put("src_mobile", this.src_mobile);
		obj.put("src_user_name", this.src_user_name);
		obj.put("src_user_icon", this.src_user_icon);
		obj.put("dest_home_id", this.dest_home_id);
		obj.put("dest_home_name", this.dest_home_name);
		obj.put("dest_home_icon", this.dest_home_icon);
		obj.put("dest_mobile", this.dest_mobile);
		obj.put("dest_user_name", this.dest_user_name);
		obj.put("dest_user_icon", this.dest_user_icon);
		obj.put("msg_id", this.msg_id);
		obj.put("user_comment", this.user_comment);
		obj.put("type", this.type);
		obj.put("flag", this.flag);
		obj.put("send_time", this.send_time);
		return obj;
	}
	
	/**
	 * Swaps all six source fields with the six destination fields, so a message from home A to
	 * home B comes out as from B to A. msg_id, user_comment, type, flag and send_time are copied
	 * unchanged.
	 */
	public JSONObject revesalToJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("src_home_id", this.dest_home_id);
		obj.put("src_home_name", this.dest_home_name);
		obj.put("src_home_icon", this.dest_home_icon);
		obj.put("src_mobile", this.dest_mobile);
		obj.put("src_user_name", this.dest_user_name);
		obj.put("src_user_icon", this.dest_user_icon);
		obj.put("dest_home_id", this.src_home_id);
		obj.put("dest_home_name", this.src_home_name);
		obj.put("dest_home_icon", this.src_home_icon);
		obj.put("dest_mobile", this.src_mobile);
		obj.put("dest_user_name", this.src_user_name);
		obj.put("dest_user_icon", this.src_user_icon);
		obj.put("msg_id", this.msg_id);
		obj.put("user_comment", this.user_comment);
		obj.put("type", this.type);
		obj.put("flag", this.flag);
		obj.put("send_time", this.send_time);
		return obj;
	}

	@Override
	public String toString() {
		// Lists source, destination, type, comment, time and id; flag is not shown.
		String SysMessageStr = "src_home_id:" + src_home_id;
		SysMessageStr += ", src_home_name:" + src_home_name;
		SysMessageStr += ", src_home_icon:" + src_home_icon;
		SysMessageStr += ", src_mobile :" + src_mobile;
		SysMessageStr += ", src_user_name :" + src_user_name;
		SysMessageStr += ", src_user_icon :" + src_user_icon;
		
		SysMessageStr += ", dest_home_id:" + dest_home_id;
		SysMessageStr += ", dest_home_name:" + dest_home_name;
		SysMessageStr += ", dest_home_icon:" + dest_home_icon;
		SysMessageStr += ", dest_mobile :" + dest_mobile;
		SysMessageStr += ", dest_user_name :" + dest_user_name;
		SysMessageStr += ", dest_user_icon :" + dest_user_icon;
		
		SysMessageStr += ", type :" + type;
		SysMessageStr += ", user_comment :" + user_comment;
		SysMessageStr += ", send_time :" + send_time;
		SysMessageStr += ", msg_id :" + msg_id;
		return SysMessageStr;
	}

}
