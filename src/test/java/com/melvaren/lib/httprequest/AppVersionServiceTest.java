package com.melvaren.lib.httprequest;

import static org.junit.Assert.assertEquals;

import com.melvaren.lib.httprequest.result.AppInfoResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The version check of the settings screen, against the stand-in server: the request goes out in
 * the app's envelope to the address the one setting gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppVersionServiceTest {

    @Rule
    public final TestRule server = new StubServerRule("120:2.0:http://127.0.0.1/app.apk");

    @Test
    public void newerVersionIsReadFromTheServer() {
        AppInfoResult info = new AppVersionService().getAppVersionInfo("jinchuhuo");

        assertEquals("jinchuhuo", info.getAppName());
        assertEquals(120, info.getVersionCode());
        assertEquals("2.0", info.getVersionName());
    }
}
