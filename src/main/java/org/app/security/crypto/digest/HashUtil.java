/*
 * Hashes UTF-8 text with the named MessageDigest algorithm and returns lowercase hex, two
 * characters per byte.
 */
package org.app.security.crypto.digest;

import java.security.MessageDigest;

/**
 * 摘要工具
 */
public class HashUtil {

    /**
     * SHA-256 摘要（UTF-8），小写十六进制；null 按空串处理
     */
    public static String hash(String text) {
        return digest("SHA-256", text);
    }

    /** 指定算法的摘要（UTF-8），小写十六进制；null 按空串处理 */
    public static String digest(String algorithm, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] bytes = md.digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0x0F splits the signed byte into two digits from 0 to 15; byte -1
                // (0xFF) becomes "ff". forDigit produces lowercase letters.
                sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
                sb.append(Character.forDigit(b & 0x0F, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // An unknown algorithm name or encoding failure surfaces as an unchecked
            // IllegalStateException wrapping the cause.
            throw new IllegalStateException(e);
        }
    }
}
