/*
 * The test first asserts the defaults set at app start. It then writes the four keys, calls
 * LogSettings.configure again, and checks that LogManager's targets and LogSettings.forcePhp
 * changed. Finally it signs in a Device, logs a marked line, and polls the server store for a file
 * under /app_log/ that contains it.
 */
package com.brametra.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brametra.mobile.AppSettings;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.app.base.log.LogManager;
import org.app.base.log.LogTarget;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The log switches saved in AppSettings (log_cat/log_file/log_report/force_php) take effect at start; reported logs reach the server. */
@RunWith(RobolectricTestRunner.class)
public class LogSettingsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once before the tests; the upload check reads StandIns.server.store afterwards.
        StandIns.start();
    }

    @Test
    public void savedSwitchesAreAppliedAndMissingOnesTakeTheirDefaults() throws Exception {
        // AppRuntime.onCreate 已按缺省配置: logcat 与文件开, 上报关, 强制服务器控制开
        assertTrue(LogManager.isEnabled(LogTarget.LOGCAT));
        assertTrue(LogManager.isEnabled(LogTarget.FILE));
        assertFalse(LogManager.isEnabled(LogTarget.NETWORK));
        assertTrue(LogSettings.forcePhp);

        AppSettings.setBoolean("log_cat", false);
        AppSettings.setBoolean("log_file", false);
        AppSettings.setBoolean("log_report", true);
        AppSettings.setBoolean("force_php", false);
        // configure rereads the stored switches, so the new values apply without a restart.
        LogSettings.configure();
        assertFalse(LogManager.isEnabled(LogTarget.LOGCAT));
        assertFalse(LogManager.isEnabled(LogTarget.FILE));
        assertTrue(LogManager.isEnabled(LogTarget.NETWORK));
        assertFalse(LogSettings.forcePhp);

        // 上报打开：登录后日志行上传到服务器的 app_log
        new Device().signIn();
        LogManager.info("LogSettingsTest", "云端日志 line-77");
        boolean uploaded = false;
        // Polls in 100 ms steps for at most 5 seconds (50 checks). The flag is OR-ed, so one
        // matching file anywhere is enough.
        for (int t = 0; t < 5000 && !uploaded; t += 100) {
            Thread.sleep(100);
            // Iterates while holding the store's monitor, so the scan does not overlap writers
            // that lock the same object.
            synchronized (StandIns.server.store) {
                for (java.util.Map.Entry<String, byte[]> f : StandIns.server.store.files.entrySet()) {
                    // Decodes each file as UTF-8 so the Chinese marker text can match.
                    uploaded |= f.getKey().contains("/app_log/") && new String(f.getValue(), "UTF-8").contains("云端日志 line-77");
                }
            }
        }
        assertTrue(uploaded);
    }
}
