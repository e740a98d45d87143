package com.melvaren.app.ui.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.pos.CashRegisterManagerActivity;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.AuthorizeRequest;
import com.melvaren.useragent.request.UserRequest;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.StubServer;

/**
 * Scanning another terminal's code from the cash register screen: an authorize code gives that
 * terminal the store (then listed among the store's cash registers), a member-login code logs it in as this user; the sync server keeps both for
 * the terminal, which polls with its code. A printer's code is refused there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScanQrCodeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer servers;
    private Context context;
    private UserInfo phone;
    private UserInfo terminal;

    @Before
    public void setUp() throws Exception {
        File data = folder.newFolder();
        Files.write(new File(data, "state.json").toPath(), ("{\"books\":{\"" + LocalStore.BOOK_ID
                + "\":{\"owner\":\"\",\"status\":0}}}").getBytes(StandardCharsets.UTF_8));
        servers = new StubServer(data, null).start(0);
        System.setProperty(ServerConfig.LOCAL_SERVER_PROPERTY, "127.0.0.1:" + servers.getPort());
        ServerConfig.setEnvironment(ServerConfig.ENV_ONLINE);
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Screens.ownerStore(context);
        phone = new UserRequest().getCurrentUser();
        UserManager.getInstance(context).getCurrentSession().getUserInfo().setToken(phone.getToken());
        terminal = new UserRequest().getCurrentUser();
    }

    @After
    public void tearDown() {
        servers.stop();
        System.clearProperty(ServerConfig.LOCAL_SERVER_PROPERTY);
        System.clearProperty("stub.zbar.code");
        UserManager.release();
    }

    @Test
    public void authorizesATerminal() throws Exception {
        String code = QrCodeParser.buildAuthorizeQrUrl(terminal.getUserId());
        CashRegisterManagerActivity screen = scan(code);

        waitFor(screen::isFinishing);
        AccountBooksInfo book = new AuthorizeRequest().queryAuthorizeInfo(terminal.getToken(), uuid(code));
        assertEquals(LocalStore.BOOK_ID, book.getAccountBooksId());
        // the store's cash registers now list the terminal
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CashRegisterManagerActivity.start(host);
        ListView registers = Robolectric.buildActivity(CashRegisterManagerActivity.class, started(host)).setup().get()
                .findViewById(R.id.cash_register_smlv);
        waitFor(() -> registers.getAdapter() != null && registers.getAdapter().getCount() == 1);
        assertEquals(terminal.getUserId(), ((BookMember) registers.getAdapter().getItem(0)).getUserId());
    }

    @Test
    public void logsATerminalIn() throws Exception {
        String code = QrCodeParser.buildBookLoginQrUrl(LocalStore.BOOK_ID);
        scan(code);

        String[] uid = new String[1];
        waitFor(() -> !(uid[0] = new AuthorizeRequest().queryScanLoginUid(terminal.getToken(), uuid(code))).isEmpty());
        assertEquals(phone.getUserId(), uid[0]);
    }

    @Test
    public void refusesAPrinterCode() throws Exception {
        scan("NP01,00:11:22:33:44:55,LAN,9100,0,58,1");

        // the screen's wait closes and it asks for another scan
        waitFor(() -> "二维码有误,请重新扫描".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the cash register screen, scans the code with its add button and hands the result back. */
    private CashRegisterManagerActivity scan(String code) throws Exception {
        System.setProperty("stub.zbar.code", code);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CashRegisterManagerActivity.start(host);
        CashRegisterManagerActivity screen = Robolectric.buildActivity(CashRegisterManagerActivity.class, started(host)).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_item_add);
        Intent intent = started(screen);
        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(scanner.isFinishing());
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        return screen;
    }

    private static String uuid(String code) {
        return QrCodeParser.getUuidFromQr(QrCodeParser.getQrPayload(code));
    }
}
