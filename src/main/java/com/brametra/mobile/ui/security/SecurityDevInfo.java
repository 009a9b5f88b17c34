/*
 * Holds one security sensor's identity and its latest trigger state, and converts it to and from
 * JSON under the same key names in both directions.
 */
package com.brametra.mobile.ui.security;

import java.io.Serializable;

import org.app.base.log.LogManager;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityDevInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	public static final int EMPTY_DEV_ID =-1;
	
	public int dev_id;
	public int dev_type;
	public String dev_addr;
	public String dev_name;
	public String dev_locate;
	public int dev_trigger;
	public int res_id;
	public String last_time; 
	public String title; 
	
	
	/**
	 * Copies only the state fields (trigger, res_id, last_time, title), leaving dev_id, type,
	 * address, name and location untouched, which refreshes state on a record whose identity is
	 * already set.
	 */
	public void copyFrom(SecurityDevInfo rec)
	{
		this.dev_trigger = rec.dev_trigger;
		this.res_id = rec.res_id;
		this.last_time = rec.last_time;
		this.title = rec.title;
	}
	
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try {
			json.put("dev_id", dev_id);
			json.put("dev_type", dev_type);	
			json.put("dev_addr", dev_addr);	
			json.put("dev_name", dev_name);	
			json.put("dev_locate", dev_locate);
			json.put("dev_trigger", dev_trigger);
			json.put("res_id", res_id);
			json.put("title", title);
			json.put("last_time", last_time);
		} catch (JSONException e) {
			LogManager.errorWithException("SecurityDevInfo", e);
		}
		return json;
	}
	
	/**
	 * Keys are read in order and the first missing or mistyped one stops parsing, so later fields
	 * keep their defaults (0 or null) and a partly filled record is still returned; only title is
	 * optional.
	 */
	public static SecurityDevInfo fromJson(JSONObject json)
	{
		SecurityDevInfo rec = new SecurityDevInfo();
		try {
			rec.dev_id = json.getInt("dev_id");
			rec.dev_type = json.getInt("dev_type");	
			rec.dev_addr = json.getString("dev_addr");	
			rec.dev_name = json.getString("dev_name");	
			rec.dev_locate = json.getString("dev_locate");
			rec.dev_trigger = json.getInt("dev_trigger");
			rec.res_id = json.getInt("res_id");
			rec.title = json.optString("title", null);
			rec.last_time = json.getString("last_time");
		} catch (JSONException e) {
			LogManager.errorWithException("SecurityDevInfo", e);
		}
		return rec;
	}
	
	@Override
	public String toString() {
		return "SecurityDevInfo [dev_id=" + dev_id + ", dev_type=" + dev_type
				+ ", dev_addr=" + dev_addr + ", dev_name=" + dev_name
				+ ", dev_locate=" + dev_locate + ", dev_trigger="
				+ dev_trigger + ", res_id=" + res_id + ", last_time="
				+ last_time + "]";
	}
	
}
