/*
 * Keeps one process-wide list of SceneInfo entries behind static methods, with every read and
 * write locked on that list. Writers store deepClone() results of what they are given, and readers
 * hand back deepClone() results, except getSceneName, which returns the stored name field itself.
 * Entries are matched by scene_id, and entries with scene_type 3 are the ones getLinkageScenes and
 * findLinkageScene cast to ClimateScene.
 */
package com.brametra.mobile.ui.newmain.homeweather;

import android.text.TextUtils;

import com.brametra.mobile.d.model.ClimateScene;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.sdk.device2.DumbDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SceneCache {
	/** 场景相关功能 */
	private static List<SceneInfo> scenes = new ArrayList<SceneInfo>();
	
	/**
	 * 清除场景列表
	 */
	public static void clearScenes() {
		synchronized (scenes) {
			scenes.clear();
		}
	}
	
	/**
	 * 设置场景列表
	 * 
	 * @param list
	 *            要更改成的场景列表
	 */
	public static void setScenes(List<SceneInfo> list) {
		synchronized (scenes) {
			scenes.clear();
			// A null or empty list leaves the cache empty rather than unchanged.
			if(list != null && !list.isEmpty()){
				for (SceneInfo scene : list) {
					scenes.add(scene.deepClone());
				}
			}
		}
	}
	
	/**
	 * 获取场景列表
	 * 
	 * @return List<SceneInfo>
	 */
	public static List<SceneInfo> getScenes() {
		synchronized (scenes) {
			List<SceneInfo> items = new ArrayList<SceneInfo>();
			for (SceneInfo scene : scenes) {
				items.add(scene.deepClone());
			}
			return items;
		}
	}
	
	/**
	 * 根据场景code编号获取场景信息
	 * 
	 * @param scene_code
	 *            场景code编号
	 * @return SceneInfo
	 */
	public static SceneInfo getScene(String scene_code) {
		// A null or empty code returns null without taking the lock; otherwise the first entry
		// whose scene_id matches is returned, or null if none does.
		if(!TextUtils.isEmpty(scene_code)){
			synchronized (scenes) {
				Iterator<SceneInfo> iterator = scenes.iterator();
				while(iterator.hasNext()) {
					SceneInfo scene = iterator.next();
					if(scene.scene_id.equals(scene_code)){
						return scene.deepClone();
					}
				}
				return null;
			}
		}
		return null;
	}
	
	/**
	 * 根据场景code编号获取场景名称
	 * 
	 * @param scene_code
	 *            场景code编号
	 * @return String
	 */
	public static String getSceneName(String scene_code) {
		if(!TextUtils.isEmpty(scene_code)){
			synchronized (scenes) {
				Iterator<SceneInfo> iterator = scenes.iterator();
				while(iterator.hasNext()) {
					SceneInfo scene = iterator.next();
					if(scene.scene_id.equals(scene_code)){
						return scene.scene_name;
					}
				}
				return null;
			}
		}
		return null;
	}
	
	/**
	 * 获取所有联动场景列表
	 * 
	 * @return List<ClimateScene>
	 */
	public static List<ClimateScene> getLinkageScenes() {
		List<ClimateScene> list = new ArrayList<ClimateScene>();
		synchronized (scenes) {
			for (SceneInfo scene : scenes) {
				if (scene.scene_type == 3) {
					list.add((ClimateScene) scene.deepClone());
				}
			}
		}
		return list;
	}
	
	/**
	 * 更新场景列表数据
	 * 
	 * @param scene
	 *            要更新的SceneInfo
	 */
	public static void updateScene(SceneInfo scene) {
		if(scene != null && !TextUtils.isEmpty(scene.scene_id)){
			synchronized (scenes) {
				// Replacing in place keeps list order: with ids [A, B, C], updating B removes
				// index 1 and inserts the new clone at index 1, while an id not present is
				// appended at the end.
				for (int i=0; i < scenes.size(); i++) {
					if (scenes.get(i).scene_id.equals(scene.scene_id)) {
						scenes.remove(i);
						scenes.add(i, scene.deepClone());
						return;
					}
				}
				scenes.add(scene.deepClone());
			}
		}
	}
	
	/**
	 * 根据场景code(编号)从场景列表中删除该场景
	 * 
	 * @param scene_code
	 *            要删除的场景code(编号)
	 */
	public static void removeScene(String scene_code) {
		synchronized (scenes) {
			Iterator<SceneInfo> iterator = scenes.iterator();
			// Every entry with this code is removed, so duplicate ids all go in one call.
			while (iterator.hasNext()) {
				if (iterator.next().scene_id.equals(scene_code)) {
					iterator.remove();
				}
			}
		}
	}
	
	/**
	 * 将设备从所有场景中删除
	 * 
	 * @param dev_code
	 *            设备code
	 */
	public static void removeDeviceFromScenes(String dev_code) {
		synchronized (scenes) {
			for (SceneInfo scene : scenes) {
				// delDev is called on the stored entries themselves rather than on clones, so the
				// change lands in the cache.
				scene.delDev(dev_code);
			}
		}
	}
	
	/**
	 * 查找依赖了与该设备同一位置的类型13设备的联动场景
	 * 
	 * @param dev
	 *            传感器设备(比如烟感)
	 * @return 最后一个匹配的联动场景，没有则为null
	 */
	public static ClimateScene findLinkageScene(DumbDevice dev) {
		ClimateScene climateScene = null;
		synchronized (scenes) {
			// The break below only leaves the inner dependency loop, so scanning goes on and a
			// later matching scene overwrites an earlier one; the result is the last match in list
			// order.
			for(SceneInfo scene : scenes){
				if (scene.scene_type == 3 && !scene.depend_dev_list.isEmpty()) {
					for (int i = 0; i < scene.depend_dev_list.size(); i++) {
						// Each dev_id must parse as an int; a non-numeric id throws
						// NumberFormatException out of this method.
						int dev_id = Integer.parseInt(scene.depend_dev_list.get(i).dev_id);
						DumbDevice scene_dev= DeviceManager.getDeviceById(dev_id);
						if (scene_dev!=null && scene_dev.dev_type ==13 && scene_dev.dev_locate.equals(dev.dev_locate)) {
							climateScene = (ClimateScene) scene.deepClone();
							break;
						}
					}
				}
			}
		}
		return climateScene;
	}
	
}
