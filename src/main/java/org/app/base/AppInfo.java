/*
 * Reads the running package's version name, version code and label through PackageManager, giving
 * an empty string or 0 when the package lookup fails. It also derives a lowercase device key from
 * the MAC address, the IMEI or, failing both, a caller code plus the current time.
 */
package org.app.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import org.app.base.device.DeviceUtils;

public class AppInfo {
	
	/**
	 * Returns an empty string when the lookup throws NameNotFoundException; otherwise whatever
	 * versionName the PackageInfo holds.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			versionName = pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * get version code
	 */
	public static int getVersionCode(Context context) {
		// 0 stays the result when the package lookup fails.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * get application name at manifest
	 */
	public static String getAppName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			int labelRes = packageInfo.applicationInfo.labelRes;
			// A zero labelRes means the label is not a string resource, so PackageManager resolves
			// it instead of getResources().
			if (labelRes == 0) {
				return packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
			}
			return context.getResources().getString(labelRes);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Tries each source in turn and keeps the first non-empty one. The time-based fallback gives a
	 * different key on each call, e.g. userCode "AB12" at time 1000 gives "ab121000". With no MAC,
	 * no IMEI and an empty userCode, the value from getImei is returned as it is.
	 */
	public static String getDeviceKey(Context context, String userCode) {
		String key = DeviceUtils.getMacAddress(context);
		if (TextUtils.isEmpty(key)) {
			key = DeviceUtils.getImei(context);
		}
		if (TextUtils.isEmpty(key) && !TextUtils.isEmpty(userCode)) {
			key = userCode + System.currentTimeMillis();
		}
		if (!TextUtils.isEmpty(key)) {
			key = key.toLowerCase();
		}
		return key;
	}
}
