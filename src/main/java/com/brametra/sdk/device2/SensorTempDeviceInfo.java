/*
 * Extends the sensor base with temperature, humidity, light level, power and energy totals, and a
 * sampling Date. The string constructor parses temperature and humidity, and toString(int) prints
 * only the readings that fit the given device type.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;
import java.util.Date;

public class SensorTempDeviceInfo extends SensorDeviceInfo implements Serializable{

    static final String TAG = "SensorTempDeviceInfo";
	private static final long serialVersionUID = 2543741665451855722L;
	public float temp = 0f;
    public float humidity = 0f;
    public int lumen = 0;
    public float m_power = 0f;
    public Date simple_time;//采集时间
    
    public float m_total_e = 0f;
    public float m_today_e = 0f;
    public float m_month_e = 0f;
    
    public SensorTempDeviceInfo(){
    	
    }
	/**
	 * Float.parseFloat turns "23.5" into 23.5f. It throws NumberFormatException on non-numeric
	 * text and NullPointerException on null, so the object is never built from bad input.
	 */
	public SensorTempDeviceInfo(String addr, String temp,
			String humidity) {
		super();
		this.addr = addr;
		this.temp = Float.parseFloat(temp);
		this.humidity = Float.parseFloat(humidity);
	}
	
	/**
	 * Overloads toString with a type argument rather than overriding it, so plain string
	 * conversion still uses Object.toString.
	 */
	public String toString(int type)
    {
        String infoStr = "SensorDeviceInfo [addr = " + addr;
        // Type 16 prints lumen; 12, 13 and 14 print temperature and humidity; 0x17 (23) prints
        // the meter total. Any other type prints only addr.
        if(type == 16){// 光感
        	infoStr += ", light sensor = " + lumen;
        } else if(type == 14 || type == 12 || type == 13){//温湿度
        	infoStr+= ", temp =" + temp;
        	infoStr+= ", humidity =" + humidity;
        } else if(type == 0x17){//计量
        	infoStr+= ", m_total_e = " + m_total_e;
        }
        infoStr += "]";

        return infoStr;
    }

}
