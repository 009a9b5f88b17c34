/*
 * A fixed set of central device type codes can be tested for membership and mapped to display
 * names.
 */
package com.brametra.sdk.devicetype;

public class CentralDeviceTypes {
	public static boolean isCentralDeviceType(int dev_type)
	{
		boolean isCentral = false;
		/* 将中控机品类全部加上 */
		if (dev_type == 27 //智能音箱
				|| dev_type == 28 //摄像头
				|| dev_type == 100 //智能电视
				|| dev_type == 101 //OTT播放盒
				|| dev_type == 102 //STB机顶盒
				|| dev_type == 103 //中控音箱
				|| dev_type == 104 //中控路由器
				|| dev_type == 105 //中控摄像头
				|| dev_type == 106 //中控机器人
				|| dev_type == 107  //声控音箱
				)
		{
			isCentral = true;
		}
		return isCentral;
	}

	/** 返回中控品类对应的名称 */
	public static String getCentralDeviceName(int deviceType) {
		// Any code without a case below keeps this unknown-device fallback.
		String name = "未知设备";
		switch (deviceType) {
			case 27:
				name = "智能音箱";
				break;
			case 28:
				name = "摄像头";
				break;
			case 100:
				name = "智能电视";
				break;

			case 101:
				name = "OTT播放盒";
				break;
			case 102:
				name = "STB机顶盒";
				break;
			case 103:
				name = "中控音箱";
				break;
			case 104:
				name = "中控路由器";
				break;
			case 105:
				name = "中控摄像头";
				break;
			case 106:
				name = "中控机器人";
				break;
			case 107:
				name = "声控音箱";
				break;
		}
		return name;
	}
}
