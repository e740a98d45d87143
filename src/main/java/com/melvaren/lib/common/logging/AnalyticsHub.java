package com.melvaren.lib.common.logging;

import android.util.Log;

/**
 * 统计事件与计时。统计服务的简单替身: 只写入日志。
 */
public class AnalyticsHub {

    private static final String TAG = "AnalyticsHub";

    public static void startSession() {
        Log.d(TAG, "startSession");
    }

    public static void startSession(String name, boolean timed) {
        Log.d(TAG, "startSession " + name);
    }

    public static void endSession() {
        Log.d(TAG, "endSession");
    }

    public static void endSession(String name) {
        Log.d(TAG, "endSession " + name);
    }

    public static void recordEvent(String event, boolean timed) {
        Log.d(TAG, "event " + event);
    }

    public static void endTimedEvent(String event) {
        Log.d(TAG, "end " + event);
    }

    public static void endTimedEvent(String event, long value) {
        Log.d(TAG, "end " + event + " " + value);
    }

    public static void logError(String errorId, String message, Throwable e) {
        Log.w(TAG, errorId + ": " + message, e);
    }
}
