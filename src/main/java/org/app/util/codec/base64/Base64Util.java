/*
 * Converts strings to and from Base64 with Android's codec, using the platform default charset for
 * the bytes; null input returns null.
 */
package org.app.util.codec.base64;

import android.util.Base64;

/**
 * <p>BASE64编码解码工具包</p>
 * <p>依赖android.util.Base64</p>
 *
 */
public class Base64Util {

    /**
     * 编码
     * @param key
     * @return
     */
    public static String encodeBase64(String key) {
        if (key != null) {
           // DEFAULT wraps the output lines, so the result can contain newlines.
           return Base64.encodeToString(key.getBytes(), Base64.DEFAULT);
        }
        return null;
    }

    /**
     * 解码
     * @param key
     * @return
     */
    public static String decodeBase64(String key) {
        if (key != null) {
            return new String(Base64.decode(key, Base64.DEFAULT));
        }
        return null;
    }
}
