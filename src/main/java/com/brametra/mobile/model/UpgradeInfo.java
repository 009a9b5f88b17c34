/*
 * Holds an upgrade notice: flags, version, description, download address, size, digest and release
 * time, all as strings. toString prints them as name=value pairs separated by commas.
 */
package com.brametra.mobile.model;

/**
 * 升级公告信息类.
 *
 */
public class UpgradeInfo {
	
	/**
	 * 升级标志.
	 */
	public String upd_flag;
	
	/**
	 * 版本号
	 */
	public String app_ver;
	
	/**
	 * 版本描述.
	 */
	public String ver_desc;
	
	/**
	 * 最新版本下载地址.
	 */
	public String down_url;
	
	/**
	 * 文件大小
	 */
	public String size;
	
	/**
	 * 升级提示标志
	 */
	public String tip_flag;
	
	/**
	 * 文件digest
	 */
	public String digest;
	
	/**
	 * 新版本发布日期
	 */
	public String release_time;
	
	@Override
	public String toString() {
		return "upd_flag=" + upd_flag + ", app_ver=" + app_ver + ", ver_desc="
				+ ver_desc + ", down_url=" + down_url + ", size=" + size + ", digest="+digest
				+ ", tip_flag=" + tip_flag + ", release_time=" + release_time;
	}
}
