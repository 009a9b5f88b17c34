package com.brametra.mobile.ui.newscene;

import android.text.TextUtils;

import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RelationDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for managing keybindings in scene triggers
 */
public class KeyBindingHelper {

	/**
	 * Represents a keybinding for a device channel
	 */
	public static class KeyBinding {
		/** Device ID */
		public String devId;
		/** Device address */
		public String devAddr;
		/** Channel number */
		public int channel;
		/** Category - 1=device, 2=scene */
		public int cate;
		/** UC ID */
		public String ucId;
		/** Scene ID */
		public String sceneId;
		/** Scene name */
		public String sceneName;
		/** Whether this binding is selected */
		public boolean selected;
		
		/**
		 * Constructor
		 * 
		 * @param devId Device ID
		 * @param devAddr Device address
		 * @param channel Channel number
		 * @param cate Category
		 * @param ucId UC ID
		 * @param sceneId Scene ID
		 * @param sceneName Scene name
		 */
		public KeyBinding(String devId, String devAddr, int channel, int cate, 
				String ucId, String sceneId, String sceneName) {
			this.devId = devId;
			this.devAddr = devAddr;
			this.channel = channel;
			this.cate = cate;
			this.ucId = ucId;
			this.sceneId = sceneId;
			this.sceneName = sceneName;
			selected = false;
		}
	}
	
	
	/**
	 * Builds a list of keybindings for all sensor devices
	 * 
	 * @param currentScene Currently edited scene (for trigger definition window), or null
	 * @param currentSceneId ID of current scene (for trigger definition window), or null
	 * @return List of keybindings
	 */
	private static List<KeyBinding> buildBindings(List<RelationDevice> currentScene, String currentSceneId) {
		List<RelationDevice> allRelations = RelationDevMgr.getRelations();
		if (allRelations == null || allRelations.size() == 0) {
			if (currentScene == null || currentScene.size() == 0) {
				return null;
			}
			allRelations = new ArrayList<RelationDevice>();
		}
		
		List<KeyBinding> bindings = new ArrayList<KeyBinding>();
		for (RelationDevice relation : allRelations) {
			// Only process sensor type devices
			if (!DeviceManager.isSensorType(relation.dev_type)) {
				continue;
			}
			
			// Skip if this is for the currently edited scene (for trigger definition)
			if (!TextUtils.isEmpty(currentSceneId) && !currentSceneId.equals(relation.uc_scene_id)
					|| TextUtils.isEmpty(currentSceneId)) {
				// Categories other than 1 and 2 produce no binding.
				switch (relation.uc_cate) {
					case 2: { // Scene category
						// Name precedence: the cached scene's name, then the relation's
						// uc_scene_name, then the placeholder.
						String sceneName = null;
						if (TextUtils.isEmpty(relation.uc_scene_name)) {
							sceneName = "未知场景";
						} else {
							sceneName = relation.uc_scene_name;
						}
						
						SceneInfo scene = SceneCache.getScene(relation.uc_scene_id);
						if (scene != null) {
							sceneName = scene.scene_name;
						}
						
						bindings.add(new KeyBinding(relation.dev_id, relation.dev_addr, relation.dev_channel,
								relation.uc_cate, relation.uc_id, relation.uc_scene_id, sceneName));
						break;
					}
					case 1: { // Device category
						String deviceName = relation.uc_name;
						DumbDevice device = DeviceManager.resolveDevice(
								DeviceManager.getDumpDeviceList(),
								WiseDeviceManager.getDeviceList(),
								relation.uc_id);
						
						if (device != null) {
							deviceName = device.dev_name;
						}
						
						bindings.add(new KeyBinding(relation.dev_id, relation.dev_addr, relation.dev_channel,
								relation.uc_cate, relation.uc_id, relation.uc_scene_id, deviceName));
						break;
					}
				}
			}
		}
		
		// Add current scene bindings (for trigger definition window)
		if (currentScene != null) {
			// Entries from the edited list are always recorded as category 2, whatever their own
			// uc_cate.
			for (RelationDevice relation : currentScene) {
				bindings.add(new KeyBinding(relation.dev_id, relation.dev_addr, relation.dev_channel,
						2, relation.uc_id, relation.uc_scene_id, relation.uc_scene_name));
			}
		}
		
		return bindings;
	}

	
	/**
	 * Loads keybindings and marks the currently selected ones
	 * 
	 * @param currentBindings Currently selected bindings
	 * @param currentSceneId Current scene ID
	 * @return List of keybindings with selection state set
	 */
	public static List<KeyBinding> loadBindings(List<RelationDevice> currentBindings, String currentSceneId) {
		List<KeyBinding> bindings = buildBindings(currentBindings, currentSceneId);
		if (bindings == null) {
			return null;
		}
		
		// Clear all selections
		for (KeyBinding binding : bindings) {
			binding.selected = false;
		}
		
		// Mark currently selected bindings
		if (currentBindings != null) {
			for (KeyBinding bindingKey : bindings) {
				for (RelationDevice selected : currentBindings) {
					if (bindingKey.devId.equals(selected.dev_id) && bindingKey.channel == selected.dev_channel) {
						bindingKey.selected = true;
					}
				}
			}
		}
		
		return bindings;
	}
	
	/**
	 * Finds a specific keybinding
	 * 
	 * @param bindings List of bindings to search
	 * @param devId Device ID
	 * @param channel Channel number
	 * @return Matching binding, or null
	 */
	public static KeyBinding findBinding(List<KeyBinding> bindings, int devId, int channel) {
		if (bindings != null) {
			for (KeyBinding binding : bindings) {
				if (("" + devId).equals(binding.devId) && binding.channel == channel) {
					return binding;
				}
			}
		}
		return null;
	}
}
