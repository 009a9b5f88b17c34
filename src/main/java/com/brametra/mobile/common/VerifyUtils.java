/*
 * Holds public regex strings for form input, plus two checks: one for password length and one for
 * mobile number format. The pattern fields are not final, so any caller can reassign them.
 */
package com.brametra.mobile.common;

import org.app.base.log.LogManager;

public class VerifyUtils {



    // 邮箱
    public static String emailPattern = "^[a-zA-Z0-9_@\\.-]{1,40}$";
    /**
     * Matches six to sixteen word characters, that is, letters, digits or underscores.
     */
    public static String passwordPattern = "^\\w{6,16}$";
    // 手机号码
    public static String phonePattern = "^[0-9\\+\\-]{8,25}$";
    /**
     * Same as phonePattern, except that it also allows the '*' character.
     */
    public static String phoneStarPattern = "^[0-9\\+\\-\\*]{8,25}$";
    // 邮箱地址域名部分
    public static String emailDomainPattern = "@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
    // 验证码
    public static String codePattern = "^[a-zA-Z0-9]{6,8}$";





    /**
     * 检查密码长度
     *
     * @return true:密码合法,false:密码非法
     */
    public static boolean isPasswordLength(String paramStr) {
        boolean flag = false;
        if (paramStr != null && !paramStr.equals("")) {
            // Accepts lengths from 6 to 15 inclusive. Example: "abc123" (6 characters) passes,
            // while a 16-character string fails.
            if (paramStr.length() >= 6 && paramStr.length() <= 15) {
                flag = true;
            }
        } else {
            LogManager
                    .error("health.VerifyUtils",
                            "isPasswordLength() 检查密码长度，输入密码为空");
            flag = false;
        }
        return flag;
    }


    /**
     * 功能：检测手机号码是否合法
     *
     * @param phoneNumber
     * @return 如果是符合，返回<b>true</b>,不符合返回<b>false</b>
     */
    public static boolean isMobileNumber(String phoneNumber) {
        boolean flag = true;
        // Null, empty, or shorter than 11 characters returns false without running the regex.
        if (phoneNumber != null && !phoneNumber.equals("") && phoneNumber.length()>=11) {
            // matches() needs the whole string to fit: a 1, then 3x, 5x or 8x, or one of 45, 47,
            // 70, 76, 77, 78, then eight more digits, for 11 characters in all. Example:
            // "13812345678" passes, but any 12-character input fails.
            final String check = "[1](([358][0-9])|(45)|(47)|(70)|(76)|(77)|(78))\\d{8}";
            flag = phoneNumber.matches(check);
        } else {
            flag = false;
        }
        return flag;
    }

}
