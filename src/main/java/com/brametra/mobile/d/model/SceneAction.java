/*
 * Describes one command step in a scene: the target device's type, id, address and product code,
 * and the command type, command and content, ordered by index. fromJSONObject fills it from a
 * server object, toJson writes it back with a fixed ckey of 0, and clone copies it field by field.
 * Every field is a primitive or a String, so the shallow clone is independent of the original.
 */
package com.brametra.mobile.d.model;

import java.io.Serializable;

import org.app.base.log.LogManager;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneAction implements Serializable, Cloneable {

	private static final long serialVersionUID = 8094336760557128246L;
	
	/**
	 * Used as the log tag when toJson fails.
	 */
	public static final String TAG = "com.brametra.sdk.model.user.BaseAction";

	/**
	 * Default 200 stays in place only if fromJSONObject fails before it reaches the index key.
	 */
	public int index = 200;			// 动作执行顺序
	
	public int dev_type;

	public int dev_id = 0;
	
	public String addr = "";

	public int product_code;			// 设备产品编号

	public String cmd_type = "";

	public String cmd = "";
	
	public String cmd_content = "";

	public SceneAction() {

	}
	
	/**
	 * 复制本对象，复制失败时返回null
	 */
	@Override
	public SceneAction clone() {
		SceneAction action = null;
		try {
			// Object.clone copies each field directly; this class implements Cloneable, so the
			// call is permitted.
			action = (SceneAction) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return action;
	}

	/**
	 * Fields are assigned in order, and a missing key throws and ends parsing. Earlier fields keep
	 * their new values and later ones keep their old ones, with no error passed to the caller.
	 */
	public void fromJSONObject(JSONObject jsonObj) {
		try {
			dev_type = jsonObj.getInt("dev_type");

			dev_id = jsonObj.getInt("dev_id");

			addr = jsonObj.getString("addr");

			// Only product_code is optional; when it is absent the previous value, 0 for a new
			// object, is kept.
			if (jsonObj.has("product_code"))
				product_code = jsonObj.getInt("product_code");

			cmd_type = jsonObj.getString("cmd_type");

			cmd = jsonObj.getString("cmd");

			cmd_content = jsonObj.getString("cmd_content");

			index = jsonObj.getInt("index");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JSONObject toJson() {
		JSONObject json_obj = new JSONObject();
		try {
			json_obj.put("dev_type", dev_type);

			json_obj.put("dev_id", dev_id);
			
			json_obj.put("addr", addr);

			json_obj.put("product_code", product_code);

			json_obj.put("cmd_type", cmd_type);

			json_obj.put("cmd", cmd);
			
			json_obj.put("cmd_content", cmd_content);
			
			json_obj.put("index", index);

			// ckey is always sent as 0 and has no matching field to parse back.
			json_obj.put("ckey", 0);

		} catch (JSONException e) {
			e.printStackTrace();
			LogManager.errorWithException(TAG, e);
		}
		return json_obj;
	}

	@Override
	public String toString() {
		String str = "BaseAction[ dev_type:" + dev_type + ", dev_id:"
				+ dev_id + ", dev_addr:" + addr;
		str += ", product_code:" + product_code + ", cmd_type:" + cmd_type;
		str += ", cmd:" + cmd + ", cmd_content:" + cmd_content;
		str += ", index:" + index + " ]";

		return str;
	}
}
