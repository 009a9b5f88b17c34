/*
 * Plain bean describing one infrared code file used when testing brand and model. It stores file
 * name, model, remote model, Chinese brand name and brand, each with a getter and setter. It has
 * no logic or validation, so any field may be null until it is set.
 */
package com.brametra.mobile.model;

/**
 * 红外码文件信息(测试品牌型号时使用).
 */
public class IrFileInfo {
	/** 码文件名 */
	private String fileName;
	/** 型号 */
	private String model;
	/** 遥控器型号 */
	private String rc_model;
	/** 中文品牌名 */
	private String cn_brand;
	/** 品牌 */
	private String brand;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getRc_model() {
		return rc_model;
	}

	public void setRc_model(String rc_model) {
		this.rc_model = rc_model;
	}

	public String getCn_brand() {
		return cn_brand;
	}

	public void setCn_brand(String cn_brand) {
		this.cn_brand = cn_brand;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}
}
