package com.melvaren.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.guidepage.UserGuideActivity;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.splash.SplashActivity;
import com.melvaren.host.AppHost;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account's own jobs from the login splash a new user reaches: register with the SMS code
 * (the new user, with a store made by the guide, opens Me from the main screen's avatar),
 * log in (a wrong password is refused), reset a forgotten password with its code, log out. The
 * server replacement prints each code on its console, as the SMS service would send it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RegisterLoginTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void readConsole() {
        out = System.out;
        System.setOut(new PrintStream(new TeeStream(out, console), true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
        UserManager.release();
    }

    /** The last code the server replacement sent to the phone for this purpose, or null. */
    private String code(String phone, String type) {
        Matcher m = Pattern.compile("verification code for " + phone + " \\(" + type + "\\): (\\d+)").matcher(console.toString());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** From the launcher: a new user is registered silently and reaches the login splash. */
    private LoginSplashActivity loginSplash() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(context, SplashActivity.class));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return (next[0] = started(splash)) != null;
        });
        return Robolectric.buildActivity(LoginSplashActivity.class, next[0]).setup().get();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private Intent waitStarted(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = started(from)) != null);
        return next[0];
    }

    /** Registers the phone on the register screen reached from the login splash. */
    private Intent register(LoginSplashActivity splash, String phone, String password) throws Exception {
        splash.findViewById(R.id.activity_login_splash_register_btn).performClick();
        RegisterActivity register = open(RegisterActivity.class, started(splash));
        type(register, R.id.activity_regist_phone_et, phone);
        register.findViewById(R.id.get_checkcode_tv).performClick();
        waitFor(() -> code(phone, "regist") != null);
        type(register, R.id.check_code_et, code(phone, "regist"));
        type(register, R.id.login_password_et, password);
        ((android.widget.CheckBox) register.findViewById(R.id.activity_register_agreement_cb)).setChecked(true);
        register.findViewById(R.id.regist_commit_bt).performClick();
        Intent next = waitStarted(register);
        // the login splash hears the registration too and opens the main screen behind
        ShadowLooper.idleMainLooper();
        while (started(register) != null) {
        }
        return next;
    }

    private LoginActivity login(LoginSplashActivity splash) {
        splash.findViewById(R.id.activity_login_splash_login_btn).performClick();
        return open(LoginActivity.class, started(splash));
    }

    @Test
    public void registerWithTheSmsCode() throws Exception {
        Intent next = register(loginSplash(), "13700000001", "pass01");

        assertEquals(UserGuideActivity.class.getName(), next.getComponent().getClassName());
        UserManager users = UserManager.getInstance(context);
        // the silently registered user of this device now has the phone and the password
        assertEquals(users.getCurrentSession().getUserInfo().getUserId(), users.loginForUserId("13700000001", "pass01"));
    }

    @Test
    public void aNewUserOpensMeFromTheMainScreen() throws Exception {
        register(loginSplash(), "13700000006", "pass06");
        AppHost.bindServices(RuntimeEnvironment.getApplication());
        MainActivity main = ScreenRun.guideStore("小王便利店");
        waitFor(() -> main.findViewById(R.id.fragment_main_my_store_tv).isShown());
        main.findViewById(R.id.fragment_main_title_avatar).performClick();
        MeActivity me = Screens.next(main, MeActivity.class);
        waitFor(() -> !me.getSupportLoaderManager().hasRunningLoaders());

        assertFalse(me.isFinishing());
        assertNull(started(me));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        LoginSplashActivity splash = loginSplash();
        splash.findViewById(R.id.activity_login_splash_register_btn).performClick();
        RegisterActivity register = open(RegisterActivity.class, started(splash));
        type(register, R.id.activity_regist_phone_et, "13700000005");
        register.findViewById(R.id.get_checkcode_tv).performClick();
        waitFor(() -> code("13700000005", "regist") != null);
        type(register, R.id.check_code_et, code("13700000005", "regist").equals("111111") ? "222222" : "111111");
        type(register, R.id.login_password_et, "pass05");
        ((android.widget.CheckBox) register.findViewById(R.id.activity_register_agreement_cb)).setChecked(true);
        register.findViewById(R.id.regist_commit_bt).performClick();

        waitFor(() -> register.findViewById(R.id.regist_commit_bt).isEnabled());
        assertEquals("注册失败:验证码错误", ShadowToast.getTextOfLatestToast());
        assertNull(started(register));
        assertNull(UserManager.getInstance(context).loginForUserId("13700000005", "pass05"));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        LoginSplashActivity splash = loginSplash();
        register(splash, "13700000002", "pass02");

        LoginActivity login = login(splash);
        type(login, R.id.activity_login_name_et, "13700000002");
        type(login, R.id.activity_login_password_et, "wrong");
        login.findViewById(R.id.activity_login_btn).performClick();
        waitFor(() -> login.findViewById(R.id.activity_login_btn).isEnabled());
        assertNull(started(login));
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());

        type(login, R.id.activity_login_password_et, "pass02");
        login.findViewById(R.id.activity_login_btn).performClick();
        assertNotNull(waitStarted(login));
        assertFalse(UserManager.getInstance(context).getCurrentSession().getUserInfo().getToken().isEmpty());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        LoginSplashActivity splash = loginSplash();
        register(splash, "13700000003", "old03");

        LoginActivity login = login(splash);
        login.findViewById(R.id.activity_login_find_password_tv).performClick();
        FindPasswordActivity find = open(FindPasswordActivity.class, started(login));
        type(find, R.id.activity_find_password_phone_et, "13700000003");
        find.findViewById(R.id.activity_find_password_next_btn).performClick();
        AuthCodeActivity authCode = open(AuthCodeActivity.class, started(find));
        waitFor(() -> code("13700000003", "getpwd") != null && authCode.findViewById(R.id.activity_auth_code_next_btn).isEnabled());
        type(authCode, R.id.activity_auth_code_auth_code_et, code("13700000003", "getpwd"));
        authCode.findViewById(R.id.activity_auth_code_next_btn).performClick();
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, waitStarted(authCode));
        type(reset, R.id.activity_reset_password_et, "new03");
        type(reset, R.id.activity_reset_password_again_et, "new03");
        reset.findViewById(R.id.activity_reset_password_complete_btn).performClick();

        assertEquals(LoginSplashActivity.class.getName(), waitStarted(reset).getComponent().getClassName());
        UserManager users = UserManager.getInstance(context);
        assertFalse(users.login(context, "13700000003", "old03").isSuccess());
        assertTrue(users.login(context, "13700000003", "new03").isSuccess());
    }

    @Test
    public void logOut() throws Exception {
        int[] profiles = new int[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                profiles[0]++;
            }
        }, new IntentFilter("action.requestUserInfo"));
        register(loginSplash(), "13700000004", "pass04");
        MeActivity me = Robolectric.buildActivity(MeActivity.class, new Intent(context, MeActivity.class)).setup().get();
        // Me has the profile the registration and Me itself asked for, which a device fetches before it logs out
        waitFor(() -> profiles[0] >= 2);
        me.findViewById(R.id.me_user_info_rl).performClick();
        UserInfoActivity userInfo = open(UserInfoActivity.class, started(me));

        userInfo.findViewById(R.id.activity_user_info_logout_bt).performClick();
        waitFor(userInfo::isFinishing);

        UserManager.release();
        assertTrue(UserManager.getInstance(context).getCurrentSession().getUserInfo().getToken().isEmpty());
    }

    /** Writes to both streams: the console stays as it is, and the test reads what was printed. */
    private static class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a, b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
