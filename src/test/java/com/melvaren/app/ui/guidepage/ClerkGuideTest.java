package com.melvaren.app.ui.guidepage;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.BookRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * A clerk joins the owner's cloud store from the clerk guide page, by the code the owner's
 * invitation sent to their phone or by scanning the store's QR code; the joined store is then on
 * the clerk's device and the main screen opens. A clerk who scans the owner's code is a clerk, not
 * the store's owner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ClerkGuideTest {

    private static final String CLERK = "05AC9D96-99B7-11E5-A26A-6D60D60F6875";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer servers;
    private File data;
    private Context context;
    private UserManager users;
    private AccountBookAgent owner;
    private String book;

    @Before
    public void setUp() throws Exception {
        data = folder.newFolder();
        servers = new StubServer(data, null).start(0);
        System.setProperty(ServerConfig.LOCAL_SERVER_PROPERTY, "127.0.0.1:" + servers.getPort());
        ServerConfig.setEnvironment(ServerConfig.ENV_ONLINE);
        context = RuntimeEnvironment.getApplication();
        ScreenRun.mainScreen(context);
        users = UserManager.getInstance(context);
        owner = users.getCurrentSession();
        book = owner.getCurrentBookId();
    }

    @After
    public void tearDown() throws Exception {
        Thread.sleep(300);
        UserManager.release();
        servers.stop();
        System.clearProperty(ServerConfig.LOCAL_SERVER_PROPERTY);
        System.clearProperty("stub.zbar.code");
    }

    @Test
    public void joinsByTheInvitationCode() throws Exception {
        assertTrue(new BookRequest().inviteBySms(owner.getUserInfo().getToken(), book, "13800000002"));
        String code = new String(Files.readAllBytes(new File(data, "state.json").toPath()), StandardCharsets.UTF_8)
                .replaceAll("(?s).*\"invites\":\\{\"(\\d{6})\".*", "$1");
        ClerkGuideActivity guide = ScreenRun.staffJoinsByCode(context, "13800000002", code);

        assertEquals(MainActivity.class.getName(), started(guide).getComponent().getClassName());
        assertTrue(users.getCurrentSession().listBookIds().contains(book));
    }

    @Test
    public void joinsByTheStoresQrCodeAsAClerk() throws Exception {
        MainActivity main = Screens.next(ScreenRun.staffJoinsByQr(context, "13800000002"), MainActivity.class);
        waitFor(() -> !main.getSupportLoaderManager().hasRunningLoaders());

        AccountBookAgent clerk = users.getCurrentSession();
        assertTrue(clerk.listBookIds().contains(book));
        assertFalse(RolePermissions.isSuperAdmin());
        assertEquals(CLERK, clerk.getCurrentServiceManager().getPermissionService().findMember(clerk.getUserInfo().getUserId()).getRoleUUID());
    }
}
