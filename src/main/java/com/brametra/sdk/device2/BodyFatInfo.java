/*
 * Holds one body-fat scale reading as public serializable fields: weight, fat rate, time and
 * record id, plus body-composition values such as water, bone, muscle and metabolic rates.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;

/*体脂测量仪数据*/
public class BodyFatInfo implements Serializable{
	private static final long serialVersionUID = -8330435425908360513L;
	
	public float weight;
	public float fat_rate;
	public String time;
	public String rec_id;
	
	public float fat;		//体脂
	public float water;		//水
	public float bone; 		//骨骼
	public float musule; 	//肌肉
	public float bmr;		//基础代谢
	public float amr;		//每日需要代谢
	public float obesity;	//肥胖等级
	
	public BodyFatInfo(){
		
	}
	/**
	 * Fills only weight, fat_rate and time, so rec_id stays null and every composition float stays
	 * 0.
	 */
	public BodyFatInfo(float weight,float fat_rate,String time){
		this.weight=weight;
		this.fat_rate=fat_rate;
		this.time=time;
	}
	@Override
	public String toString()
	{
		return null;
		
	}
}
