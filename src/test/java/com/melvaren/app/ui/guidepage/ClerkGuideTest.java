package com.melvaren.app.ui.guidepage;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.product.ProductListActivity;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.ManifestCondition;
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
    private MainActivity ownerMain;

    @Before
    public void setUp() throws Exception {
        data = folder.newFolder();
        servers = new StubServer(data, null).start(0);
        System.setProperty(ServerConfig.LOCAL_SERVER_PROPERTY, "127.0.0.1:" + servers.getPort());
        ServerConfig.setEnvironment(ServerConfig.ENV_ONLINE);
        context = RuntimeEnvironment.getApplication();
        ownerMain = ScreenRun.mainScreen(context);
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

    /**
     * The owner sells, then a clerk who joined by the QR code sells on his phone: the two sales have their own numbers.
     * His 单据 tab lists the sale in place of his role page; back shows the role page again.
     */
    @Test
    public void clerksSaleIsNumberedApartFromTheOwners() throws Exception {
        ProductListActivity products = ScreenRun.productList(ownerMain);
        ScreenRun.addProduct(products, "可乐", "50");
        products.finish();
        ScreenRun.sync(ownerMain);
        ScreenRun.cashPay(ScreenRun.homeBill(ownerMain, R.id.main_sale_btn, "2", null));
        String ownersSale = lastSale();

        MainActivity clerkMain = Screens.next(ScreenRun.staffJoinsByQr(context, "13800000002"), MainActivity.class);
        waitFor(() -> !clerkMain.getSupportLoaderManager().hasRunningLoaders());
        ScreenRun.cashPay(ScreenRun.homeBill(clerkMain, R.id.clerk_main_billing_rl, "3", null));
        assertNotEquals(ownersSale, lastSale());

        View rolePage = clerkMain.findViewById(R.id.fragment_container);
        clerkMain.findViewById(R.id.tab_manifest_rb).performClick();
        ListView bills = clerkMain.findViewById(R.id.manifest_list_lv);
        waitFor(() -> bills.getAdapter() != null && bills.getAdapter().getCount() > 0);
        assertFalse(rolePage.isShown());
        clerkMain.onBackPressed();
        assertTrue(rolePage.isShown());
    }

    private String lastSale() {
        ManifestCondition sales = new ManifestCondition();
        sales.manifestTypes = new int[]{1};
        return users.getCurrentSession().getCurrentServiceManager().getManifestService().getAllManifests(0, 1, sales)[0].getId();
    }
}
