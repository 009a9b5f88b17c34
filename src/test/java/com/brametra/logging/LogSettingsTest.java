package com.brametra.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brametra.mobile.AppSettings;

import org.app.base.log.LogManager;
import org.app.base.log.LogTarget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the log switches saved in AppSettings (log_cat/log_file/log_report/force_php) take effect at start. */
@RunWith(RobolectricTestRunner.class)
public class LogSettingsTest {

    @Test
    public void savedSwitchesAreAppliedAndMissingOnesTakeTheirDefaults() {
        // AppRuntime.onCreate 已按缺省配置: logcat 与文件开, 上报关, 强制服务器控制开
        assertTrue(LogManager.isEnabled(LogTarget.LOGCAT));
        assertTrue(LogManager.isEnabled(LogTarget.FILE));
        assertFalse(LogManager.isEnabled(LogTarget.NETWORK));
        assertTrue(LogSettings.forcePhp);

        AppSettings.setBoolean("log_cat", false);
        AppSettings.setBoolean("log_file", false);
        AppSettings.setBoolean("log_report", true);
        AppSettings.setBoolean("force_php", false);
        LogSettings.configure();
        assertFalse(LogManager.isEnabled(LogTarget.LOGCAT));
        assertFalse(LogManager.isEnabled(LogTarget.FILE));
        assertTrue(LogManager.isEnabled(LogTarget.NETWORK));
        assertFalse(LogSettings.forcePhp);
    }
}
