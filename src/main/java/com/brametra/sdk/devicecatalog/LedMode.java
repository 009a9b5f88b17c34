/*
 * A serializable record describes one LED light mode: its name, ID, default flag,
 * white/RGB/temperature channel levels and image URL. createFromJson reads an object in which the
 * channel levels sit in a Base64-encoded JSON string under "content". toJson writes the levels as
 * flat led_ fields instead, and leaves out the ID and the default flag.
 */
package com.brametra.sdk.devicecatalog;

import java.io.Serializable;

import org.app.util.codec.base64.Base64Util;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LED灯的模式描述类
 *
 */
public class LedMode implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String name;
	public int mode_id;      // 模式ID
	public int is_default; // 默认模式
	public int led_w, led_r, led_g, led_b, led_temp;
	public String img_url;

	public static final int LED_DIM_MAX = 0xFF;	//最大值.默认0-255

	/** 构造函数 */
	public LedMode() {
		// is_default is not set here, so it keeps the int default of 0, and isDefault returns
		// false until a value of 1 is assigned.
		name = "";
		mode_id = 0;
		led_w = led_r = led_g = led_b = led_temp = 0;
		img_url = "";
	}

	/* 是否是默认模式 */
	public boolean isDefault() {
		// Only the exact value 1 counts as default; any other number, such as 2, gives false.
		return (is_default == 1);
	}
	
	/** 导出json格式串 */
	public JSONObject toJson() {
		// The output has no mode_id, is_default or content keys, so it is not the shape that
		// createFromJson reads.
		JSONObject object = new JSONObject();
		try {
			object.put("name", name);
			object.put("led_w", led_w);
			object.put("led_r", led_r);
			object.put("led_g", led_g);
			object.put("led_b", led_b);
			object.put("led_temp", led_temp);
			object.put("img_url", img_url);
		} catch (Exception e) {
			// After a failed put, the object built so far is still returned.
			e.printStackTrace();
		}
		return object;
	}

	/** 解析json格式串 */
	public static LedMode createFromJson(JSONObject object) throws JSONException {
		LedMode mode = new LedMode();
		// getString and getInt throw JSONException when a key is missing, so name, mode_id,
		// is_default, img_url and content are all required.
		mode.name = object.getString("name");
		mode.mode_id = object.getInt("mode_id");
		mode.is_default = object.getInt("is_default");
		mode.img_url = object.getString("img_url");

		// content字段需先解码，得到颜色参数的json串
		String s = Base64Util.decodeBase64(object.getString("content"));
		// This line throws JSONException if the decoded text is not a JSON object.
		JSONObject color_obj = new JSONObject(s);
		
		// optInt returns 0 for a missing key, so absent channels become 0. The "ww" key fills
		// led_temp.
		mode.led_r = color_obj.optInt("r");
		mode.led_g = color_obj.optInt("g");
		mode.led_b = color_obj.optInt("b");
		mode.led_w = color_obj.optInt("w");
		mode.led_temp = color_obj.optInt("ww");
		return mode;
	}
	
	public String toString() {
		return "LEDMode [ " + name + ", w=" + led_w + ", r=" + led_r + ", g=" 
				+ led_g + ", b=" + led_b + ", temp=" + led_temp + ", img_url=" 
				+ img_url + "]";
	}
}
