package com.melvaren.app.ui.guidepage;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.BookRequest;
import com.melvaren.useragent.util.QrCodeParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.StubServer;

/**
 * A clerk joins the owner's cloud store from the clerk guide page, by the code the owner's
 * invitation sent to their phone or by scanning the store's QR code; the joined store is then on
 * the clerk's device and the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ClerkGuideTest {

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
        owner = ScreenRun.loggedIn(context);
        users = UserManager.getInstance(context);
        assertTrue(owner.migrateAccountBooks(context));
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
        AccountBookAgent clerk = clerk();
        ClerkGuideActivity guide = guide();

        ((EditText) guide.findViewById(R.id.guide_clerk_code_et)).setText(code);
        guide.findViewById(R.id.guide_clerk_activate_tv).performClick();

        joined(guide, clerk);
    }

    @Test
    public void joinsByTheStoresQrCode() throws Exception {
        // the owner as the store's manager, as creating the store leaves them
        PermissionService permissions = owner.getCurrentServiceManager().getPermissionService();
        BookMember manager = new BookMember();
        manager.setUserId(owner.getUserInfo().getUserId());
        manager.setRoleUUID(permissions.createDefaultManagerRole());
        assertEquals(0, permissions.addMember(manager));
        System.setProperty("stub.zbar.code", QrCodeParser.buildBookQrUrl(owner.getCurrentServiceManager(), owner.getUserInfo(), book));
        AccountBookAgent clerk = clerk();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ClerkGuideActivity guide = guide();

        guide.findViewById(R.id.guide_clerk_scan_tv).performClick();
        Intent scan = started(guide);
        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, scan).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(scanner.isFinishing());
        shadowOf(guide).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());

        joined(guide, clerk);
    }

    private AccountBookAgent clerk() {
        assertTrue(users.register("13800000002", "secret").isSuccess());
        assertTrue(users.login(context, "13800000002", "secret").isSuccess());
        return users.getCurrentSession();
    }

    /** The clerk guide page as the user guide's clerk choice opens it. */
    private static ClerkGuideActivity guide() {
        Activity userGuide = Robolectric.buildActivity(Activity.class).setup().get();
        ClerkGuideActivity.start(userGuide);
        return Screens.next(userGuide, ClerkGuideActivity.class);
    }

    private void joined(ClerkGuideActivity guide, AccountBookAgent clerk) throws Exception {
        waitFor(guide::isFinishing);
        assertEquals(MainActivity.class.getName(), started(guide).getComponent().getClassName());
        assertTrue(clerk.listBookIds().contains(book));
    }
}
