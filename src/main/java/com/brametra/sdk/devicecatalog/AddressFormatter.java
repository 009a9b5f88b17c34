/*
 * Converts 5-byte device addresses and 7-byte chip IDs to and from uppercase hex strings.
 * Formatting takes any length of input. Parsing trims the text, requires exactly twice the
 * expected byte count, and throws IllegalArgumentException otherwise. addressToBytes and
 * chipIdToBytes catch that exception and return null instead.
 */
package com.brametra.sdk.devicecatalog;

/**
 * 设备地址（5字节）与芯片ID（7字节）的字符串形式：大写十六进制，无分隔符，
 * 如 addr "0A1B2C3D4E"，chip_id "01020304050607"
 */
public class AddressFormatter {

    public static final int ADDRESS_LENGTH = 5;
    public static final int CHIP_ID_LENGTH = 7;

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String format(byte b) {
        // Masking after the shift drops the sign extension, so (byte) 0xAB gives the digits "AB"
        // instead of a negative array index.
        return new String(new char[]{DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F]});
    }

    private static String format(byte[] data) {
        if (data == null) {
            // Lengths are not checked when formatting, so formatAddress turns a 3-byte array into
            // six characters.
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(format(b));
        }
        return sb.toString();
    }

    public static String formatAddress(byte[] addr) {
        return format(addr);
    }

    public static String formatChipId(byte[] chipId) {
        return format(chipId);
    }

    /**
     * @return 地址字节，格式不对时为 null
     */
    public static byte[] addressToBytes(String addr) {
        try {
            return parseAddress(addr);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return 芯片ID字节，格式不对时为 null
     */
    public static byte[] chipIdToBytes(String chipId) {
        try {
            return parseChipId(chipId);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] parseAddress(String addr) {
        return parse(addr, ADDRESS_LENGTH);
    }

    public static byte[] parseChipId(String chipId) {
        return parse(chipId, CHIP_ID_LENGTH);
    }

    private static byte[] parse(String text, int length) {
        // Length is checked after trimming, so " 0A1B2C3D4E " is accepted, while a null or
        // wrong-length string throws.
        if (text == null || text.trim().length() != length * 2) {
            throw new IllegalArgumentException("bad hex string [" + text + "], need " + length + " bytes");
        }
        String s = text.trim();
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            int hi = Character.digit(s.charAt(i * 2), 16);
            int lo = Character.digit(s.charAt(i * 2 + 1), 16);
            // Character.digit returns -1 for a character that is not hex. Lowercase is accepted,
            // so "0a" gives 0x0A.
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("bad hex string [" + text + "]");
            }
            // "AB" gives hi 10 and lo 11, and (10 << 4) | 11 = 171, which is stored as the byte
            // -85.
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }
}
