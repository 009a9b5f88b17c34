/*
 * Holds the two brand version numbers kept in the system_data_ver table. It supplies both the SQL
 * that creates that table and a parser that fills an instance from a JSON object.
 */
package com.brametra.mobile.d.model;

import org.app.base.log.LogManager;
import org.json.JSONObject;

public class ChannelTableSchema {
	/**
	 * The four fields match the table's columns tv_brand_ver, cond_brand_ver, id and update_time,
	 * but fromJson fills only the two version numbers.
	 */
	private int tvBrandVer;
	private int condBrandVer;
	private int id;
	private String updateTime;

	/**
	 * SQL语句：创建此表
	 */
	public static String createTableSql() {
		// IF NOT EXISTS lets this statement run on every start without failing once the table
		// exists; id numbers itself and update_time defaults to the time of insertion.
		String sql = "CREATE TABLE IF NOT EXISTS " + "system_data_ver" + "( "
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "tv_brand_ver TEXT DEFAULT '0', "
				+ "cond_brand_ver TEXT DEFAULT '0', "
				+ "update_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP"
				+ " )";
		return sql;
	}
	
	/**
	 * Returns null only for null input. Missing keys read as 0. id and updateTime are never
	 * set here, so they stay 0 and null.
	 */
	public static ChannelTableSchema fromJson(JSONObject json) {
        ChannelTableSchema version = null;
        if (json == null) {
        	LogManager.error("SystemDataVerInfo", "fromJson() 输入JSON格式的系统数据版本信息对象为空！");
            return null;
        }
        // optInt also accepts a numeric string such as "3", so the versions may arrive either as
        // numbers or as text.
        int tv_brand_ver = json.optInt("tv_brand_ver", 0);
        int cond_brand_ver = json.optInt("cond_brand_ver", 0);
        version = new ChannelTableSchema();
        version.tvBrandVer = tv_brand_ver;
        version.condBrandVer = cond_brand_ver;
        return version;
    }

	public int getTvBrandVer() {
		return tvBrandVer;
	}

	public void setTvBrandVer(int tvBrandVer) {
		this.tvBrandVer = tvBrandVer;
	}

	public int getCondBrandVer() {
		return condBrandVer;
	}

	public void setCondBrandVer(int condBrandVer) {
		this.condBrandVer = condBrandVer;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

}
