package com.melvaren.app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.UserRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Test host for the screens: a user signed in on the stand-in server, the intent a screen
 * started, and waiting for a result while the main looper runs and the services the app started
 * are run as the system would.
 */
public class ScreenRun {

    /**
     * The local store's user signed in on the stand-in server: a silently registered user's token
     * is given to the current session. Returns the token.
     */
    public static String signIn(Context context) {
        String token = new UserRequest().getCurrentUser().getToken();
        UserManager.getInstance(context).getCurrentSession().getUserInfo().setToken(token);
        return token;
    }

    public static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
