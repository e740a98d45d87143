package com.melvaren.useragent.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.useragent.result.LoginResult;
import com.melvaren.useragent.result.RegisterResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Registering with a verification code and logging in, against the stand-in user manager. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserRequestTest {

    @Rule
    public final TestRule server = new StubServerRule();

    /** The stand-in prints the code to its console in place of the SMS. */
    private static String sendCode(UserRequest request, String cellphone) {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertTrue(request.sendRegisterCode(cellphone, false));
        } finally {
            System.setOut(console);
        }
        Matcher code = Pattern.compile(cellphone + " \\(regist\\): (\\d+)").matcher(printed.toString());
        assertTrue(code.find());
        return code.group(1);
    }

    @Test
    public void registerWithCodeThenLogIn() {
        UserRequest request = new UserRequest();
        String code = sendCode(request, "13800000001");

        RegisterResult registered = request.registerWithCode(null, "13800000001", "secret", code);
        LoginResult login = request.login("13800000001", "secret", false);

        assertTrue(registered.isSuccess());
        assertTrue(login.isSuccess());
        assertEquals(registered.getUserInfo().getUserId(), login.getUserInfo().getUserId());
    }

    @Test
    public void wrongCodeAndWrongPasswordAreRefused() {
        UserRequest request = new UserRequest();
        String code = sendCode(request, "13800000002");

        assertFalse(request.registerWithCode(null, "13800000002", "secret", code + "1").isSuccess());
        assertTrue(request.registerWithCode(null, "13800000002", "secret", code).isSuccess());
        LoginResult login = request.login("13800000002", "wrong", false);
        assertFalse(login.isSuccess());
        assertFalse(login.getDescription().isEmpty());
    }
}
