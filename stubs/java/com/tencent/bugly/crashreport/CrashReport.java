/* Stand-in for Tencent Bugly (com.tencent.bugly:crashreport): crash reports are only logged here, nothing is sent. */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    private static final String TAG = "CrashReport";

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.d(TAG, "init " + appId);
    }

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
    }

    public static void setAppChannel(Context context, String channel) {
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "user " + userId);
    }

    public static void postCatchedException(Throwable throwable) {
        Log.w(TAG, "caught exception", throwable);
    }
}
