/*
 * Keeps app settings in one static SharedPreferences file named "jinchuhuo" that init opens. Every
 * accessor throws NullPointerException until init runs. Flags and numbers are stored directly.
 * Printers and print templates are stored as fastjson JSON strings, under keys made of a fixed
 * prefix plus an identifier such as a MAC address, model, store UUID or template id. Each write
 * opens its own editor and applies it, so a value can be read back at once while the disk write
 * finishes in the background. USB printer MACs and safe-center passwords are also packed into
 * ";"-separated strings that are parsed and rebuilt on each save.
 */
package com.melvaren.app.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.lib.modservice.bean.PrintTemplate;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class AppPreferences {

    /**
     * Null until init runs, and never replaced after that; all static helpers read and write
     * through it.
     */
    private static SharedPreferences prefs;

    /**
     * Each put helper makes one editor per value and applies it, so setting several keys means
     * several separate apply calls.
     */
    private static void putIntPref(String name, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, value);
        editor.apply();
    }


    private static void putBooleanPref(String name, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    private static void putStringPref(String name, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.apply();
    }

    private static void putLongPref(String name, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    /**
     * The stored type must match the getter; reading an int key as a string makes
     * SharedPreferences throw ClassCastException.
     */
    private static int getIntPref(String name, int def) {
        return prefs.getInt(name, def);
    }

    private static int getIntOrZero(String name) {
        return getIntPref(name, 0);
    }

    private static String getStringPref(String name, String def) {
        return prefs.getString(name, def);
    }

    private static String getStringOrEmpty(String name) {
        return getStringPref(name, "");
    }

    private static boolean getBooleanPref(String name, boolean def) {
        return prefs.getBoolean(name, def);
    }

    private static long getLongPref(String name, long def) {
        return prefs.getLong(name, def);
    }

    /**
     * Only the first call opens the file; later calls, even with another Context, keep the
     * existing instance.
     */
    public static void init(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("jinchuhuo", Context.MODE_PRIVATE);
        }
    }

    /**
     * SharedPreferences does not hold the listener strongly, so the caller must keep its own
     * reference for callbacks to keep arriving.
     */
    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener
                                                listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener
                                                  listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static void setKeyChooseProductMode(boolean value) {
        putBooleanPref("key_choose_product_mode", value);
    }

    public static boolean isKeyChooseProductMode() {
        // The key "key_choose_product_mode" is also the key MmrPrefs gives categoryAtLeft in the
        // same-named file, so both read one stored flag.
        return getBooleanPref("key_choose_product_mode", false);
    }

    public static void setUseTakeout(boolean useTakeout) {
        putBooleanPref("useTakeout", useTakeout);
    }

    public static boolean isUseTakeout() {
        return getBooleanPref("useTakeout", false);
    }

    public static void setPlayTakeoutSound(boolean isPlay) {
        putBooleanPref("playTakeoutSound", isPlay);
    }

    public static boolean isPlayTakeoutSound() {
        return getBooleanPref("playTakeoutSound", true);
    }

    public static void setSaveTakeoutOrder(boolean value) {
        putBooleanPref("saveTakeoutOrder", value);
    }

    public static boolean isSaveTakeoutOrder() {
        return getBooleanPref("saveTakeoutOrder", false);
    }

    public static void setHostCashRegisterEnabled(boolean enabled) {
        putBooleanPref("enableHostCashRegister", enabled);
    }

    public static boolean isHostCashRegisterEnabled() {
        return getBooleanPref("enableHostCashRegister", true);
    }

    public static void setPlaySwitchStoreSound(boolean isPlay) {
        putBooleanPref("playSwitchStoreSound", isPlay);
    }

    public static boolean isPlaySwitchStoreSound() {
        return getBooleanPref("playSwitchStoreSound", true);
    }

    public static void setKeyAutoConnectPrinter(boolean isAutoConnect) {
        putBooleanPref("keyAutoConnectPrinter", isAutoConnect);
    }

    public static boolean isKeyAutoConnectPrinter() {
        return getBooleanPref("keyAutoConnectPrinter", false);
    }

    /**
     * The printer is stored as a single JSON string, and saving again replaces the previous one.
     */
    public static void saveInnerPrinter(PrinterInfo printer) {
        String value = JSON.toJSONString(printer);
        putStringPref("innerPrinter", value);
    }

    /**
     * Null means no inner printer has been saved yet.
     */
    @Nullable
    public static PrinterInfo getInnerPrinter() {
        String value = getStringOrEmpty("innerPrinter");
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return JSON.parseObject(value, PrinterInfo.class);
    }

    /**
     * The same JSON goes under two keys, e.g. mac "AA" and model "X" give "usbPrinterAA" and
     * "usbModelX". Then the MAC joins the id list. A later printer with the same model replaces
     * the model entry. The printer must be non-null, because its fields are read to build the
     * keys.
     */
    public static void saveUsbPrinter(PrinterInfo printer) {
        String value = JSON.toJSONString(printer);
        putStringPref("usbPrinter" + printer.mac, value);
        putStringPref("usbModel" + printer.model, value);
        updateUsbPrinterIdList(printer.mac, false);
    }

    /**
     * Looks up only the MAC-keyed copy written by saveUsbPrinter, and returns null when none was
     * saved.
     */
    @Nullable
    public static PrinterInfo getUsbPrinter(String mac) {
        String value = getStringOrEmpty("usbPrinter" + mac);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return JSON.parseObject(value, PrinterInfo.class);
    }

    public static void saveLastSyncTime() {
        // Milliseconds since the epoch; getLastSyncTime returns 0 until this is first called.
        putLongPref("lastSyncTime", System.currentTimeMillis());
    }

    public static long getLastSyncTime() {
        return getLongPref("lastSyncTime", 0);
    }

    public static void savePrinterTemplateVersion(String printerModel, int version) {
        putIntPref("printerTemplateVersion1_" + printerModel, version);
    }

    public static int getPrinterTemplateVersion(String printerModel) {
        // -1 means no version has been stored for this model.
        return getIntPref("printerTemplateVersion1_" + printerModel, -1);
    }

    /**
     * Writes one entry per template, e.g. model "M" and id 3 go under "printerTemplate_M_3".
     * Templates stored earlier for ids not in this list are left in place.
     */
    public static void savePrinterTemplates(List<PrintTemplate> templateList, String printerModel) {
        for (PrintTemplate template : templateList) {
            String value = JSONObject.toJSONString(template);
            putStringPref("printerTemplate_" + printerModel + "_" + template.id, value);
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON fails to parse, because
     * the exception is swallowed.
     */
    public static PrintTemplate getPrinterTemplate(String printerModel, int id) {
        PrintTemplate template = null;
        String value = getStringOrEmpty("printerTemplate_" + printerModel + "_" + id);
        if (!TextUtils.isEmpty(value)) {
            try {
                template = JSON.parseObject(value, PrintTemplate.class);
            } catch (Exception ignore) {

            }
        }

        return template;
    }

    public static void savePrintLogoVersion(String storeUUId, int version) {
        putIntPref("printLogoVersion" + storeUUId, version);
    }

    public static int getPrintLogoVersion(String storeUUId) {
        // -1 means no logo version is stored for this store.
        return getIntPref("printLogoVersion" + storeUUId, -1);
    }

    public static void savePrintLogo(String storeUUId, String logo) {
        putStringPref("printLogo" + storeUUId, logo);
    }

    public static String getPrintLogo(String storeUUId) {
        // An empty string, not null, means no logo is stored.
        return getStringOrEmpty("printLogo" + storeUUId);
    }

    public static void savePreserveMonth(String storeUUId, int value) {
        putIntPref("preserveMontho-" + storeUUId, value);
    }

    public static int getPreserveMonth(String storeUUId) {
        //收银机默认保留0个月，其他默认保留1个月
        int def = DeviceTypeChecker.isCashRegister() ? 0 : 1;
        // The key prefix is "preserveMontho-"; the device type only picks the default when nothing
        // is stored.
        return getIntPref("preserveMontho-" + storeUUId, def);
    }

    private static String mainPageTypeKey(String uuid, String userUuid) {
        // The key is the prefix followed directly by both ids, with no separator between them.
        return "mainPageType_" + uuid + userUuid;
    }

    public static void saveMainPageType(String uuid, String userUuid, int value) {
        putIntPref(mainPageTypeKey(uuid, userUuid), value);
    }

    public static int getMainPageType(String uuid, String userUuid) {
        // The default is 1, so isMainPageType stays false until 0 is saved for this pair.
        return getIntPref(mainPageTypeKey(uuid, userUuid), 1);
    }

    public static boolean isMainPageType(String uuid, String userUuid) {
        return getMainPageType(uuid, userUuid) == 0;
    }

    /**
     * Stores all mobiles in one string of "mobile:password;" pairs. Existing pairs are parsed into
     * a map, this mobile's entry is replaced, and the whole string is rewritten in HashMap order.
     * For example, "111:a;" plus save("222","b") becomes "111:a;222:b;" in some order. When
     * nothing is stored yet, the single pair is written with no trailing ";".
     */
    public static void saveSafeCenterPassword(String mobile, String password) {
        StringBuilder builder = new StringBuilder();
        Map<String, String> map = new HashMap<>();
        String pwd = getStringOrEmpty("safe_center_password");
        if (!TextUtils.isEmpty(pwd)) {
            String[] split = pwd.split(";");
            for (String s : split) {
                // A segment with more than one colon keeps everything after its first colon as the
                // value. A segment with no colon fits neither branch and is dropped on rewrite.
                String[] pair = s.split(":");
                if (pair.length == 2) {
                    map.put(pair[0], pair[1]);
                } else if (s.indexOf(':') >= 0) {
                    map.put(pair[0], s.substring(s.indexOf(':') + 1));
                }
            }
            map.put(mobile, password);
            Set<Map.Entry<String, String>> entries = map.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String storedMobile = entry.getKey();
                String value = entry.getValue();
                builder.append(storedMobile);
                builder.append(":");
                builder.append(value);
                builder.append(";");
            }
        } else {
            builder.append(mobile);
            builder.append(":");
            builder.append(password);
        }

        putStringPref("safe_center_password", builder.toString());
    }

    /**
     * Returns null when nothing is stored or no segment's mobile equals the argument exactly. Only
     * segments that split into exactly two parts are checked.
     */
    public static String getSafeCenterPassword(String mobile) {
        String result = null;
        String pwd = getStringOrEmpty("safe_center_password");
        if (!TextUtils.isEmpty(pwd)) {
            String[] split = pwd.split(";");
            for (String s : split) {
                String[] pair = s.split(":");
                if (pair.length == 2) {
                    if (pair[0].equals(mobile)) {
                        result = pair[1];
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static void saveLastCheckUpdateTime() {
        // Stored as whole seconds since the epoch, cast to int.
        putIntPref("lastCheckUpdateTime", (int) (System.currentTimeMillis() / 1000));
    }

    public static int getLastCheckUpdateTime() {
        return getIntPref("lastCheckUpdateTime", 0);
    }

    public static int getLastUploadGPSTime() {
        // 0 means no upload time has been saved.
        return getIntOrZero("lastUploadGPSTime");
    }

    public static void saveLastUploadGPSTime() {
        putIntPref("lastUploadGPSTime", (int) (System.currentTimeMillis() / 1000));
    }

    public static void saveFeedbackProblemSelectPosition(int position) {
        putIntPref("feedbackProblemSelectPosition", position);
    }

    public static int getFeedbackProblemSelectPosition() {
        return getIntOrZero("feedbackProblemSelectPosition");
    }

    /**
     * String.split drops trailing empty strings, so "a;b;" gives {"a","b"}, and an empty stored
     * value gives an empty set.
     */
    private static HashSet<String> getUsbPrinterIdSet() {
        String ids = getStringOrEmpty("usbPrinterIdList");
        HashSet<String> set = new HashSet<>();
        if (!TextUtils.isEmpty(ids)) {
            Collections.addAll(set, ids.split(";"));
        }
        return set;
    }

    /**
     * Rebuilds and rewrites the whole list on every call, with each MAC followed by ";". The order
     * follows HashSet iteration, and adding a MAC that is already there changes nothing.
     */
    private static void updateUsbPrinterIdList(String mac, boolean delete) {
        HashSet<String> set = getUsbPrinterIdSet();
        if (delete) {
            set.remove(mac);
        } else {
            set.add(mac);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : set) {
            sb.append(s);
            sb.append(";");
        }
        putStringPref("usbPrinterIdList", sb.toString());
    }
}
