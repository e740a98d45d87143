/*
 * Keeps process-wide change counts per category in one static sparse array: callers add positive
 * or negative deltas to the pending or settings category, ask whether that category's total is
 * above zero, and clear() resets all categories together.
 */
package com.melvaren.lib.modservice.cursor;

import android.util.Log;
import android.util.SparseIntArray;

/**
 * 按类别累计的变更计数。
 */
public class ChangeCounter {
    private static final String TAG = ChangeCounter.class.getName();

    private static int PENDING_KEY = 0;
    private static int SETTINGS_KEY = 2; // 基础设置

    /**
     * Shared across threads; every method is static synchronized on the class, so each get-add-put
     * update happens as one step, and a key never written reads as 0.
     */
    private static SparseIntArray counts = new SparseIntArray();

    /**
     * 清空所有变更信息。
     */
    public static synchronized void clear() {
        counts.clear();
    }

    public static synchronized void addPendingChange(int delta) {
        int value = counts.get(PENDING_KEY, 0) + delta;
        counts.put(PENDING_KEY, value);
    }

    /**
     * 基础设置修改
     */
    public static synchronized void addSettingsChange(int delta) {
        int value = counts.get(SETTINGS_KEY, 0) + delta;
        counts.put(SETTINGS_KEY, value);
        Log.d(TAG, "基础设置改变，当前count：" + value);
    }

    public static synchronized boolean hasPendingChanges() {
        return counts.get(PENDING_KEY, 0) > 0;
    }

    /**
     * 基础设置是否有修改
     */
    public static synchronized boolean hasSettingsChanges() {
        return counts.get(SETTINGS_KEY, 0) > 0;
    }

}
