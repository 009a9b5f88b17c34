/*
 * Carries a device's id, address, vol reading, percent value, signal strength and usability flag,
 * and renders them on one line through toString.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;

public class DeviceVolumeInfo implements Serializable {
	static final String TAG = "HomeDumpDeviceVolInfo";
	private static final long serialVersionUID = 5214438553490174207L;
	public String dev_id;
	public String addr_str;
	public double vol;
	public int percent = 80;
	public int signal_strength;
	public boolean usability;

	public DeviceVolumeInfo() {
	};

	/**
	 * The float vol is widened to double here. usability is not set and stays false, and percent,
	 * which is 80 after the no-argument constructor, is overwritten.
	 */
	public DeviceVolumeInfo(String dev_id, String addr_str, float vol,
			int percent, int signal_strength) {

		this.dev_id = dev_id;
		this.addr_str = addr_str;
		this.vol = vol;
		this.percent = percent;
		this.signal_strength = signal_strength;
	}

	public String toString() {
		String output = "";
		output += "HomeDumpDeviceVolInfo [";
		output += "dev_id = " + dev_id + " ";
		output += "addr = " + addr_str + ", ";
		output += "vol = " + vol + ", ";
		output += "percent = " + percent + ", ";
		output += "signal_strength = " + signal_strength + ", ";
		output += "usability = " + usability + "";

		output += "]";
		return output;
	}
}
