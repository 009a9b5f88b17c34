/*
 * Models a scene: its header fields, the devices it depends on, its ordered actions plus an
 * optional SOS action, and the super-key and timer bindings attached to it. toJson builds the
 * upload object, with the actions packed into a base64-encoded scene_script whose action_count
 * matches the number of entries. getSuperkeyTimer fills the two binding lists by scene id from
 * global lists, and delDev removes a device's entries from them. deepClone copies through
 * serialization, and isHomeWeatherServiceValid checks that every dependent device is known
 * locally.
 */
package com.brametra.mobile.d.model;

import com.brametra.mobile.device.DeviceActionUtil;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.RelationTimeBiz;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RelationDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.app.util.codec.base64.Base64Util;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 场景项
 * 
 */
public class SceneInfo implements Serializable {

	private static final long serialVersionUID = 1345245918706550615L;
	
	/**
	 * The template_type values, sent as is in toJson.
	 */
	public static final int SCENE_TEMPLATE_TYPE_NORMAL = 1;
	public static final int SCENE_TEMPLATE_TYPE_SOS = 2;
	
	public String scene_id = "";
	public String scene_name = "";
	/**
	 * scene_type 3 marks a climate scene, as isHomeWeatherService checks.
	 */
	public int scene_type = 1;
	public String scene_logo = "";
	public int template_type = SCENE_TEMPLATE_TYPE_NORMAL;
	public int scene_status = 0;	// 场景状态,0-无效,1-有效
	public int is_default;		// 是否默认场景0:非1:是
	public String exec_mode = "1";	//执行模式, 0:手机APP,只显示,不执行; 1:网关
	public String notify_url = "";
	
	public List<DependDevice> depend_dev_list = new ArrayList<DependDevice>();
	
	public List<SceneAction> action_list = new ArrayList<SceneAction>();
	/**
	 * Sent as an extra action only when DeviceActionUtil finds SOS mobiles in it.
	 */
	public SceneAction sos_action;
	
	/**
	 * Always written as scene_script.reverse; nothing in this class changes it from 0.
	 */
	private int reverse = 0;
	
	/**
	 * 超级钥的关联
	 */
	public List<RelationDevice> scene_relationDev_list = new ArrayList<RelationDevice>();
	
	/**
	 * 定时器的关联
	 */
	public List<CronTask> scene_relationTime_list = new ArrayList<CronTask>();

	/**
	 * 删除设备时从依赖设备、动作列表和关联设备中各移除第一个与该设备相关的项
	 * 
	 * @param dev_id
	 */
	public void delDev(String dev_id) {
		
		for(DependDevice dev: depend_dev_list) {
			if (dev.dev_id.equals(dev_id)){
				// The break right after remove is required, because going on with the for-each
				// over a changed list would throw ConcurrentModificationException.
				depend_dev_list.remove(dev);
				break;
			}
		}
		
		for(SceneAction action: action_list) {
			// Action ids are ints, so they are compared as text: "12" matches an action whose
			// dev_id is 12.
			if (String.valueOf(action.dev_id).equals(dev_id)){
				action_list.remove(action);
				break;
			}
		}
		
		for(RelationDevice rel: scene_relationDev_list) {
			// A binding is removed when the device is either its dev_id or its uc_id.
			if (rel.dev_id.equals(dev_id) || rel.uc_id.equals(dev_id)) {
				scene_relationDev_list.remove(rel);
				break;
			}
		}
	}
	
	public JSONObject toJson(String mobile) {
		JSONObject json_obj = new JSONObject();
		try {
			json_obj.put("mobile", mobile);
			
			json_obj.put("scene_id", scene_id);
			
			json_obj.put("scene_name", scene_name);
			
			json_obj.put("scene_type", scene_type);

			json_obj.put("scene_logo", scene_logo);
			
			json_obj.put("template_type", template_type);
			
			json_obj.put("scene_status", scene_status);
			
			json_obj.put("is_default", is_default);
			
			json_obj.put("exec_mode", exec_mode);
			
			json_obj.put("notify_url", notify_url);

			int dep_size = depend_dev_list.size();
			
			if (dep_size > 0) {
				JSONArray dep_array = new JSONArray();
				
				for (int i=0; i<dep_size; i++) {
					DependDevice dep_dev = depend_dev_list.get(i);
					
					dep_array.put(dep_dev.toJson());
				}
				
				json_obj.put("depend_dev_list", dep_array);
			}
			
				JSONObject scene_script = new JSONObject();
				scene_script.put("reverse", reverse);
				
				// Example: two actions plus an SOS action give action_count 3 and three array
				// entries, so the count always matches the array.
				int count = action_list.size();
				JSONArray action_array = new JSONArray();
				for (int i=0; i<count; i++) {
					SceneAction base_action = action_list.get(i);
					
					action_array.put(base_action.toJson());
				}
				if (!DeviceActionUtil.getSosMobiles(sos_action).isEmpty()) {
					++count;
					action_array.put(sos_action.toJson());
				}
				scene_script.put("action_count", count);
				scene_script.put("actions", action_array);
				
				// The script is base64-encoded text, while the dependency list stays as plain
				// JSON.
				json_obj.put("scene_script", Base64Util.encodeBase64(scene_script.toString()));

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a null entry in a list, makes the result null.
			json_obj = null;
		}

		return json_obj;
	}

	/**
	 * 对象深度克隆
	 */
	public SceneInfo deepClone() {
		// 将对象写到流里
		ByteArrayOutputStream bo = null;
		ObjectOutputStream oo = null;
		ByteArrayInputStream bi = null;
		ObjectInputStream oi = null;
		SceneInfo result = null;
		try {
			bo = new ByteArrayOutputStream();
			oo = new ObjectOutputStream(bo);
			oo.writeObject(this);

			// 从流里读出来
			bi = new ByteArrayInputStream(bo.toByteArray());
			oi = new ObjectInputStream(bi);
			result = (SceneInfo) (oi.readObject());

		} catch (Exception e) {
			
		} finally {
			// The streams are byte-array based, and close errors are ignored because no system
			// resource is held.
			try {
				if (bo != null) {
					bo.close();
				}
				if (oo != null) {
					oo.close();
				}
				if (bi != null) {
					bi.close();
				}
				if (oi != null) {
					oi.close();
				}
			} catch (Exception e) {
				
			}
		}
		return result != null ? result : this;
	}
	

	/**
	 * Replaces both binding lists with the entries matching this scene's id, so scene_id must be
	 * set before the call.
	 */
	public void getSuperkeyTimer(List<RelationDevice> all_ucd_list,
			List<CronTask> all_timer_list) {
		scene_relationDev_list = RelationDevMgr
				.filterRelationsByScene(all_ucd_list, scene_id);

		scene_relationTime_list = RelationTimeBiz
				.findRelationsBySceneId(all_timer_list, scene_id);
	}

	/**
	 * 创建默认场景
	 */
	public static SceneInfo getDefaultScene() {
		SceneInfo defaultItem = new SceneInfo();
		defaultItem.scene_id = "";
		defaultItem.scene_name = "";
		return defaultItem;
	}
	
	
	/**
	 * 判断是否为气候场景 
	 */
	public boolean isHomeWeatherService() {
		// Only the value 3 counts; the default scene_type of 1 does not.
		return scene_type == 3;
	}
	
	/**
	 * 判断气象场景是否有效
	 */
	public static boolean isHomeWeatherServiceValid(final SceneInfo sceneInfo) {
		// Returns true for an empty dependency list, and false as soon as one dependent device is
		// not found locally.
		for (DependDevice dev : sceneInfo.depend_dev_list) {
			DumbDevice scene_dev = DumpDevMgr.getDeviceById(dev.dev_id);
			if (scene_dev == null) {
				return false;
			}
			// Devices with ctl_type "99" must also have a matching remote; other devices need only
			// exist.
			if (scene_dev.ctl_type.equals("99")) {
				if (!DumpDevMgr.hasMatchingRemote(scene_dev)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	// For Debug
	@Override
	public String toString() {
		// The text starts with SceneItem and does not include template_type, sos_action or the
		// binding lists.
		return "SceneItem [scene_id=" + scene_id + ", scene_name=" + scene_name
				+ ", scene_type=" + scene_type + ", scene_logo=" + scene_logo
				+ ", scene_status=" + scene_status + ", is_default="
				+ is_default + ", exec_mode=" + exec_mode + ", notify_url="
				+ notify_url + ", reverse=" + reverse + ", depend_dev_list="
				+ depend_dev_list + ", m_action_list=" + action_list + "]";
	}
}
