/*
 * Maps the device's active network to a small integer code and tests whether a Wi-Fi scan result
 * advertises WPA; both are stateless static helpers.
 */
package org.app.core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

public class NetworkUtils {

	/**
	 * Returns 0 when there is no active network or it is unavailable; otherwise Wi-Fi gives 1,
	 * Ethernet gives 2, and mobile or any other type gives 3.
	 */
	public static int getNetworkType(Context context) {

		int type = 0;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isAvailable()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				type = 1;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				type = 3;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
				type = 2;
			} else {
				type = 3;
			}
		}

		return type;
	}

	public static boolean isWpaEncrypted(ScanResult result) {
		// Any capability string that contains "WPA" counts as encrypted, so "[WPA2-PSK-CCMP]" does
		// too.
		String cap = result.capabilities.trim();
		if (!TextUtils.isEmpty(cap) && cap.contains("WPA")) {
			return true;
		}
		return false;
	}

}
