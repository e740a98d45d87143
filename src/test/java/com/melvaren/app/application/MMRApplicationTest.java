package com.melvaren.app.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.melvaren.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Application declared in the manifest starts under Robolectric with the stand-ins, and its
 * lifecycle callbacks reopen the protect (app lock) page after the screen goes off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MMRApplicationTest {

    @Test
    public void onCreateRunsWhole() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MMRApplication);
        // Set near the end of onCreate, after the presenter factory and the lifecycle callbacks.
        assertEquals("WX_APP_ID", AppConfig.wxAppId);
    }

    @Test
    public void screenOffOpensTheProtectPageOnNextResume() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        assertFalse(ActivityStack.getInstance().isEmpty());

        controller.pause();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        controller.resume();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + "/protect", started.getAction());
    }
}
