/*
 * Carries what the room pages show for one room. Its name and image resource are fixed at
 * construction, and its climate readings, scene, execute type, status device and two click
 * listeners are set afterwards. RoomsAdapter reads only the image resource to draw each page.
 * Every field but name and image has a setter, so these objects are filled in after they are
 * created.
 */
package com.brametra.mobile.ui.newmain.model;

import android.view.View;

import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.sdk.device2.DumbDevice;

public class UIRoomInfo {
	private String name;
	private int imageResId;

	private DumbDevice roomStatus;
	
	
	/**
	 * Temperature and humidity are kept as strings, so any formatting or units come from whoever
	 * sets them.
	 */
	private String temperature;
	private String humidity;
	private String feelingState;
	private SceneInfo sceneItem;
	
	
	private int executeType;
	private View.OnClickListener onAutoOptimizeClickListener;
	private View.OnClickListener onEnterRoomSettingClickListener;

	/**
	 * Leaves name null and imageResId 0, and neither has a setter, so an instance built this way
	 * keeps those values.
	 */
	public UIRoomInfo() {

	}

	public UIRoomInfo(String name, int imageResId) {
		super();
		this.name = name;
		this.imageResId = imageResId;
	}

	public String getName() {
		return name;
	}

	
	public void setRoomStatus(DumbDevice roomStatus) {
		this.roomStatus = roomStatus;
	}
	
	public DumbDevice getRoomStatus() {
		return roomStatus;
	}

	public int getImageResId() {
		return imageResId;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getFeelingState() {
		return feelingState;
	}

	public void setFeelingState(String feelingState) {
		this.feelingState = feelingState;
	}

	public SceneInfo getSceneItem() {
		return sceneItem;
	}

	public void setSceneItem(SceneInfo sceneItem) {
		this.sceneItem = sceneItem;
	}

	public int getExecuteType() {
		return executeType;
	}

	public void setExecuteType(int executeType) {
		this.executeType = executeType;
	}

	public View.OnClickListener getOnAutoOptimizeClickListener() {
		return onAutoOptimizeClickListener;
	}

	public void setOnAutoOptimizeClickListener(View.OnClickListener onAutoOptimizeClickListener) {
		this.onAutoOptimizeClickListener = onAutoOptimizeClickListener;
	}

	public View.OnClickListener getOnEnterRoomSettingClickListener() {
		return onEnterRoomSettingClickListener;
	}

	public void setOnEnterRoomSettingClickListener(View.OnClickListener onEnterRoomSettingClickListener) {
		this.onEnterRoomSettingClickListener = onEnterRoomSettingClickListener;
	}

	@Override
	public String toString() {
		// roomStatus is left out of this text, and the listeners print through their own toString.
		return "UIRoomInfo [name=" + name + ", imageResId=" + imageResId + ", temperature=" + temperature + ", humidity=" + humidity
				+ ", feelingState=" + feelingState + ", sceneItem=" + sceneItem + ", executeType=" + executeType + ", onAutoOptimizeClickListener="
				+ onAutoOptimizeClickListener + ", onEnterRoomSettingClickListener=" + onEnterRoomSettingClickListener + "]";
	}

	

}
