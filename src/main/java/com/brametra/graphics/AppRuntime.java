/*
 * Holds one process-wide bitmap cache whose capacity is counted in bytes, one eighth of the
 * runtime's maximum heap. Each entry is weighed by its pixel byte count, so the LruCache evicts
 * the least recently used bitmaps once their total passes that limit. Null keys and null bitmaps
 * are ignored on both reads and writes.
 */
package com.brametra.graphics;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片模块的运行时缓存
 */
public class AppRuntime {

    /** 内存图片缓存，最多占用进程可用内存的 1/8 */
    public static final MemoryCache MEMORY_CACHE = new MemoryCache((int) (Runtime.getRuntime().maxMemory() / 8));

    public static class MemoryCache {

        private final LruCache<String, Bitmap> cache;
        private boolean sdCache = true;

        MemoryCache(int maxBytes) {
            cache = new LruCache<String, Bitmap>(maxBytes) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Reporting bytes instead of the default count of 1 is what makes the maxBytes
                    // budget meaningful; for example, a 100x100 ARGB_8888 bitmap weighs 40000.
                    return value.getByteCount();
                }
            };
        }

        public Bitmap get(String key) {
            return key == null ? null : cache.get(key);
        }

        public void put(String key, Bitmap bitmap) {
            if (key != null && bitmap != null) {
                cache.put(key, bitmap);
            }
        }

        /** 是否同时把图片存入 SD 卡缓存 */
        public boolean isSDCache() {
            return sdCache;
        }

        public void clear() {
            cache.evictAll();
        }
    }
}
