package com.melvaren.lib.httprequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvaren.lib.httprequest.result.AppInfoResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The version check of the settings screen, against the stand-in server on a free port: the
 * request goes out in the app's envelope to the address the one setting gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppVersionServiceTest {

    private StubServer server;

    private void startServer(String version) throws Exception {
        server = new StubServer(null, version).start(0);
        System.setProperty(ServerConfig.LOCAL_SERVER_PROPERTY, "127.0.0.1:" + server.getPort());
        ServerConfig.init("device", "1.0", "test", "app");
        ServerConfig.setEnvironment(ServerConfig.ENV_ONLINE);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ServerConfig.LOCAL_SERVER_PROPERTY);
    }

    @Test
    public void newerVersionIsReadFromTheServer() throws Exception {
        startServer("120:2.0:http://127.0.0.1/app.apk");

        AppInfoResult info = new AppVersionService().getAppVersionInfo("jinchuhuo");

        assertEquals("jinchuhuo", info.getAppName());
        assertEquals(120, info.getVersionCode());
        assertEquals("2.0", info.getVersionName());
    }

    @Test
    public void noVersionOnTheServerGivesNone() throws Exception {
        startServer(null);

        assertNull(new AppVersionService().getAppVersionInfo("jinchuhuo"));
    }
}
