package com.melvaren.app.ui.safecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.CheckBox;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.modcore.ModCoreDatabase;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.path.BookPathHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * App lock: the safety center sets a password entered twice, the lock asks for it when the app
 * comes back after the screen went off, and it is cleared only after the saved password is entered;
 * a wrong one is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppLockTest {

    private static final String PHONE = "13800000000";

    private static final int[] DIGITS = {R.id.activity_safe_center_protect_password_num0_tv,
            R.id.activity_safe_center_protect_password_num1_tv, R.id.activity_safe_center_protect_password_num2_tv,
            R.id.activity_safe_center_protect_password_num3_tv, R.id.activity_safe_center_protect_password_num4_tv,
            R.id.activity_safe_center_protect_password_num5_tv, R.id.activity_safe_center_protect_password_num6_tv,
            R.id.activity_safe_center_protect_password_num7_tv, R.id.activity_safe_center_protect_password_num8_tv,
            R.id.activity_safe_center_protect_password_num9_tv};

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void setsChecksAndClearsThePassword() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        ModCoreDatabase profile = ModCoreDatabase.open(new BookPathHelper(context).getDatabasePath(LocalStore.USER_ID));
        UserInfo user = new UserInfo();
        user.setUserId(LocalStore.USER_ID);
        user.setPhone(PHONE);
        assertEquals(0, profile.getUserDataOpService().saveUserInfo(user));
        profile.closeDatabaseConnection();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        SafeCenterActivity.start(host);
        ActivityController<SafeCenterActivity> shown = Robolectric.buildActivity(SafeCenterActivity.class, started(host)).setup();
        SafeCenterActivity center = shown.get();
        CheckBox lock = (CheckBox) center.findViewById(R.id.activity_safe_center_protect_password_iv);
        waitFor(() -> !center.getSupportLoaderManager().hasRunningLoaders());
        ProtectPasswordActivity set = open(center, lock);
        type(set, "1234");
        type(set, "1234");
        returnTo(center, set);
        assertEquals("1234", AppPreferences.getSafeCenterPassword(PHONE));
        assertTrue(lock.isChecked());

        // The screen goes off: the next screen to resume opens the lock through the app's action.
        center.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        shown.pause().resume();
        Intent protect = shadowOf(center).getNextStartedActivity();
        assertEquals(ProtectPasswordActivity.class.getName(),
                center.getPackageManager().resolveActivity(protect, 0).activityInfo.name);
        ProtectPasswordActivity check = Robolectric.buildActivity(ProtectPasswordActivity.class, protect).setup().get();
        waitFor(() -> !check.getSupportLoaderManager().hasRunningLoaders());
        type(check, "4321");
        assertFalse(check.isFinishing());
        type(check, "1234");
        assertTrue(check.isFinishing());

        ProtectPasswordActivity clear = open(center, lock);
        type(clear, "4321");
        assertFalse(clear.isFinishing());
        assertEquals("1234", AppPreferences.getSafeCenterPassword(PHONE));
        type(clear, "1234");
        returnTo(center, clear);
        assertTrue(TextUtils.isEmpty(AppPreferences.getSafeCenterPassword(PHONE)));
        assertFalse(lock.isChecked());
    }

    private static ProtectPasswordActivity open(SafeCenterActivity center, CheckBox lock) throws Exception {
        lock.performClick();
        ProtectPasswordActivity screen = Robolectric.buildActivity(ProtectPasswordActivity.class, started(center)).setup().get();
        waitFor(() -> !screen.getSupportLoaderManager().hasRunningLoaders());
        return screen;
    }

    private static void type(ProtectPasswordActivity screen, String digits) {
        for (char c : digits.toCharArray()) {
            screen.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    private static void returnTo(SafeCenterActivity center, ProtectPasswordActivity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(center).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
