/*
 * A serializable list of LED modes for one device has a debug string form and a JSON export. The
 * export places each mode's own toJson output in a "light_pattern" array next to dev_id.
 */
package com.brametra.sdk.devicecatalog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LED灯的模式列表类
 */
public class LedModeList implements Serializable {
	private static final long serialVersionUID = 1L;

	public int dev_id;
	public String dev_addr;
	public List<LedMode> led_mode_list;
	
	public LedModeList() {
		dev_id = 0;
		dev_addr="";
		led_mode_list = new ArrayList<LedMode>();
	}
	
	/** 输出日志打印 */
	public String toString() {
		String s = "LEDModeList [dev_id=" + dev_id + " : ";
		if (led_mode_list.isEmpty()) {
			// This branch prints the text "null" for an empty list, although the list itself is
			// not null.
			s += "led_mode_list = null, ";
		} else {
			for (int i = 0; i < led_mode_list.size(); i++) {
				// String.valueOf prints "null" for a null element instead of throwing.
				s = s + String.valueOf(led_mode_list.get(i)) + "\n";
			}	
		}
		return s += "]";
	}
	
	/** 导出json格式串 */
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			// dev_addr is not part of the export.
			object.put("dev_id", dev_id);
			JSONArray arr = new JSONArray();
			// Both branches store the array under the same key, so an empty list gives an empty
			// "light_pattern" array rather than a missing key.
			if(led_mode_list.size() == 0){
				object.put("light_pattern", arr);
			}else{
				for (LedMode mode : led_mode_list) {
					arr.put(mode.toJson());
				}
				object.put("light_pattern", arr);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
}
