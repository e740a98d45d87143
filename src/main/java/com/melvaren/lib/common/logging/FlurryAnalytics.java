package com.melvaren.lib.common.logging;

import android.content.Context;
import android.util.Log;

/**
 * 统计服务初始化。统计服务的简单替身: 不连接任何服务。
 */
public class FlurryAnalytics {

    public static void init(Context context, String apiKey, boolean logEnabled) {
        Log.d("FlurryAnalytics", "init");
    }
}
