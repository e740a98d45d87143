/*
 * Classifies the running device from a name and a numeric type passed once to init. Name checks
 * look for a substring in a lower-cased copy of the name, except isPrivate, which needs the whole
 * name to match. Type checks compare the stored int. init must run first, because otherwise the
 * name checks call methods on a null string.
 */
package com.melvaren.app.helper;

/**
 * Description:区分设备类型
 */
public class DeviceTypeChecker {

    private static String deviceName;

    private static String deviceNameLower;

    private static int deviceType;

    public static void init(String deviceName, int deviceType) {
        DeviceTypeChecker.deviceName = deviceName;
        // The name is lower-cased once here so that each check can skip the conversion.
        DeviceTypeChecker.deviceNameLower = DeviceTypeChecker.deviceName.toLowerCase();
        DeviceTypeChecker.deviceType = deviceType;
    }

    public static boolean isPrivate() {
        return "melvaren_private".equalsIgnoreCase(deviceNameLower);
    }

    public static boolean isAny() {
        return deviceNameLower.contains("");
    }

    public static boolean isCashRegister() {
        return deviceNameLower.contains("cashregister");
    }

    public static boolean isCloudPos() {
        return deviceNameLower.contains("cloudpos");
    }

    public static boolean isTypeOne() {
        return deviceType == 1;
    }

    public static boolean isTypeTwo() {
        return deviceType == 2;
    }

    public static boolean isDev() {
        return deviceNameLower.contains("dev");
    }

    public static boolean isNewland() {
        return deviceNameLower.contains("newland");
    }

    public static boolean isCompatibleLower() {
        return "".equalsIgnoreCase(deviceNameLower);
    }

    public static boolean isAnyLower() {
        return "".equalsIgnoreCase(deviceNameLower);
    }
}
