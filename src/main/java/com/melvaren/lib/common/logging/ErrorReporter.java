package com.melvaren.lib.common.logging;

import android.util.Log;

/**
 * 错误上报。崩溃上报服务的简单替身: 只写入日志。
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void reportError(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void reportError(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void reportMessage(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        } else {
            Log.w(TAG, message);
        }
    }
}
