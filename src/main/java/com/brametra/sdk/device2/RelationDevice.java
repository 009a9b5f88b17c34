/*
 * Describes a link between a device, in the dev_* fields, and a controlled target, in the uc_*
 * fields, with extra scene fields for targets that are scenes. All fields are public and
 * serializable. The copy constructor duplicates all sixteen instance fields, and toString prints
 * all sixteen in declaration order.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;

public class RelationDevice   implements  Serializable{
    
    private static final long serialVersionUID = -3519674483058155984L;
    /**
     * dev_id and uc_id start as null, while the address, name and scene strings start as "".
     */
    public String dev_id;                // 设备softid
    public String dev_addr = "";               // 设备物理地址
    public int  dev_type;               // 设备类型
    public int  dev_channel;            // 设备通道
    public int  uc_cate;                 // 受控设备分类
    public String uc_id;                  // 受控设备id
    public String uc_addr = "";                // 受控设备物理地址
    public int  uc_type;                // 受控设备类型 
    public String uc_name = "";
    public String uc_ct = "";
    public String uc_cf = "";
    public String uc_cm = "";
//  以下为场景才有的属性，特此说明   
    public String uc_scene_id = "";
    public String uc_scene_name = "";
    public int uc_scene_type;
    public String param = "";
    
    public RelationDevice(){
    	
    }
    
    /**
     * 新建实体，属性复制。
     * @param relationDevice
     */
    public RelationDevice(RelationDevice relationDevice){
    	// Copies field by field, so the strings are shared references and the ints are copied
    	// values. A null argument throws NullPointerException on this first read.
    	this.dev_id = relationDevice.dev_id;
        this.dev_addr = relationDevice.dev_addr;
        this.dev_type = relationDevice.dev_type;
        this.dev_channel = relationDevice.dev_channel;
        this.uc_cate = relationDevice.uc_cate;
        this.uc_id = relationDevice.uc_id;
        this.uc_addr = relationDevice.uc_addr;
        this.uc_type = relationDevice.uc_type;
        this.uc_name = relationDevice.uc_name;
        this.uc_ct = relationDevice.uc_ct;
        this.uc_cf = relationDevice.uc_cf;
        this.uc_cm = relationDevice.uc_cm;
        this.uc_scene_id = relationDevice.uc_scene_id;
        this.uc_scene_name = relationDevice.uc_scene_name;
        this.uc_scene_type = relationDevice.uc_scene_type;
        this.param = relationDevice.param;
    }
    
    @Override
    public String toString(){
    	// The text starts with "RelationDev [" and names each field with its value. The closing
    	// bracket is appended separately below.
    	String infoString = "RelationDev [dev_id=" + dev_id + ", dev_addr="
				+ dev_addr + ", dev_type=" + dev_type + ", dev_channel="
				+ dev_channel + ", uc_cate=" + uc_cate + ", uc_id="
				+ uc_id + ", uc_addr=" + uc_addr + ", , uc_type=" + uc_type + ", uc_name="
				+ uc_name + ", , uc_ct=" + uc_ct + ", uc_cf="
				+ uc_cf + ", , uc_cm=" + uc_cm + ", uc_scene_id="
				+ uc_scene_id + ", , uc_scene_name=" + uc_scene_name 
				+ ", uc_scene_type=" + uc_scene_type + ", , param="
				+ param;
    	
    	infoString = infoString + "]";
    	
    	return infoString;
    }
    
}
