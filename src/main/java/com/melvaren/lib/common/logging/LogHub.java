package com.melvaren.lib.common.logging;

import android.util.Log;

/**
 * 调试日志
 */
public class LogHub {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
