/*
 * Reads phone identifiers, Wi-Fi state and screen metrics through Android system services. The
 * MAC, IMEI, IMSI and phone-number getters catch any exception, such as a missing permission, and
 * return an empty string instead of null. isWifiOpen returns false on failure. The screen, model
 * and version methods read values directly with no guard.
 */
package org.app.base.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

/**
 * 手机设备信息；读不到（无权限或无此硬件）时返回空字符串
 */
public class DeviceUtils {

    public static String getMacAddress(Context context) {
        try {
            // A missing WifiManager or connection info falls through to the empty-string return.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            // Unlike the telephony getters, this one prints the stack trace before returning an
            // empty string.
            e.printStackTrace();
        }
        return "";
    }

    public static String getImei(Context context) {
        try {
            // If the telephony service is null or the permission is missing, the resulting
            // exception lands in the catch and yields "".
            String imei = getTelephony(context).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            String imsi = getTelephony(context).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMsisdn(Context context) {
        try {
            String number = getTelephony(context).getLine1Number();
            return number == null ? "" : number;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses the given context directly, whereas the Wi-Fi methods go through the application
     * context.
     */
    private static TelephonyManager getTelephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static float getDensity(Context context) {
        // density is the dp-to-pixel scale; 2.0 means one dp is two pixels.
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isWifiOpen(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi != null && wifi.isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isExternalStorageAvailable() {
        // Only the fully mounted state counts, so a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
