/*
 * Checks bootstrap logging on a plain Robolectric Application. One test logs an info line and
 * polls the log directory for it; the other throws from a thread under the root thread group and
 * polls the crash directory for the report. Both find these directories through the Context held
 * by the log writer, read by reflection.
 */
package org.app.base.log;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Bootstrap logging: log lines reach the log file, an uncaught crash leaves a crash report. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogManagerTest {

    @Before
    public void systemHandler() {
        // 设备上总有系统的默认处理器（结束进程），LogManager 记录崩溃后交给它
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                }
            });
        }
    }

    @Test
    public void logLinesAreWrittenToTheLogFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LogManager.init(context);

        LogManager.info("LogManagerTest", "写入日志文件 line-42");

        File dir = LogFiles.getLogFile(writerContext(context)).getParentFile();
        // The expected text is tag, level and message as they appear in the file; polling for up
        // to 5000 ms allows the line to be written after info returns.
        assertTrue("no log line in " + dir, waitForText(dir, "LogManagerTest INFO] 写入日志文件 line-42", 5000));
    }

    @Test
    public void uncaughtExceptionLeavesCrashReport() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LogManager.init(context);
        try {
            // 在顶层线程组下运行，使未捕获异常交给默认处理器（同应用进程中的线程）
            ThreadGroup root = Thread.currentThread().getThreadGroup();
            while (root.getParent() != null) {
                root = root.getParent();
            }
            Thread t = new Thread(root, new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("boom-crash-7");
                }
            });
            t.start();
            t.join(10000);
        } finally {
            // Runs in finally, so the default handler is put back even if starting or joining the
            // thread throws.
            LogManager.restoreDefaultHandler();
        }

        File dir = LogFiles.getCrashDir(writerContext(context));
        assertTrue("no crash report in " + dir, waitForText(dir, "boom-crash-7", 1000));
        // A timeout of 0 still scans once because of the do-while; the report already exists after
        // the first check.
        assertTrue(waitForText(dir, "#=====App Crash=====", 0));
    }

    /** 日志写入器是进程单例，保留首次 init 的 Context（Robolectric 每个测试一个新的 Application） */
    private static Context writerContext(Context context) throws Exception {
        java.lang.reflect.Field f = FileLogWriter.class.getDeclaredField("context");
        f.setAccessible(true);
        return (Context) f.get(FileLogger.getInstance(context));
    }

    /**
     * Scans every file in dir for text, decoding each as UTF-8, every 100 ms until timeoutMs has
     * passed. A directory that does not exist yet makes listFiles return null, and the scan is
     * retried instead of failing.
     */
    private static boolean waitForText(File dir, String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(text)) {
                        return true;
                    }
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
