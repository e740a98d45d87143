/*
 * Provides static helpers that read and write the shared private preference file "service.pre",
 * with each key made from a fixed prefix plus an owner id. Member configs and payment bindings are
 * saved as colon-joined strings, and their readers split them back in the same field order. NIM
 * accounts are stored in both directions so that either side can be looked up. Every write goes
 * through apply, which updates memory at once and writes to disk in the background.
 */
package com.melvaren.lib.modservice.cursor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melvaren.useragent.bean.MMRMemberConfig;
import com.melvaren.useragent.bean.MMRPayBindInfo;

import java.util.HashMap;
import java.util.Iterator;

/**
 * @描述 服务模块共用的SharePrefs
 */
public class ServicePrefs {
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("service.pre", Context.MODE_PRIVATE);
    }

    /**
     * 保存连锁成员的会员信息.
     *
     * @param context     Context.
     * @param ownerId     成员id.
     * @param memberMsmId 会员配置.
     */
    public static void saveMemberConfig(Context context, String ownerId, MMRMemberConfig memberMsmId) {

        // Fields 0 to 6 hold the config, and index 7 holds the save time in milliseconds.
        // getMemberConfig parses by these positions, so the order must match there.
        String serValue = memberMsmId.userId +
                ":" + memberMsmId.bookType +
                ":" + memberMsmId.bookCount +
                ":" + memberMsmId.actorCount +
                ":" + memberMsmId.machineCount +
                ":" + memberMsmId.storeCount +
                ":" + memberMsmId.endTime +
                ":" + System.currentTimeMillis();


        getPrefs(context).edit().putString("key_member_config_" + ownerId, serValue).apply();
    }

    /**
     * 获得会员配置信息.
     *
     * @param context Context.
     * @param ownerId 会员id.
     */
    public static MMRMemberConfig getMemberConfig(Context context, String ownerId) {
        MMRMemberConfig ret = new MMRMemberConfig();
        String serStr = getPrefs(context).getString("key_member_config_" + ownerId, "");
        if (!TextUtils.isEmpty(serStr)) {
            String[] serAry = serStr.split(":");
            // Fewer than eight parts, for example an older or malformed entry, yields null rather
            // than a partial config.
            if (serAry == null || serAry.length < 8) {
                return null;
            }
            // 86400000 ms is one day. An entry saved at T expires once the current time reaches
            // T+86400000. It is then removed and null is returned, so the caller loads the config
            // again. A non-numeric timestamp throws NumberFormatException.
            long saveTime = Long.parseLong(serAry[7]) + 86400000;
            if (saveTime <= System.currentTimeMillis()) {
                //保证超过一天后首次读取重新请求加载。
                getPrefs(context).edit().remove("key_member_config_" + ownerId).apply();
                return null;
            }

            // Parsing mirrors the order used by saveMemberConfig.
            ret.userId = serAry[0];
            ret.bookType = Integer.parseInt(serAry[1]);
            ret.bookCount = Integer.parseInt(serAry[2]);
            ret.actorCount = Integer.parseInt(serAry[3]);
            ret.machineCount = Integer.parseInt(serAry[4]);
            ret.storeCount = Integer.parseInt(serAry[5]);
            ret.endTime = Long.parseLong(serAry[6]);

            return ret;
        }

        // A missing entry also gives null. The object created above is returned only for a fresh,
        // complete entry.
        return null;
    }


    /**
     * 记录检查会员配置的时间.
     *
     * @param context Context.
     */
    public static void saveMemberCheckTime(Context context) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putLong("key_check_member_config", System.currentTimeMillis());
        edit.apply();
    }


    //缓存nim账号
    public static void saveNimAccounts(Context context, HashMap<String, String> accounts) {
        // All owners are written in one editor and applied once. Empty values are skipped. For a
        // value of two comma parts, a reverse key is also written. For example, {"42": "x,y"}
        // stores nim_42="x,y" and nim_y="42". Owner ids and account ids share the "nim_" key
        // space.
        SharedPreferences.Editor edit = getPrefs(context).edit();
        Iterator<String> iterator = accounts.keySet().iterator();

        while (iterator.hasNext()) {
            String ownerId = iterator.next();
            String nimStr = accounts.get(ownerId);
            if (!TextUtils.isEmpty(nimStr)) {
                edit.putString("nim_" + ownerId, nimStr);
                String[] nim = nimStr.split(",");
                if (nim.length == 2) {
                    edit.putString("nim_" + nim[1], ownerId);
                }
            }
        }
        edit.apply();
    }

    //获取nim账号
    public static String getNimAccount(Context context, String ownerId) {
        String nimStr = getPrefs(context).getString("nim_" + ownerId, "");
        return nimStr;
    }

    public static String getNimAccountId(Context context, String ownerId) {
        String post = "";
        String nimStr = getPrefs(context).getString("nim_" + ownerId, "");
        // A missing entry gives "", which splits to one part. Any value that is not exactly two
        // parts therefore returns "".
        String[] nim = nimStr.split(",");
        if (nim.length == 2) {
            post = nim[1];
        }
        return post;
    }

    //保存支付绑定信息
    public static void savePayBindInfo(Context context, String ownerId, String pushId, MMRPayBindInfo bindInfo) {
        // The key joins ownerId and pushId with no separator, so both must match exactly when
        // reading.
        String serValue = bindInfo.bindId +
                ":" + bindInfo.merchantStatus +
                ":" + bindInfo.weChatPayStatus +
                ":" + bindInfo.aliPayStatus;

        getPrefs(context).edit().putString("key_bind_id1" + ownerId + pushId, serValue).apply();
    }

    //获取支付绑定信息
    public static MMRPayBindInfo getPayBindInfo(Context context, String ownerId, String pushId) {
        // Unlike getMemberConfig, this returns an empty MMRPayBindInfo instead of null when
        // nothing is stored. A stored value must have the four parts that savePayBindInfo writes.
        MMRPayBindInfo ret = new MMRPayBindInfo();

        String serStr = getPrefs(context).getString("key_bind_id1" + ownerId + pushId, "");
        if (!TextUtils.isEmpty(serStr)) {
            String[] serAry = serStr.split(":");

            ret.bindId = serAry[0];
            ret.merchantStatus = Integer.parseInt(serAry[1]);
            ret.weChatPayStatus = Integer.parseInt(serAry[2]);
            ret.aliPayStatus = Integer.parseInt(serAry[3]);

            return ret;
        }

        return ret;


    }

    public static void setPrintTemplateVersion(Context context, String ownerId, int version) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putInt("key_print_template_version_" + ownerId, version);
        edit.apply();
    }

    //设置logo版本
    public static void setPrintLogoVersion(Context context, String ownerId, int version) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putInt("key_print_logo_version_" + ownerId, version);
        edit.apply();
    }

    //设置模板
    public static void setPrintTemplate(Context context, String ownerId, String template) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putString("key_print_template_" + ownerId, template);
        edit.apply();
    }

    //设置logo
    public static void setPrintLogo(Context context, String ownerId, String logo) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putString("key_print_logo_" + ownerId, logo);
        edit.apply();
    }

    //获取logo版本
    public static int getPrintLogoVersion(Context context, String ownerId) {
        // Returns -1 when no logo version has been saved for this owner.
        int version = getPrefs(context).getInt("key_print_logo_version_" + ownerId, -1);
        return version;
    }

    //获取模板
    public static String getPrintTemplate(Context context, String ownerId) {
        String template = getPrefs(context).getString("key_print_template_" + ownerId, "");
        return template;
    }

    //获取logo
    public static String getPrintLogo(Context context, String ownerId) {
        String logoUrl = getPrefs(context).getString("key_print_logo_" + ownerId, "");
        return logoUrl;
    }

    //获取模板版本
    public static int getPrintTemplateVersion(Context context, String ownerId) {
        // Returns -1 when no template version has been saved for this owner.
        int version = getPrefs(context).getInt("key_print_template_version_" + ownerId, -1);
        return version;
    }

    /**
     * 缓存待做餐牌号码。
     */
    public static void savePendingMeals(Context context, String ownerId, String meals) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putString("key_pending_meals_" + ownerId, meals);
        edit.apply();

    }

    public static String getPendingMeals(Context context, String ownerId) {
        String arrStr = getPrefs(context).getString("key_pending_meals_" + ownerId, "");
        // A missing or empty entry becomes "", so callers never receive null.
        if (TextUtils.isEmpty(arrStr)) {
            return "";
        }
        return arrStr;
    }

    /**
     * 获得离线密码。
     * @param context Context.
     * @param ownerId 登录用户。
     * @return 返回用户离线密码。
     */
    public static String getOfflinePwd(Context context, String ownerId) {
        // Reads a per-owner key ("key_offline_pwd_" plus ownerId), which is a different key from
        // the one used by OfflineSyncPrefs.
        return getPrefs(context).getString("key_offline_pwd_" + ownerId, "");
    }

}
