/* Stand-in for Xiaomi push (com.xiaomi.mipush.sdk): no push service; registration, alias and account are kept in memory. */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    private static String appId;
    private static String alias;
    private static String userAccount;

    public static void registerPush(Context context, String id, String key) {
        appId = id;
    }

    public static void setAlias(Context context, String value, String category) {
        alias = value;
    }

    public static void setUserAccount(Context context, String value, String category) {
        userAccount = value;
    }
}
