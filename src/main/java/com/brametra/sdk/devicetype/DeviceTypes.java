/*
 * Static helpers classify numeric device type codes into sets: known, central, multi-key,
 * controllable and excluded. They also map codes to display names and serialize one device type's
 * settings to JSON. The central check delegates to CentralDeviceTypes, and isExcludedType combines
 * the central and multi-key checks. Two helpers return the fixed text "general" whatever their
 * inputs.
 */
package com.brametra.sdk.devicetype;

import com.brametra.sdk.device2.DumbDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备类型定义
 * 本类中放置通用及少数独立的品类设备的常用方法
 *
 */
public class DeviceTypes {
	
	/* 判断某品类设备是否为基本支持品类列表中的品类 */
	public static boolean isKnownDeviceType(int deviceType) {
		// Stays false unless deviceType matches one of the fall-through cases below.
		boolean bKnown = false;
		switch (deviceType) {
		case 11: //红外遥控
		case 29: //手势面板
		case 46: //智能门锁
		case 31: //感应开关 低功耗
		// Type 0 counts as known here, but type 1 does not, although getDeviceTypeName names both.
		case 0: //无独立品类ID设备，通用ID type=0
		case 13: //红外控制器 type=13
		case 14: //环境设备 温湿度 type=14
		case 15: //人体感应 type=15
		case 16: //光感 type=16
		case 41: //智能遥控器
		case 6:  //超键9键
		case 2:  //超键1键
		case 3:  //超键2键
		case 4:  //超键3键
		case 5:	 //超键5键
		case 33:  // 近距离感应品类
		case 40: //超级遥控器
		case 34: //自动感应
		case 37: // 门磁
			bKnown = true;
			break;
		default:
			break;
		}	
		return bKnown;
	}
	

	/** 返回设备类型对应的名称 */
	public static String getDeviceTypeName(int deviceType) {
		// Any code with no case, such as 7, 8 or 12, returns this unknown-device fallback.
		String name = "未知设备";
		switch (deviceType) {
		case 0: 		// 0为通用用户自定义设备类型
			name = "通用设备(低功耗)";
			break;
		case 1: 		// 1为通用用户自定义设备类型
			name = "通用设备(非低功耗)";
			break;
		case 2:
			name = "超键（1个按键）";
			break;
		case 3:
			name = "超键（2个按键）";
			break;
		case 4:
			name = "超键（3个按键）";
			break;
		case 5:
			name = "超键（5个按键）";
			break;
		case 6:
			name = "超键(9个按键)";
			break;
		case 9:
			name = "智能窗帘";
			break;
		case 10:
			name = "插座";
			break;
		case 11:
			name = "红外遥控 ";
			break;

		case 13:
			name = "红外控制器";
			break;
		case 14:
			name = "温湿度计";
			break;
		case 15:
			name = "人体感应";
			break;
		case 16:
			name = "光感";
			break;
		case 17:
			name = "计步器"; 
			break;

		case 18:
			name = "血压计";
			break;
		case 19:
			name = "健康秤";
			break;
		case 20:
			name = "耳温计";
			break;

		case 21:
			name = "灯";
			break;

		case 23:
			name = "电量计量插座";
			break;
		case 24:
			name = "LED白灯";
			break;
		case 26:
			name = "LED彩灯";
			break;
		case 27:
			// For 27 and 28 this table gives different names from
			// CentralDeviceTypes.getCentralDeviceName, so the name depends on which method is
			// called.
			name = "WiFi音箱";
			break;
		case 28:
			name = "WiFi摄像头";
			break;

		case 29:
			name = "手势面板";
			break;
		case 30:
		// Codes 30 and 54 fall through to the same name.
		case 54:
			name = "感应开关";
			break;
		case 31:
			name = "感应开关（低功耗）";
			break;
		case 32:
			name = "LED吸顶灯";
			break;

		case 33:
			name = "近距离感应";
			break;
		case 34:
			name = "自动感应";
			break;

		case 35:
			name = "燃气报警器";
			break;
		case 36:
			name = "烟雾报警器";
			break;
		case 37:
			name = "门磁感应仪";
			break;
		case 38:
			name = "调光灯";
			break;
		case 39:
			name = "调温灯";
			break;

		case 40:
			name = "超级遥控器";
			break;
		case 41:
			name = "智能遥控器";
			break;
		case 42:
			name = "中转";
			break;
		case 43:
			name = "触摸开关";
			break;
		case 44:
			name = "插座面板";
			break;
		case 45:
			name = "场景面板";
			break;
		case 46:
			name = "智能门锁";
			break;
		case 47:
			name = "推窗器";
			break;
		case 48:
			name = "血糖仪";
			break;

		case 50:
			name = "智能面板";
			break;
		case 51:
			name = "空气净化器";
			break;
		case 55:
			name = "烟灶";
			break;
		case 56:
			name = "电磁炉";
			break;
		case 57:
			name = "净水器";
			break;

		case 100:
			name = "智能电视";
			break;

		default: 
			break;
		}
		return name;
	}
	
	/** 返回设备分类的名称 */
	public static String getCategoryName(int deviceType, int category) {
		// Both arguments are ignored and the result is always "general".
		return "general";
	}
	
	/** 转换成空气净化控制json字串 */
	public static String toAirCleanerJson(DumbDevice device) {
		JSONObject object = new JSONObject();
		try {
			// For any type other than 51, no fields are written, and the method returns the text
			// of an empty object, "{}".
			if (device.dev_type == 51) {
				object.put("mode", device.air_cleaner_mode);
				object.put("lock", device.air_cleaner_lock);
				object.put("uv", device.air_cleaner_uv);
				object.put("anion", device.air_cleaner_anion);
				object.put("ozone", device.air_cleaner_ozone);
				object.put("speed", device.air_cleaner_speed);
				object.put("shut_time", device.air_cleaner_shut_time);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
	
	/**
	 * 判断设备品类是否为中控品类例如 智能音箱[27]，摄像头[28]等 具体以CentralDeviceTypes确定
	 */
	public static boolean isCentralDeviceType(int dev_type) {
		// Central membership is decided only by CentralDeviceTypes.
		return CentralDeviceTypes.isCentralDeviceType(dev_type);
	}

	//判断设备品类是否为多键类
	public static boolean isMultiKeyType(int dev_type) {
		boolean is_multi_key = false;
		// These five codes, 2 to 6, are the super-key types with 1 to 9 keys.
		if (dev_type == 2 || dev_type == 3 || dev_type == 4 || dev_type == 5 || dev_type == 6) {
			is_multi_key = true;
		}
		return is_multi_key;
	}
	

	//判断设备品类是否为可控类
	public static boolean isControllableType(int dev_type) {
		boolean isControllable = false;

		// Codes 2 to 6 appear in both this list and isMultiKeyType. A super-key device is
		// therefore both controllable and excluded from scene actions.
		if (dev_type == 10 //插座 type=10
				|| dev_type == 21 //灯头灯座 type=21
				|| dev_type == 2 || dev_type == 3 || dev_type == 4 || dev_type == 5 || dev_type == 6 //超键1键-9键
				|| dev_type == 30 //感应开关(非低功耗) 支持开关控制 type=30
				|| dev_type == 31 //感应开关(低功耗) 支持开关控制 type=31
				|| dev_type == 9 //智能窗帘
				|| dev_type == 29 //手势面板
				|| dev_type == 13 //红外控制器 type=13
				|| dev_type == 11 //红外遥控器
				|| dev_type == 33 //近距离感应仪品类
				|| dev_type == 34 //自动感应品类
				|| dev_type == 15 //人体感应品类
				|| dev_type == 37 //门磁
				|| dev_type == 42 //中转品类
				) {
			isControllable = true;
		} else {
			isControllable = false;
		}

		return isControllable;
	}

	/** 场景动作的命令类型：这些品类都走通用命令 */
	public static String getCmdType(int dev_type, int product_code) {
		// Both arguments are ignored and the result is always "general".
		return "general";
	}

	/** 不能作为场景动作的品类：中控品类与超键（触发器） */
	public static boolean isExcludedType(int dev_type) {
		// For example, 27 is central and 4 is multi-key, so both are excluded, while 10 is neither
		// and returns false.
		return isCentralDeviceType(dev_type) || isMultiKeyType(dev_type);
	}
}
