/*
 * Holds log-reporting intervals and flags as static fields. `configure` reads saved settings to
 * switch the logcat, file and network targets on or off and to set `forcePhp`.
 */
package com.brametra.logging;

import org.app.base.log.LogManager;
import org.app.base.log.LogTarget;

import com.brametra.mobile.AppSettings;

public class LogSettings
{
	/**
	 * 90 * 1000 is 90 seconds in ms; the retry interval is 1,800,000 ms and the cleanup interval
	 * 43,200,000 ms, both within int range.
	 */
	public static int sendIntervalMs = 90 * 1000;   //上报移动数据周期

    public static boolean forcePhp = true;          //强制服务器配置日志参数

    public static boolean cacheEnabled = true;      //上报日志缓存

    public static int retryIntervalMs = 30 * 60 * 1000; //上报失败重传周期

    public static int cleanupIntervalMs = 12 * 60 * 60 * 1000;  //清理上报日志周期


	public static void configure()
	{
        LogManager.setEnabled(LogTarget.LOGCAT, AppSettings.getBoolean("log_cat", true));

        LogManager.setEnabled(LogTarget.FILE, AppSettings.getBoolean("log_file", true));

        LogManager.setEnabled(LogTarget.NETWORK, AppSettings.getBoolean("log_report", false));

        // Replaces the field's default with the stored setting, falling back to true.
        forcePhp = AppSettings.getBoolean("force_php", true);
    }
}
