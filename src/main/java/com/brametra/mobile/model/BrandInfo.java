/*
 * Holds one brand with its id, English and Chinese names, rank and list of ModelInfo entries, and
 * builds the SQL for the brand_models table that stores brand and model rows.
 */
package com.brametra.mobile.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BrandInfo implements Serializable {

	public static final String BRAND_MODEL_TABLE = "brand_models";

	public static final String BRAND_TYPE_AC = "ac";

	public static final String BRAND_TYPE_TV = "tv";

	public static final String BRAND_TYPE_FAN = "fan";

	public static final int BRAND_MODEL = 1;

	public static final int RC_MODEL = 2;

	private static final long serialVersionUID = 1L;

	/**
	 * 品牌ID.
	 */
	public String id;

	/**
	 * 品牌. 
	 */
	public String brand;

	/**
	 * 品牌中文名称.
	 */
	public String brand_cn_name;

	public int brand_rank;

	/**
	 * Starts empty rather than null, so callers can add models without a null check.
	 */
	public List<ModelInfo> modelList = new ArrayList<ModelInfo>();

	/**
	 * IF NOT EXISTS makes repeated calls at startup harmless; only id is autoincremented, and
	 * every other column defaults to empty text or 0.
	 */
	public static String getCreateTableSQL() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ").append(BRAND_MODEL_TABLE + "( ")
		.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ")
		.append("brand_id TEXT, ")
		.append("brand TEXT, ")
		.append("brand_cn_name TEXT, ")
		.append("model TEXT DEFAULT '', ")
		.append("rc_model TEXT DEFAULT '', ")
		.append("support_auto_open_tv INTEGER DEFAULT 0, ")
		.append("sort_rank INTEGER DEFAULT 0, ")
		.append("model_rank INTEGER DEFAULT 0, ")
		.append("type TEXT DEFAULT ''").append(")");
		return builder.toString();
	}
}
