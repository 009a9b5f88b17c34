/*
 * Shows local images or video thumbnails in ImageViews. It checks a shared memory cache first,
 * then a file cache, and otherwise decodes the source file on one of two pool threads. Each
 * request records the view's latest address in a weak, synchronized map. A task compares against
 * that address before loading, after loading and again on the UI thread, so a view that was given
 * a new address meanwhile does not receive the old image. Loaded bitmaps go into the memory cache
 * and are posted to the view's Activity.
 */
package app.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.brametra.graphics.AppRuntime;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 加载本地图片工具 <br>
 * 提供加载本地图片或视频文件首帧缩略图
 */
public class LocalImageLoader {
    private final String logTag = "ImageCache.LocalImageLoader";

    /**
     * Weak keys let views be garbage-collected without being removed here. The synchronized
     * wrapper matters because display writes the map while pool threads read it.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /** 本地文件缓存 */
    private LocalImageFileCache fileCache;

    private final int maxDecodeSize = 4096;

    /** 从本地读取图片执行序列 */
    private ExecutorService executor;

    /**
     * Constructor
     */
    public LocalImageLoader() {
        fileCache = new LocalImageFileCache();
        // Two threads limit how many files decode at once; further requests wait in the queue.
        executor = Executors.newFixedThreadPool(2);
    }

    /**
     * 显示图片<br>
     * 先从内存缓存读取，否则提交后台加载本地图片
     * @param url 本地视频/图片文件路径
     * @param imageView ImageView
     * @param type 为1时加载视频缩略图，否则加载图片
     */
    public void display(String url, ImageView imageView, int type) {
        // The address is recorded before either branch, so any earlier task for this view will see
        // itself as stale.
        viewUrls.put(imageView, url);
        Bitmap bitmap = AppRuntime.MEMORY_CACHE.get(url);
        if (bitmap != null){
            imageView.setImageBitmap(bitmap);
            LogManager.debug(logTag, "内存加载");
        } else {
            submitLoad(url, imageView, type);
        }
    }

    /**
     * 提交加载图片任务
     */
    private void submitLoad(String url, ImageView imageView, int type) {
        ImageTask task = new ImageTask(url, imageView, type);
        LoadTask loadTask = new LoadTask(task);
        executor.submit(loadTask);
    }

    /**
     * 后台线程加载bitmap
     */
    class LoadTask implements Runnable {
        ImageTask task;

        LoadTask(ImageTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            ThreadUtil.setBackgroundThreadPriority();
            // Checked before loading so a view that has already moved on costs no disk work.
            if (isTagStale(task)) return;
            Bitmap bitmap = loadBitmap(task.url, task.mode);
            if (bitmap != null) {
                LogManager.debug(logTag, "读取完成");
                // The bitmap is cached even if the view has since moved on, so a later request for
                // the same address is served from memory.
                AppRuntime.MEMORY_CACHE.put(task.url, bitmap);
                LogManager.debug(logTag, "放入内存");
            } else {
                return;
            }

            if (isTagStale(task)) return;
            BitmapDisplayTask displayTask = new BitmapDisplayTask(bitmap, task);
            // The view's context must be an Activity so the result can be posted to the UI thread.
            Activity activity = (Activity) task.view.getContext();
            activity.runOnUiThread(displayTask);
        }
    }

    /**
     * Used to display bitmap in the UI thread
     */
    class BitmapDisplayTask implements Runnable {
        Bitmap bitmap;
        ImageTask task;

        public BitmapDisplayTask(Bitmap bitmap, ImageTask task) {
            this.bitmap = bitmap;
            this.task = task;
        }

        @Override
        public void run() {
            // Checked again on the UI thread because display may have rebound the view after this
            // task was posted.
            if (isTagStale(task)) {
                return;
            }
            if (bitmap != null) {
                task.view.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * ImageLoader从本地取图片
     * @param url 图片地址
     * @param mode 为1时取视频缩略图
     * @return Bitmap 图片
     */
    private Bitmap loadBitmap(String url, int mode) {
        Bitmap bitmap;

        // 先检查SD卡缓存
        bitmap = fileCache.readBitmap(url);
        if (null != bitmap) {
            LogManager.debug(logTag, "SD 加载");
        } else {
            try { // read from local
                LogManager.debug(logTag, "本地加载 url=" + url);
                
                File file = new File(url);
                if (file.exists()) {
                	if (mode == 1) {
                        // Takes the mini-kind video frame and crops it to 160x120.
                        bitmap = createThumbnail(url, 160, 120, MediaStore.Images.Thumbnails.MINI_KIND);
                	} else {
                        bitmap = decodeSampled(url);
                	}
                	
                    // Both video thumbnails and downsampled images go to the file cache when the
                    // memory cache reports SD caching is on. saveBitmap ignores a null bitmap.
                    if (AppRuntime.MEMORY_CACHE.isSDCache()) {
                        // 放入本地缓存
                        fileCache.saveBitmap(bitmap, url);
                        LogManager.debug(logTag, "放入SD");
                    }
                } else {
                    // A missing file yields null, and LoadTask then leaves the view as it is.
                    bitmap = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogManager.error(logTag, "getBitmap() Error = " + ex);
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * 读取本地图片文件，按尺寸缩小采样
     */
    private Bitmap decodeSampled(String filePath) {
        Bitmap bitmap = null;
        try {
            // 以640为基准，按1280/640/320分档采样
            int decodeSize = 640;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills in outWidth and outHeight, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // A 1600x900 photo meets the 1280 bar and decodes at one eighth, about 200x112. An
            // 800x600 image gets 4, a 400x300 image gets 2, and anything smaller decodes at full
            // size.
            if (width >= decodeSize * 2 || height >= decodeSize * 2) {
                options.inSampleSize = 8;
            } else if (width >= decodeSize || height >= decodeSize) {
                options.inSampleSize = 4;
            } else if (width >= decodeSize / 2 || height >= decodeSize / 2) {
                options.inSampleSize = 2;
            } else {
                options.inSampleSize = 1;
            }
            // This must be reset so the second decode returns pixels.
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.error(logTag, "decodeFile() Error = " + e);
        }
        return bitmap;
    }

    /**
     * 创建视频缩略图
     * @param kind 缩略图类型
     */
    private Bitmap createThumbnail(String filePath, int width, int height, int kind) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
        // Scales and center-crops the frame to the requested size; OPTIONS_RECYCLE_INPUT frees the
        // full-size frame.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    boolean isTagStale(ImageTask task) {
        // A task is stale when its view has no recorded address or a different, newer one.
        String tag = viewUrls.get(task.view);
        if (tag == null
                || !tag.equals(task.url)) {
            return true;
        }
        return false;
    }

    /**
     * Pairs an address and mode with the target view, for loading and for the staleness checks.
     */
    private class ImageTask {
        public String url;
        public ImageView view;
        public int mode;

        public ImageTask(String url, ImageView view, int mode) {
            this.url = url;
            this.view = view;
            this.mode = mode;
        }
    }

    /**
     * 清除缓存
     */
    public void clearAll() {
        // Empties the shared memory cache and trims the file cache. The trim deletes files only
        // when the folder exceeds 5 MB or free space is low.
        AppRuntime.MEMORY_CACHE.clear();
        fileCache.clearCache();
    }
}
