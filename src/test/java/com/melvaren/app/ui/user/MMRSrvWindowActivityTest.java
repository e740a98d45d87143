package com.melvaren.app.ui.user;

import static org.junit.Assert.assertEquals;
import static com.melvaren.app.ui.ScreenRun.signIn;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.GridView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.ui.WebViewActivity;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * The service window list comes from the window server, and a window opens its web page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MMRSrvWindowActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer servers;

    @After
    public void tearDown() {
        servers.stop();
        System.clearProperty(ServerConfig.LOCAL_SERVER_PROPERTY);
        UserManager.release();
    }

    @Test
    public void windowOpensItsPage() throws Exception {
        File data = folder.newFolder();
        String page = "http://127.0.0.1/mall/loan.html";
        Files.write(new File(data, "state.json").toPath(), ("{\"windows\":[{\"name\":\"贷款\",\"imgUrl\":\"loan.png\",\"serverHref\":\""
                + page + "\"}]}").getBytes(StandardCharsets.UTF_8));
        servers = new StubServer(data, null).start(0);
        System.setProperty(ServerConfig.LOCAL_SERVER_PROPERTY, "127.0.0.1:" + servers.getPort());
        ServerConfig.setEnvironment(ServerConfig.ENV_ONLINE);
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        signIn(context);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        MMRSrvWindowActivity.start(host);
        MMRSrvWindowActivity screen = Robolectric.buildActivity(MMRSrvWindowActivity.class, started(host)).setup().get();
        GridView grid = (GridView) screen.findViewById(AppResources.IdRes.service_window_gv);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started(screen)).setup().get();

        WebView view = (WebView) web.findViewById(R.id.web_view_wv);
        assertEquals(page, Shadows.shadowOf(view).getLastLoadedUrl());
    }
}
