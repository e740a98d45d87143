/*
 * Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): no IM service; sign-in and messages are
 * kept in memory by NimMemory, which answers every service interface.
 */
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;

public class NIMClient {

    private static SDKOptions options;

    public static void init(Context context, LoginInfo info, SDKOptions sdkOptions) {
        options = sdkOptions;
        if (info != null) {
            NimMemory.INSTANCE.login(info);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) NimMemory.INSTANCE;
    }

    public static void toggleNotification(boolean on) {
    }
}
