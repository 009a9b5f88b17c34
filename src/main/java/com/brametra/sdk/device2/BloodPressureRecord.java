/*
 * Holds one blood-pressure reading: diastolic and systolic pressure, heart rate, and a sample time
 * kept as a string. It is Serializable, so readings can be passed around as serialized objects.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;

public class BloodPressureRecord implements Serializable{
	
	private static final long serialVersionUID = -8330435425908360513L;

	public String rec_id;
	
	/**
	 * 舒张压
	 */
	public int diastolic_pressure;
	
	/**
	 * 收缩压
	 */
	public int systolic_pressure;
	
	/**
	 * 心率
	 */
	public int heart_rate;
	
	/**
	 * 采样日期
	 */
	public String time;
	
	public BloodPressureRecord(){
		
	}
	
	/**
	 * Fills every field except rec_id, which stays null until a caller sets it directly.
	 */
	public BloodPressureRecord(int dbp ,int sbp ,int hr,String time){
		this.diastolic_pressure = dbp;
		this.systolic_pressure = sbp;
		this.heart_rate = hr;
		this.time = time;
	}

	@Override
	public String toString() {
		return "rec_id=" + rec_id + ", diastolic_pressure=" + diastolic_pressure
				+ ", systolic_pressure=" + systolic_pressure + ", heart_rate="
				+ heart_rate + ", time=" + time ;
	}
}
