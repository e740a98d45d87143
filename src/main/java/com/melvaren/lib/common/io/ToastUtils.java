package com.melvaren.lib.common.io;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示工具
 */
public class ToastUtils {

    private static boolean debugEnabled = false;

    /**
     * @param enabled 为 true 时 showDebugToast 才显示
     */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void show(Context context, String text) {
        showShortToast(context, text);
    }

    public static void showShort(Context context, String text) {
        showShortToast(context, text);
    }

    public static void showLong(Context context, String text) {
        showLongToast(context, text);
    }

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToastById(Context context, int textId) {
        Toast.makeText(context, textId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showDebugToast(Context context, String text) {
        if (debugEnabled) {
            showShortToast(context, text);
        }
    }
}
