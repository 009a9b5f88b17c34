/*
 * Chooses and prunes the directories and files the logging classes write to. getDirectory roots
 * log, err and crash folders under a custom directory, the app's external files dir or internal
 * storage, creating them on demand. getLogFile and getErrorFile cache their directory path, delete
 * old files at most every six hours, and pick a size-limited file with a serial suffix.
 * getCrashFile prunes on every call and returns one file per date string. buildSystemInfo
 * assembles the header text placed at the top of new error files and crash reports.
 */
package org.app.base.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.app.base.AppInfo;
import org.app.base.device.DeviceUtils;
import org.app.date.DateUtils;

import java.io.File;
import java.util.Calendar;

final class LogFiles {

    /**
     * When non-empty, takes priority over external and internal storage in getDirectory.
     */
    private static volatile String customDir;

    /**
     * Package-derived folder name, filled on first use and kept for the life of the process.
     */
    private static String hostDir;
    private static String logDirPath;
    private static String errorDirPath;

    /**
     * Both cleanup stamps start at zero, so the first getLogFile and the first getErrorFile call
     * always prune.
     */
    private static long lastLogCleanMillis;
    private static long lastErrCleanMillis;

    static File getLogDir(Context context) {
        return getDirectory(context, "log");
    }

    static File getErrorDir(Context context) {
        return getDirectory(context, "err");
    }

    static File getCrashDir(Context context) {
        return getDirectory(context, "crash");
    }

    /**
     * Resolves, e.g., customDir/a_b_c/log when customDir is set, or <external files>/a_b_c/log
     * when external storage is usable and returns a directory. Otherwise it uses <files dir>/log,
     * which has no app folder.
     */
    private static File getDirectory(Context context, String subDir) {
        File dir;
        if (!TextUtils.isEmpty(customDir)) {
            dir = new File(new File(customDir), getAppDirName(context));
        } else {
            File file = DeviceUtils.isExternalStorageAvailable()
                    ? context.getExternalFilesDir(null) : null;
            if (file != null) {
                dir = new File(file, getAppDirName(context));
            } else {
                dir = context.getFilesDir();
            }
        }

        dir = new File(dir, subDir);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    private static String getAppDirName(Context context) {
        if (TextUtils.isEmpty(hostDir)) {
            try {
                // Dots in the package name become underscores, e.g. a.b.c gives a_b_c.
                String PackageName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).packageName;
                if (!TextUtils.isEmpty(PackageName)) {
                    hostDir = PackageName.replaceAll("\\.", "_");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // In finally so both an exception and an empty package name fall back to
                // default_app.
                if (TextUtils.isEmpty(hostDir)) {
                    hostDir = "default_app";
                }
            }
        }

        return hostDir;
    }

    /**
     * Deletes every file whose whole name sorts at or before the date string for three days ago,
     * by plain string comparison. This matches the date-first names that buildFileName produces.
     */
    private static void deleteOldFiles(String dirPath) {
        Calendar calendar = Calendar.getInstance();
        // 删除前三天日志
        calendar.add(Calendar.DATE, -3);
        String date = DateUtils.formatDate(calendar.getTime(), 4);

        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().compareTo(date) <= 0) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns the first serial file for today's date string that is missing or under 1 MiB, e.g.
     * with _00 and _01 both at 1 MiB and _02 absent it returns _02. On reaching serial 99 it
     * deletes serials 00 to 98 and, if every delete succeeds, starts again from 00; otherwise the
     * search goes on upward from 99.
     */
    private static File pickLogFile(Context context, String fileDir) {
        final int maxCount = 99;
        final int maxSize = 1024 * 1024;

        String date = DateUtils.formatCurrent(4);

        int i = 0;
        while (true) {
            if (i == maxCount) {
                boolean ok = true;
                for (int j = 0; j < maxCount; j++) {
                    // Stops at the first failed delete, leaving ok false.
                    ok = buildFileName(fileDir, date, j).delete();
                    if (!ok) {
                        break;
                    }
                }

                if (ok) {
                    i = 0;
                }
            }

            File file = buildFileName(fileDir, date, i);
            if (!file.exists() || file.length() < maxSize) {
                return file;
            }
            i++;
        }
    }

    /**
     * Joins the strings directly, so fileDir must end with a separator. Serials below 10 get a
     * leading zero, e.g. 7 becomes _07.txt and 12 becomes _12.txt.
     */
    private static File buildFileName(String fileDir, String date, int serial) {
        StringBuilder sb = new StringBuilder();
        sb.append(fileDir).append(date).append('_');
        if (serial < 10) {
            sb.append('0');
        }
        sb.append(serial).append(".txt");
        return new File(sb.toString());
    }

    /**
     * Synchronized on the class, the same lock as getErrorFile, so path caching, pruning and file
     * choice happen for one caller at a time.
     */
    static synchronized File getLogFile(Context context) {
        if (TextUtils.isEmpty(logDirPath)) {
            // The trailing slash is required because buildFileName appends the date straight after
            // this path.
            logDirPath = getLogDir(context).getAbsolutePath() + "/";
        }

        // 大于6小时才执行清理
        if (System.currentTimeMillis() - lastLogCleanMillis > 1000 * 60 * 60 * 6) {
            // The window is 1000*60*60*6 = 21,600,000 ms, and the stamp is updated before pruning
            // starts.
            lastLogCleanMillis = System.currentTimeMillis();
            deleteOldFiles(logDirPath);
        }

        return pickLogFile(context, logDirPath);
    }

    /**
     * Same steps as getLogFile, on the err directory with its own cleanup stamp.
     */
    static synchronized File getErrorFile(Context context) {
        if (TextUtils.isEmpty(errorDirPath)) {
            errorDirPath = getErrorDir(context).getAbsolutePath() + "/";
        }

        // 大于6小时才执行清理
        if (System.currentTimeMillis() - lastErrCleanMillis > 1000 * 60 * 60 * 6) {
            lastErrCleanMillis = System.currentTimeMillis();
            deleteOldFiles(errorDirPath);
        }

        return pickLogFile(context, errorDirPath);
    }

    /**
     * Each call queries package and device data again; the leading newline separates the block
     * from any text before it.
     */
    static String buildSystemInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("#-------system info-------").append("\n");
        sb.append("package-name:").append(context.getPackageName()).append("\n");
        sb.append("app-name:").append(AppInfo.getAppName(context)).append("\n");
        sb.append("version-name:").append(AppInfo.getVersionName(context)).append("\n");
        sb.append("version-code:").append(AppInfo.getVersionCode(context)).append("\n");
        sb.append("model:").append(DeviceUtils.getModel()).append("\n");
        sb.append("system-version:").append(DeviceUtils.getSystemVersion()).append("\n");
        sb.append("density:").append(DeviceUtils.getDensity(context)).append("\n");
        sb.append("screen-height:").append(DeviceUtils.getScreenHeight(context)).append("\n");
        sb.append("screen-width:").append(DeviceUtils.getScreenWidth(context)).append("\n");
        // If any of the three identity calls throws, the catch appends unknown lines for all three
        // keys after whatever was already added.
        try {
            sb.append("imei:").append(DeviceUtils.getImei(context)).append("\n");
            sb.append("imsi:").append(DeviceUtils.getImsi(context)).append("\n");
            sb.append("msisdn:").append(DeviceUtils.getMsisdn(context)).append("\n");
        } catch (Exception e) {
            sb.append("imei:").append("unknown").append("\n");
            sb.append("imsi:").append("unknown").append("\n");
            sb.append("msisdn:").append("unknown").append("\n");
        }
        sb.append("mac-addr:").append(DeviceUtils.getMacAddress(context)).append("\n");
        sb.append("isWifiOpen:").append(DeviceUtils.isWifiOpen(context)).append("\n");
        return sb.toString();
    }

    /**
     * Unlike getLogFile, this prunes on every call and is not synchronized. Calls that produce the
     * same date string share one file, and a name equal to the cutoff string is also deleted.
     */
    static File getCrashFile(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -3);
        String date = DateUtils.formatDate(calendar.getTime(), 9);

        // 删除前3天Crash日志
        File dir = getCrashDir(context);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().compareTo(date) <= 0) {
                    file.delete();
                }
            }
        }

        date = DateUtils.formatCurrent(9);
        return new File(dir, date + ".txt");
    }

}
