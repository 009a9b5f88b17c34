/*
 * Keeps bitmaps as JPEG files in a thumbnails folder on external storage, named after the last
 * path segment of the source address. readBitmap decodes a hit and refreshes its modified time,
 * and deletes a file that fails to decode. saveBitmap writes only when at least 10 MB is free,
 * then adds the file's size to a running byte count. Once that count passes 5 MB, removeOldFiles
 * measures the folder and, if it is still over 5 MB or space is short, deletes the oldest 40% plus
 * one. The constructor runs the same trim, so the count starts from what is on disk.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import com.brametra.sdk.api.AppConfig;

import org.app.base.log.LogManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 文件缓存 <br>
 */
public class LocalImageFileCache {
    private final String logTag = "ImageCache.LocalImageFileCache";

    /**
     * This path is relative to the storage root. When storage is not mounted the root is empty, so
     * the folder resolves to "/Android/data/...".
     */
    private final String cacheDirPath = "Android/data/" + AppConfig.package_name + "/files/cache/thumbnails";
    private final String cacheFileSuffix = ".cache";
    private final int megabyte = 1024 * 1024;
    /**
     * removeOldFiles returns true only when more than this many whole MB remain free after
     * trimming.
     */
    private final int minFreeMb = 5;

    /**
     * saveBitmap skips writing below this much free space. removeOldFiles also trims whenever free
     * space drops under it.
     */
    private final int writeMinFreeMb = 10;

    /** 单位:字节 */
    private int cacheSize = 0;

    /** 质量 */
    private final int jpegQuality = 80;

    public LocalImageFileCache() {
        clearCache();
    }

    /**
     * 获取Bitmap
     * @return Bitmap
     */
    public Bitmap readBitmap(String params) {
        String fileName = getCacheDir() + "/" + toCacheFileName(params);
        File file = new File(fileName);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(fileName);
            // A file that exists but cannot be decoded is deleted and its length is taken off the
            // running size. The caller then falls back to loading the source file.
            if (bitmap == null) {
                long length = file.length();
                file.delete();
                cacheSize -= length;
            }
            else {
                // Refreshing the modified time marks the file as recently used, which keeps it out
                // of the oldest group that removeOldFiles deletes.
                touchFile(fileName);
                return bitmap;
            }
        }
        return null;
    }

    /**
     * 保存bitmap到本地
     */
    public void saveBitmap(Bitmap bitmap, String params) {
        if (bitmap == null) return;

        // getAvailableMb truncates to whole MB, so 10.9 MB free counts as 10 and the write still
        // goes ahead.
        if (writeMinFreeMb <= getAvailableMb()) {
            String fileName = toCacheFileName(params);
            String path = getCacheDir();
            File dir = new File(path);
            if (!dir.exists()) dir.mkdirs();
            File file = new File(path + "/" + fileName);

            try {
                file.createNewFile();
                OutputStream outStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outStream);
                outStream.flush();
                outStream.close();
                // The written size is counted before checking the limit; a trim then resets
                // cacheSize from disk.
                cacheSize += file.length();
                checkCacheSize();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                LogManager.debug(logTag, "FileNotFoundException");
            } catch (IOException e) {
                e.printStackTrace();
                LogManager.debug(logTag, "IOException");
            }
        }
    }

    /**
     * 控制存储卡缓存大小，超过5M时清理
     */
    public void checkCacheSize() {
        LogManager.debug(logTag, "getSDCacheSize() = " + cacheSize);
        // Only the running estimate is checked here. removeOldFiles measures the folder again
        // before deciding whether to delete anything.
        if (cacheSize > 5 * megabyte) {
            clearCache();
        }
    }

    /**
     * 清除缓存
     */
    public void clearCache() {
        removeOldFiles(getCacheDir());
    }

    /**
     * Returns true when the folder cannot be listed, or when storage is mounted and more than 5 MB
     * stay free afterwards. The callers shown ignore the result.
     */
    private boolean removeOldFiles(String cacheDir) {
        boolean done = false;
        LogManager.debug(logTag, "removeCache() 清理缓存");

        File[] files = new File(cacheDir).listFiles();
        // listFiles gives null when the folder is missing or unreadable. There is then nothing to
        // trim, and cacheSize keeps its value.
        if (files == null) {
            done = true;
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            int length = files.length;
            // With 10 listed files, 0.4*10+1 gives 5 to remove; with 1 file, min keeps it at 1.
            // The count covers every listed file, not only cache files.
            int removeLength = Math.min((int) (0.4 * length + 1), length);
            int size = 0;
            for (int i = 0; i < length; i++) {
                // Only names containing the cache suffix count toward the measured size.
                if (files[i].getName().contains(cacheFileSuffix)) {
                    size += files[i].length();
                }
            }
            if (size > 5 * megabyte || writeMinFreeMb > getAvailableMb()) {
                // 清除前40%的文件
                // Sort the file list.
                Arrays.sort(files, new ModifiedTimeComparator());
                // After sorting oldest first, this walks the first removeLength entries. A
                // non-cache file in that range uses up a slot without being deleted.
                for (int i = 0; i < removeLength; i++) {
                    if (files[i].getName().contains(cacheFileSuffix)) {
                        long fileLength = files[i].length();
                        files[i].delete();
                        size -= fileLength;
                    }
                }
            }
            if (size < 0) {
                size = 0;
            }
            // The stored size now matches the folder, which removes drift from saves and decode
            // failures.
            cacheSize = size;

            if (minFreeMb < getAvailableMb()) {
                done = true;
            }
        }
        return done;
    }

    /**
     * Subclass that is used to compare two files based on modification date.
     */
    private class ModifiedTimeComparator implements Comparator {
        @Override
        public int compare(Object object, Object object1) {
            return compareModified((File) object, (File) object1);
        }

        public int compareModified(File f1, File f2) {
            // Sorts ascending by modified time so the oldest file comes first. Comparing the longs
            // directly avoids the overflow a subtraction cast to int could cause.
            return f1.lastModified() > f2.lastModified() ? 1 : f1.lastModified() == f2.lastModified() ? 0 : -1;
        }
    }

    /**
     * 改变文件的最后修改时间
     */
    public void touchFile(String fileName) {
        File file = new File(fileName);
        file.setLastModified(System.currentTimeMillis());
    }

    /**
     * Find out how much free space is available.
     * @return free space in Mb
     */
    private int getAvailableMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free bytes are available blocks times block size, converted to MB. For example, 2,560
        // blocks of 4,096 bytes give exactly 10 MB.
        double sdFreeMb = ((double) stat.getAvailableBlocks() * (double) stat.getBlockSize()) / megabyte;
        return (int) sdFreeMb;
    }

    /**
     * 将图片地址转换成本地文件名称
     * @param params 图片地址
     * @return String 文件名
     */
    private String toCacheFileName(String params) {
        // Only the last path segment is kept, so "/a/x.jpg" and "/b/x.jpg" both map to
        // "x.jpg.cache" and share one entry.
        String[] array = params.split("/");
        String fileName = array[array.length - 1];
        return fileName + cacheFileSuffix;
    }

    private String getCacheDir() {
        return getStorageRoot() + "/" + cacheDirPath;
    }

    private String getStorageRoot() {
        File file = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = Environment.getExternalStorageDirectory();
        }
        // Returns an empty string when external storage is not mounted.
        return file != null ? file.toString() : "";
    }
}
