/*
 * Holds one timer binding: its cron expression, whether it runs once or repeatedly, and whether it
 * targets a device or a scene, with the related ids, address and parameters. Values are public
 * fields with empty-string defaults. deepClone makes an independent copy through a Java
 * serialization round trip.
 */
package com.brametra.mobile.d.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 定时的关联 Entity实体类
 * 
 */
public class CronTask implements Serializable {

	/**
	 * 类型--0:一次，1:循环
	 */
	public int uc_type;

	public String timer_id = "";

	public String cron_tab = "";

	/**
	 * 类型-0：设备,1:场景
	 */
	public int uc_cate;

	/**
	 * Keeps the serialized form that deepClone writes and reads compatible with this class.
	 */
	private static final long serialVersionUID = 5907721882174484369L;

	/**
	 * 如果uc_cate=1代表是场景--用这个字段值区分是SOS还是普通场景
	 */
	public String uc_id = "";

	/**
	 * 如果uc_cate=1代表是场景.场景关联的就用Sence来标志位
	 */
	public String uc_addr = "";

	public String uc_ct = "";

	public String uc_cf = "";

	public String uc_cm = "";

	public String uc_scene_id = "";

	/**
	 * 类型--1:普通场景，2：SOS场景
	 */
	public int uc_scene_type;

	/**
	 * 执行参数
	 */
	public String param = "";

	/**
	 * Writes this object to a byte array and reads it back, so the copy shares no reference with
	 * the original. The return type is Object, so callers must cast, and stream or class errors
	 * are thrown, not swallowed.
	 */
	public Object deepClone() throws IOException, ClassNotFoundException {

		// 将对象写到流里
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream oo = new ObjectOutputStream(bo);
		oo.writeObject(this);

		// 从流里读出来
		ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
		ObjectInputStream oi = new ObjectInputStream(bi);
		return (oi.readObject());
	}

	@Override
	public String toString() {
		// The label reads RelationTime, not the class name, and the fields appear in a different
		// order from their declarations.
		String str = "RelationTime [timer_id=" + timer_id + ", cron_tab="
				+ cron_tab + ", uc_cate=" + uc_cate + ", uc_id=" + uc_id
				+ ", uc_addr=" + uc_addr + ", uc_type=" + uc_type + ", , uc_ct="
				+ uc_ct + ", uc_cf=" + uc_cf + ", , uc_cm=" + uc_cm
				+ ", uc_scene_id=" + uc_scene_id + ", , uc_scene_type="
				+ uc_scene_type + ", , param=" + param;
		
		str += "]";

		return str;
	}
}
