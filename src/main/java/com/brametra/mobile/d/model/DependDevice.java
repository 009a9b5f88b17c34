/*
 * Names one device a scene depends on, with a flag marking whether it is the main condition, and
 * turns itself into JSON for scene uploads.
 */
package com.brametra.mobile.d.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 场景执行所依赖的设备
 * 
 */
public class DependDevice implements Serializable {
	
	public static final long serialVersionUID = -7279603960916713136L;

	public String dev_id;
	
	/**
	 * 是否为主要的判定依据--主判定场景依赖的动作和状态是否必须成功
	 */
	public String main_flag;

    /**
     * Returns null instead of a partial object if a put fails; a null dev_id or main_flag makes
     * the key absent.
     */
    public JSONObject toJson() {
		JSONObject json_obj = new JSONObject();
		try {
			json_obj.put("dev_id", dev_id);
			
			json_obj.put("main_flag", main_flag);
		} catch (Exception e) {
			json_obj = null;
		}
		return json_obj;
	}
    
}
