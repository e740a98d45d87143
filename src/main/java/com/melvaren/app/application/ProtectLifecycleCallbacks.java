/*
 * Tracks each activity in ActivityStack from creation to destruction and ties one shared protect
 * receiver to each live activity. When the receiver fires, a flag is set, and the next activity to
 * resume tries to open a protect screen.
 */
package com.melvaren.app.application;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melvaren.app.receiver.ProtectReceiver;

/**
 * Description：记录Activity并在收到保护广播后打开保护页面
 */
public class ProtectLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Set by the receiver and cleared in onActivityResumed; it stays set until some activity
     * resumes.
     */
    private boolean protectPending = false;

    private ProtectReceiver protectReceiver = new ProtectReceiver() {
        @Override
        public void onProtect() {
            super.onProtect();

            // 下次Activity恢复时打开保护页面
            protectPending = true;
        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ActivityStack.getInstance().push(activity);

        // The same receiver instance is registered on every created activity and unregistered in
        // onActivityDestroyed, so it hears broadcasts while any activity is alive.
        activity.registerReceiver(protectReceiver, ProtectReceiver.FILTER);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityStack.getInstance().remove(activity);

        activity.unregisterReceiver(protectReceiver);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (protectPending) {
            // Cleared before the screen is started, so a missing protect activity is logged once
            // instead of being retried on every resume.
            protectPending = false;
            try {
                // Implicit intent whose action is the package name plus "/protect". If no activity
                // declares that action, the exception is caught and logged.
                Intent protectIntent = new Intent(activity.getPackageName() + "/protect");
                activity.startActivity(protectIntent);
            } catch (ActivityNotFoundException e) {
                Log.d("mmrreport", "no protect activity");
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
