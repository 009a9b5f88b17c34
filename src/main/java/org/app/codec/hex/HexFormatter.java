package org.app.codec.hex;

import java.text.SimpleDateFormat;

/**
 * 格式化字节数据
 *
 */
public class HexFormatter {

    private static char[] HEX_DIGITS = new char[]{'A','B','C','D','E','F'};

    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Create hexadecimal string from byte array
     *
     * @param array byte array you want to format into hexadecimal string
     *              （16进制，每8个字节换行）
     * @param len   要格式化的字节数
     * @return hexadecimal string
     */
    public static String toHexString(byte[] array, int len) {
        // len must not exceed array.length. The capacity is only a size hint.
        StringBuffer sb = new StringBuffer(array.length * 2);
        for (int i = 0; i < len; i++) {
            sb.append("");
            // Each byte becomes two hex digits and a space; 0x3C gives "3C ".
            sb.append(Character.forDigit((array[i] & 0xf0) >> 4, 16));
            sb.append(Character.forDigit(array[i] & 0x0f, 16));
            sb.append(" ");
            // A newline follows every 8th byte.
            if ((i + 1) % 8 == 0) {
                sb.append("\n");
            }
        }
        // forDigit yields lowercase letters, so the whole result is uppercased.
        return sb.toString().toUpperCase();
    }
}
