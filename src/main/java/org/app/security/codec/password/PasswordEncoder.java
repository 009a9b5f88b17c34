/*
 * Delegates to HashUtil.digest with MD5, giving 32 lowercase hex characters. null encodes to the
 * digest of the empty string.
 */
package org.app.security.codec.password;

import org.app.security.crypto.digest.HashUtil;

/**
 * 密码编码：MD5（UTF-8）小写十六进制，同一密码总是得到同一结果
 */
public class PasswordEncoder {

    public static String encode(String password) {
        return HashUtil.digest("MD5", password);
    }
}
