package com.brametra.mobile.model;

/**
 * 升级公告信息类.
 *
 */
public class UpgradeInfo {
	
	/**
	 * 升级标志.
	 */
	public String updFlag;
	
	/**
	 * 版本号
	 */
	public String appVer;
	
	/**
	 * 版本描述.
	 */
	public String verDesc;
	
	/**
	 * 最新版本下载地址.
	 */
	public String downUrl;
	
	/**
	 * 文件大小
	 */
	public String size;
	
	/**
	 * 升级提示标志
	 */
	public String tipFlag;
	
	/**
	 * 文件digest
	 */
	public String digest;
	
	/**
	 * 新版本发布日期
	 */
	public String releaseTime;
	
	/**
	 * Every value, size included, is a String printed as is. Unset fields appear as "null".
	 */
	@Override
	public String toString() {
		return "upd_flag=" + updFlag + ", app_ver=" + appVer + ", ver_desc="
				+ verDesc + ", down_url=" + downUrl + ", size=" + size + ", digest="+digest
				+ ", tip_flag=" + tipFlag + ", release_time=" + releaseTime;
	}
}
