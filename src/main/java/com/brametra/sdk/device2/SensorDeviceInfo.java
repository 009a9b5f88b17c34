/*
 * Base record for a sensor device, holding its address, upload time string and device type.
 * SensorTempDeviceInfo extends it with readings.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;

public class SensorDeviceInfo implements Serializable{
	static final String TAG = "SensorDeviceInfo";
	private static final long serialVersionUID = 2781308987160399178L;
	public String addr ="";
    public String send_time = "";//上传时间
    public int dev_type= 0;//设备类型
    public SensorDeviceInfo(String addr){
        this.addr = addr;
    }
    
    public SensorDeviceInfo(){
    	
    }
    
}
