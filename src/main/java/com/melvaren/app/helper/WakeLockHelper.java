/*
 * Holds at most one partial wake lock, which keeps the CPU running until releaseWakeLock is
 * called. Repeated acquire calls do nothing while a lock is held.
 */
package com.melvaren.app.helper;

import android.content.Context;
import android.os.PowerManager;

/**
 * Description:设置WakeLock
 */
public class WakeLockHelper {

    private PowerManager.WakeLock wakeLock = null;

    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            // Clearing the field lets a later acquire create a new lock.
            wakeLock = null;
        }
    }

    public void acquireWakeLock(Context context, String tag) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            wakeLock.acquire();
        }
    }

}
