package com.melvaren.app.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.safecenter.ProtectPasswordActivity;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.path.BookPathHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The launcher routes by who starts the app: a new user is registered on the server and gets the
 * login splash with its guide pages; a signed-in user with a store enters the main screen; an
 * app-lock password asks for it first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SplashActivityTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Intent next;

    @After
    public void tearDown() {
        UserManager.release();
    }

    private String launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(context, SplashActivity.class));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // the splash shows for at least 400 ms of the main looper's clock
        waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return (next = shadowOf(splash).getNextStartedActivity()) != null;
        });
        return next.getComponent().getClassName();
    }

    /** A user who registered and logged in (profile fetched); the device's store is enabled in the cloud. */
    private void knownUser(String phone) {
        Context context = RuntimeEnvironment.getApplication();
        ServiceManager.openServiceManager(new BookPathHelper(context).getLocalDatabasePath(), ServerConfig.getSourceType())
                .closeDatabaseConnection();
        UserManager users = UserManager.getInstance(context);
        assertTrue(users.register(phone, "secret").isSuccess());
        assertTrue(users.login(context, phone, "secret").isSuccess());
        assertTrue(users.getCurrentSession().migrateAccountBooks(context));
        assertNotNull(users.getCurrentSession().refreshUserInfo());
    }

    @Test
    public void newUserIsRegisteredAndSeesTheGuidePages() throws Exception {
        assertEquals(LoginSplashActivity.class.getName(), launch());
        assertEquals(1, UserManager.getInstance(RuntimeEnvironment.getApplication()).getAllUsers().size());
    }

    @Test
    public void knownUserWithAStoreEntersTheMainScreen() throws Exception {
        knownUser("13800000000");
        assertEquals(MainActivity.class.getName(), launch());
    }

    @Test
    public void appLockPasswordIsAskedFirst() throws Exception {
        // (the app's preferences outlive a test here: another phone than the test above)
        knownUser("13900000000");
        AppPreferences.saveSafeCenterPassword("13900000000", "1234");
        assertEquals(ProtectPasswordActivity.class.getName(), launch());
    }
}
