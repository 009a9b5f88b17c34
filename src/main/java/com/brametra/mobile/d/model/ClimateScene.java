/*
 * Models a climate scene whose script holds temperature and humidity bounds for one device. It
 * reuses the SceneInfo fields but replaces toJson: it writes the shared header and dependency
 * list, then a base64-encoded scene_script holding a scene_content object with the four bounds and
 * a module object with the device address and id, in place of an action list. The nested
 * WeatherRecord holds one reading of temperature, humidity and a cold or hot state for a scene.
 */
package com.brametra.mobile.d.model;

import org.app.util.codec.base64.Base64Util;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 气候场景
 * 
 */
public class ClimateScene extends SceneInfo {

	private static final long serialVersionUID = -8786391025034392621L;

	/**
	 * Sent as module.dev_addr inside the encoded script, together with dev_id.
	 */
	public String dev_addr = "";
	
	public int dev_id;
	
	public int temp_low;
	
	public int temp_high;
	
	public int humi_low;
	
	public int humi_high;

	/**
	 * 覆盖SceneInfo的toJson
	 */
	@Override
	public JSONObject toJson(String mobile) {
		// Unlike the parent version, template_type and the action list are not written; the script
		// carries only the threshold bounds and the module.
		JSONObject json_obj = new JSONObject();
		try {
			json_obj.put("mobile", mobile);
			
			json_obj.put("scene_id", scene_id);
			
			json_obj.put("scene_name", scene_name);
			
			json_obj.put("scene_type", scene_type);

			json_obj.put("scene_logo", scene_logo);
			
			json_obj.put("scene_status", scene_status);
			
			json_obj.put("is_default", is_default);
			
			json_obj.put("exec_mode", exec_mode);
			
			json_obj.put("notify_url", notify_url);

			int dep_size = depend_dev_list.size();
			
			// An empty dependency list leaves the key out, instead of writing an empty array.
			if (dep_size > 0) {
				JSONArray dep_array = new JSONArray();
				
				for (int i=0; i<dep_size; i++) {
					DependDevice dep_dev = depend_dev_list.get(i);
					
					dep_array.put(dep_dev.toJson());
				}
				
				json_obj.put("depend_dev_list", dep_array);
			}
			
			JSONObject scene_script = new JSONObject();
			JSONObject scene_content = new JSONObject();
			scene_content.put("temp_low", temp_low);
			scene_content.put("temp_high", temp_high);
			scene_content.put("humi_low", humi_low);
			scene_content.put("humi_high", humi_high);
			
			scene_script.put("scene_content", scene_content);
			
			JSONObject module = new JSONObject();
			module.put("dev_addr", dev_addr);
			module.put("dev_id", dev_id);
			
			scene_script.put("module", module);
			// The script object is serialized to a string and base64-encoded, so the receiver must
			// decode it before reading the bounds.
			json_obj.put("scene_script", Base64Util.encodeBase64(scene_script.toString()));
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure makes the whole result null, so callers must check for null rather than
			// receive a partial object.
			json_obj = null;
		}
		return json_obj;
	}

	public static class WeatherRecord {

		public String sceneId = "";
		
		/**
		 * temp
		 */
		public String temp = "";
		
		/**
		 * humi
		 */
		public String humi = "";
		
		/**
		 * 气候时间
		 */
		public String updateTime = "";
		
		/**
		 * weather_state等于0表示是冷，大于0表示是热
		 */
		public int weatherState;
		
		/**
		 * The text starts with update_time and then lists scene_id, weather_state, temp and humi.
		 */
		@Override
		public String toString() {
			
			String str = "update_time:" + updateTime;
			
			str += "scene_id:" + sceneId + ", weather_state:" + weatherState
					+ ", temp:" + temp + ", humi:" + humi;
			
			return str;
		}
	}
}
