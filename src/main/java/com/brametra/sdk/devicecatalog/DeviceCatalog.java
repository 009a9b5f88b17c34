/*
 * Static lookup tables turn numeric codes into display names: a mode table, a brand table, and one
 * subtype table per category, each nested in a single category map. The static initializer builds
 * every table once, when the class is first used. Callers read the tables through getBrandName and
 * getSubTypeName, or through the public fields directly. Both getters check an ID against the map
 * size rather than checking the key. So every table they serve must keep its keys at 0 to size-1
 * with no gaps.
 */
package com.brametra.sdk.devicecatalog;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 字典库设备目录表，提供“品类-品牌-品型”查询
 * 该目录表规则为：
 * 品类
 * --品牌
 * ----品型 (子品类)
 * 仅按ID查名称
 *
 */
public class DeviceCatalog {
	
	/** 模式 */
	public static LinkedHashMap<Integer, String> modeNames;		
	
	/** 品牌 */
	public static LinkedHashMap<Integer, String> brandNames;		
	
	/** 子分类 */
	public static LinkedHashMap<Integer, LinkedHashMap<Integer, String>> subTypeNames;	
	/**
	 * Each typeNSubNames map is stored in subTypeNames under key N, so these fields and the nested
	 * map refer to the same instances, and a change through either one is seen by getSubTypeName.
	 */
	public static LinkedHashMap<Integer, String> type1SubNames;
	public static LinkedHashMap<Integer, String> type2SubNames;
	public static LinkedHashMap<Integer, String> type3SubNames;
	public static LinkedHashMap<Integer, String> type4SubNames;
	public static LinkedHashMap<Integer, String> type5SubNames;
	public static LinkedHashMap<Integer, String> type6SubNames;
	public static LinkedHashMap<Integer, String> type7SubNames;
	public static LinkedHashMap<Integer, String> type8SubNames;
	public static LinkedHashMap<Integer, String> type9SubNames;
	public static LinkedHashMap<Integer, String> type10SubNames;
	public static LinkedHashMap<Integer, String> type11SubNames;
	public static LinkedHashMap<Integer, String> type12SubNames;
	public static LinkedHashMap<Integer, String> type13SubNames;
	public static LinkedHashMap<Integer, String> type14SubNames;
	
	/**
	 * This map is keyed by string rather than by number, gets one entry in the static block, and
	 * neither getter reads it.
	 */
	public static LinkedHashMap<String, Integer> versionCodes;
	
	
	static {
		// Every map must exist before any put or registration below, and the inner maps must exist
		// before they are stored in subTypeNames.
		modeNames = new LinkedHashMap<Integer, String>();
		brandNames = new LinkedHashMap<Integer, String>();
		subTypeNames = new LinkedHashMap<Integer, LinkedHashMap<Integer, String>>();
		type1SubNames = new LinkedHashMap<Integer, String>();
		type2SubNames = new LinkedHashMap<Integer, String>(); 
		type3SubNames = new LinkedHashMap<Integer, String>();
		type4SubNames = new LinkedHashMap<Integer, String>();
		type5SubNames = new LinkedHashMap<Integer, String>();
		type6SubNames = new LinkedHashMap<Integer, String>();
		type7SubNames = new LinkedHashMap<Integer, String>();
		type8SubNames = new LinkedHashMap<Integer, String>();
		type9SubNames = new LinkedHashMap<Integer, String>();
		type10SubNames = new LinkedHashMap<Integer, String>();
		type11SubNames = new LinkedHashMap<Integer, String>();
		type12SubNames = new LinkedHashMap<Integer, String>();
		type13SubNames = new LinkedHashMap<Integer, String>();
		type14SubNames = new LinkedHashMap<Integer, String>();

		/** 模式 */
		modeNames.put(0x00, "通用低功耗设备");
		// Mode codes are written in hex and are read only through the public field, since no
		// getter here indexes this map.
		modeNames.put(0x01, "通用非低功耗设备");
		modeNames.put(0x02, "超级按键1");
		modeNames.put(0x03, "超级按键2");
		modeNames.put(0x04, "超级按键3");
		modeNames.put(0x05, "超级按键5");
		modeNames.put(0x06, "超级按键9");
		
		// Codes 0x07 to 0x0A get no entry, so a lookup of those codes returns null.
		modeNames.put(0x0B, "红外遥控");
		modeNames.put(0x0C, "红外遥控+温湿度");
		modeNames.put(0x0D, "红外遥控+温湿度+超级按键");
		modeNames.put(0x0E, "温湿度");
		modeNames.put(0x0F, "人体感应");
		modeNames.put(0x10, "光感");
		modeNames.put(0x11, "计步器");
		modeNames.put(0x12, "血压计");
		modeNames.put(0x13, "健康秤");
		modeNames.put(0x14, "温度");
		modeNames.put(0x15, "灯头灯座");
		modeNames.put(0x16, "开关插座");
		modeNames.put(0x17, "电量开关插座");
		modeNames.put(0x18, "LED白灯");
		modeNames.put(0x19, "LED彩灯");
		modeNames.put(0x1A, "LED组合灯");
		modeNames.put(0x1B, "音箱");
		modeNames.put(0x1C, "摄像头");
		modeNames.put(0x1D, "手势开关");
		modeNames.put(0x1E, "感应开关(非低功耗)");
		modeNames.put(0x1F, "感应开关(低功耗)");
		modeNames.put(0x20, "LED大功率灯");
		modeNames.put(0x21, "近距离红外");

		// 0xFF is 255, far past the other codes; LinkedHashMap keeps insertion order, so this
		// entry is listed last.
		modeNames.put(0xFF, "中控");
		
		/** 品牌 */
		brandNames.put(0, "null");
		// Brand IDs run from 0 to 14 with no gaps, giving a size of 15. ID 0 holds the text
		// "null", not a Java null. getBrandName relies on this dense range.
		brandNames.put(1, "悦享家");
		brandNames.put(2, "康佳电子");
		brandNames.put(3, "TCL");
		brandNames.put(4, "创维");
		brandNames.put(5, "海信");
		brandNames.put(6, "海尔");
		brandNames.put(7, "长虹");
		brandNames.put(8, "联想");
		brandNames.put(9, "同洲");
		brandNames.put(10, "Dalas");
		brandNames.put(11, "科森");
		brandNames.put(12, "宿兴");
		brandNames.put(13, "飞利浦");
		brandNames.put(14, "欧普");
		
		/** 品类1 */
		type1SubNames.put(0, "null");
		type1SubNames.put(1, "盒子");
		type1SubNames.put(2, "电视");
		type1SubNames.put(3, "路由");
		type1SubNames.put(4, "蜂鸣");
		type1SubNames.put(5, "温度");
		type1SubNames.put(6, "温湿度");
		type1SubNames.put(7, "灯座");
		type1SubNames.put(8, "开关");
		type1SubNames.put(9, "中转");
		type1SubNames.put(10, "人体感应");
		type1SubNames.put(11, "红外遥控");
		type1SubNames.put(12, "LED单灯");
		type1SubNames.put(13, "电量计量");
		type1SubNames.put(14, "LED多功能灯");
		type1SubNames.put(15, "超级按键");
		type1SubNames.put(16, "LED彩灯");
		// Once stored under category 1, these 17 entries (IDs 0 to 16) can be reached by
		// getSubTypeName(1, x).
		subTypeNames.put(1, type1SubNames);
		
		/** 品类2 */
		type2SubNames.put(0, "null");
		type2SubNames.put(1, "电视");
		// Categories 2 and 4 to 14 each register a small table that starts with the same "null"
		// text at ID 0.
		subTypeNames.put(2, type2SubNames);
		
		/** 品类3 */
		type3SubNames.put(0, "null");
		type3SubNames.put(1, "电视");
		type3SubNames.put(2, "盒子");
		type3SubNames.put(3, "音响");
		type3SubNames.put(4, "温度计");
		type3SubNames.put(5, "TCL防丢器");
		subTypeNames.put(3, type3SubNames);
		
		/** 品类4 */
		type4SubNames.put(0, "null");
		type4SubNames.put(1, "电视");
		subTypeNames.put(4, type4SubNames);
		
		/** 品类5 */
		type5SubNames.put(0, "null");
		type5SubNames.put(1, "电视");
		subTypeNames.put(5, type5SubNames);
		
		/** 品类6 */
		type6SubNames.put(0, "null");
		type6SubNames.put(1, "电视");
		subTypeNames.put(6, type6SubNames);
		
		/** 品类7 */
		type7SubNames.put(0, "null");
		type7SubNames.put(1, "电视");
		subTypeNames.put(7, type7SubNames);
		
		/** 品类8 */
		type8SubNames.put(0, "null");
		type8SubNames.put(1, "电视");
		subTypeNames.put(8, type8SubNames);
		
		/** 品类9 */
		type9SubNames.put(0, "null");
		type9SubNames.put(1, "机顶盒");
		subTypeNames.put(9, type9SubNames);
		
		/** 品类10 */
		type10SubNames.put(0, "null");
		type10SubNames.put(1, "温度采集");
		subTypeNames.put(10, type10SubNames);
		
		/** 品类11 */
		type11SubNames.put(0, "null");
		type11SubNames.put(1, "蜂鸣");
		subTypeNames.put(11, type11SubNames);
		
		/** 品类12 */
		type12SubNames.put(0, "null");
		type12SubNames.put(1, "蜂鸣");
		subTypeNames.put(12, type12SubNames);
		
		/** 品类13 */
		type13SubNames.put(0, "null");
		type13SubNames.put(1, "节能灯");
		type13SubNames.put(2, "节能开关");	
		subTypeNames.put(13, type13SubNames);
		
		/** 品类14 */
		type14SubNames.put(0, "null");
		type14SubNames.put(1, "节能灯");
		type14SubNames.put(2, "节能开关");	
		subTypeNames.put(14, type14SubNames);
		
		
		/** 版本控制码 */
		versionCodes = new LinkedHashMap<String, Integer>();
		
		// This single entry is the whole content of versionCodes.
		versionCodes.put("2_5", 1);
	}
	
	
	/** 获取品牌名称 */
	public static String getBrandName(int brandId) {
		// The size test stands in for a key test. For example, brandId 14 passes since 14 < 15 and
		// returns the last brand, while 15 or -1 return null without touching the map.
		return (brandId < 0 || brandId >= brandNames.size()) 
				? null
				: brandNames.get(brandId);
	}
	
	
	/** 获取子品类品型的名称 */
	public static String getSubTypeName(int type, int subType) {
		// Only categories 1 to 14 are registered, so type 0 or 15 fails containsKey and yields
		// null.
		if (type < 0 || !subTypeNames.containsKey(type)) return null;
		// The declared type is HashMap, the supertype of LinkedHashMap, so the nested map is used
		// as is.
		HashMap<Integer, String> map = subTypeNames.get(type);
		// This is reached only if a caller stored a null value under a registered category.
		if (map == null) return null;
		
		// For example, category 3 has 6 entries, so subType 5 returns its last name and 6 returns
		// null; category 2 has 2 entries, so only 0 and 1 resolve.
		return (subType < 0 || subType >= map.size()) 
				? null
				: map.get(subType);
	}
}
