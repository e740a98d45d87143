package com.melvaren.lib.common.io;

import java.util.regex.Pattern;

/**
 * 输入格式校验: 手机号、字母、数字、IP 和 MAC 地址
 */
public class PhoneValidator {

    // 11位手机号, 以1开头
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern LETTERS = Pattern.compile("^[a-zA-Z]+$");
    private static final Pattern NUMERIC = Pattern.compile("^-?\\d+(\\.\\d+)?$");
    private static final Pattern IP = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern MAC = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}$");

    public static boolean isValidPhone(String text) {
        return matches(PHONE, text);
    }

    public static boolean isValid(String text) {
        return isValidPhone(text);
    }

    public static boolean isPhoneNumber(String text) {
        return isValidPhone(text);
    }

    public static boolean isLetters(String text) {
        return matches(LETTERS, text);
    }

    public static boolean isAllLetters(String text) {
        return isLetters(text);
    }

    public static boolean isNumeric(String text) {
        return matches(NUMERIC, text);
    }

    public static boolean isValidIp(String text) {
        return matches(IP, text);
    }

    public static boolean isValidMac(String text) {
        return matches(MAC, text);
    }

    private static boolean matches(Pattern pattern, String text) {
        return text != null && pattern.matcher(text).matches();
    }
}
