package com.melvaren.app.ui.user;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.contacts.CommunicationChooseActivityTest;
import com.melvaren.app.ui.contacts.PhoneContactListActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.product.ProductListActivity;
import com.melvaren.app.ui.role.WarehouseRoleFragment;
import com.melvaren.app.ui.store.MemberActivity;
import com.melvaren.app.ui.store.PhoneQrCodeActivity;
import com.melvaren.app.widget.WheelSelectView;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.BookRequest;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

/**
 * Staff of the store from the settings' member management: the list of the store's members from
 * the sync manager, where a clerk who joined on their phone is listed once the owner synced, a member disabled, given another role (as 库管 shown the warehouse page) and removed, a member invited by the store's QR code and by
 * an invitation code sent to a phone-book contact; the owner's and the clerk's phones each keep the other's bills and the new role once both synced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MemberManageActivityTest {

    private static final String MANAGER = "05A7D86A-99B7-11E5-A26A-6D60D60F6875";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File data;
    private StubServer servers;
    private Application context;
    private String book;
    private String staff;
    private String ownerToken;

    /**
     * The owner's store made by the guide; a clerk joined it by scanning its QR code on this phone;
     * then the owner logged in again, and synced from the main screen the login opens.
     */
    @Before
    public void setUp() throws Exception {
        data = folder.newFolder();
        servers = new StubServer(data, null).start(0);
        System.setProperty(ServerConfig.LOCAL_SERVER_PROPERTY, "127.0.0.1:" + servers.getPort());
        ServerConfig.setEnvironment(ServerConfig.ENV_ONLINE);
        context = RuntimeEnvironment.getApplication();
        ScreenRun.mainScreen(context);
        UserManager users = UserManager.getInstance(context);
        book = users.getCurrentSession().getCurrentBookId();
        ScreenRun.staffJoinsByQr(context, "13800000002");
        staff = users.getCurrentSession().getUserInfo().getUserId();
        ownerSyncs();
    }

    /** The owner logs in again and syncs from the main screen the login opens. */
    private void ownerSyncs() throws Exception {
        MainActivity main = mainOf("13800000001");
        ownerToken = UserManager.getInstance(context).getCurrentSession().getUserInfo().getToken();
        ScreenRun.sync(main);
    }

    /** The user logged in on this phone again, and the main screen the login opens. */
    private MainActivity mainOf(String phone) throws Exception {
        logIn(phone);
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.start(login);
        MainActivity main = Screens.next(login, MainActivity.class);
        waitFor(() -> !main.getSupportLoaderManager().hasRunningLoaders());
        return main;
    }

    /** The user logged in again: the phone whose main screen was left open is in hand. */
    private void logIn(String phone) {
        assertTrue(UserManager.getInstance(context).login(context, phone, "secret").isSuccess());
        RolePermissions.refreshRole(context);
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
        servers.stop();
        System.clearProperty(ServerConfig.LOCAL_SERVER_PROPERTY);
        StubServerRule.forgetScreens();
    }

    @Test
    public void memberDisabledFromTheList() throws Exception {
        MemberManageActivity screen = openMemberManage();

        ListView list = screen.findViewById(R.id.member_list_lv);
        int row = memberRow(list);
        CheckBox enabled = list.getAdapter().getView(row, null, list).findViewById(R.id.item_member_cb);
        assertTrue(enabled.isChecked());
        enabled.performClick();

        waitFor(() -> ((BookMember) list.getAdapter().getItem(memberRow(list))).isDisable());
        assertTrue(new BookRequest().getBookMembers(ownerToken, book).stream()
                .anyMatch(m -> staff.equals(m.getUserId()) && m.isDisable()));
    }

    @Test
    public void memberRemovedFromTheStore() throws Exception {
        MemberManageActivity screen = openMemberManage();
        ListView list = screen.findViewById(R.id.member_list_lv);

        shadowOf(list).performItemClick(memberRow(list));
        MemberActivity member = Robolectric.buildActivity(MemberActivity.class, started(screen)).setup().get();
        Button delete = member.findViewById(R.id.member_delete_btn);
        waitFor(() -> delete.isShown());
        delete.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitFor(member::isFinishing);
        assertNull(store().findMember(staff));
        assertFalse(new BookRequest().getBookMembers(ownerToken, book).stream()
                .anyMatch(m -> staff.equals(m.getUserId())));
    }

    @Test
    public void memberGivenAnotherRole() throws Exception {
        giveRole("店长");
        assertEquals(MANAGER, store().findMember(staff).getRoleUUID());
    }

    /**
     * Owner and clerk each make a bill on their own phone (a purchase of 2, a sale of 3) and the
     * owner makes the clerk 店长; the owner syncs, the clerk, the owner again: each phone has both
     * bills and the stock they leave, the clerk's the new role; the clerk's phone, merging the owner's
     * snapshot into its own changes, kept the owner in his role.
     */
    @Test
    public void twoPhonesKeepEachOthersBillsAndTheRole() throws Exception {
        MainActivity owner = mainOf("13800000001");
        BookMember boss = store().findMember(UserManager.getInstance(context).getCurrentSession().getUserInfo().getUserId());
        ProductListActivity products = ScreenRun.productList(owner);
        ScreenRun.addProduct(products, "可乐", "50");
        products.finish();
        ScreenRun.sync(owner);
        MainActivity clerk = mainOf("13800000002");
        ScreenRun.sync(clerk);
        // the clerk's phone keeps the owner in his role, and so sends it on
        assertEquals(boss.getRoleUUID(), store().findMember(boss.getUserId()).getRoleUUID());
        ScreenRun.cashPay(ScreenRun.homeBill(clerk, R.id.clerk_main_billing_rl, "3", null));
        logIn("13800000001");
        ScreenRun.cashPay(ScreenRun.homeBill(owner, R.id.main_purchase_btn, "2", "2"));
        giveRole("店长");

        ScreenRun.sync(owner);
        logIn("13800000002");
        ScreenRun.sync(clerk);
        assertBothBills();
        assertEquals(MANAGER, store().findMember(staff).getRoleUUID());
        logIn("13800000001");
        ScreenRun.sync(owner);
        assertBothBills();
    }

    /** The current phone's store has the purchase and the sale, and 50 + 2 - 3 colas. */
    private void assertBothBills() {
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        ManifestCondition bills = new ManifestCondition();
        bills.manifestTypes = new int[]{0, 1};
        assertEquals(2, store.getManifestService().getAllManifests(0, 10, bills).length);
        String cola = store.getProductService().listAllProducts()[0].uuid;
        assertEquals(49, store.getFinanceCalculateService().getSingleProductInventoryInfo(cola, "", -1).currentTotalCount, 1e-9);
    }

    /**
     * The clerk, once synced on his phone, made 库管: after both phones synced his main screen shows
     * the warehouse's role page with the store's name.
     */
    @Test
    public void storekeeperSeesTheWarehousePage() throws Exception {
        ScreenRun.sync(mainOf("13800000002"));
        logIn("13800000001");
        giveRole("库管");
        ScreenRun.sync(mainOf("13800000001"));
        ScreenRun.sync(mainOf("13800000002"));

        MainActivity clerk = mainOf("13800000002");
        waitFor(() -> ScreenRun.fragment(clerk, WarehouseRoleFragment.class) != null
                && ScreenRun.fragment(clerk, WarehouseRoleFragment.class).getView() != null);
        TextView name = ScreenRun.fragment(clerk, WarehouseRoleFragment.class).getView().findViewById(R.id.bookNameTv);
        waitFor(() -> "小王便利店".contentEquals(name.getText()));
        assertTrue(name.isShown());
    }

    /** From the member list, the clerk's member screen gives them the role of the name. */
    private void giveRole(String name) throws Exception {
        MemberManageActivity screen = openMemberManage();
        ListView list = screen.findViewById(R.id.member_list_lv);
        shadowOf(list).performItemClick(memberRow(list));
        MemberActivity member = Robolectric.buildActivity(MemberActivity.class, started(screen)).setup().get();
        TextView role = member.findViewById(R.id.activity_member_role_tv);
        waitFor(() -> "店员".contentEquals(role.getText()));

        member.findViewById(R.id.activity_member_role_ll).performClick();
        WheelSelectView roles = member.findViewById(R.id.attribute_role_wsv);
        roles.setCurrentItem(name);
        roles.findViewById(R.id.wheel_view_sure_tv).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> shadowOf(member).getResultCode() == Activity.RESULT_OK);
    }

    /**
     * The store's QR code, opened while a sync applies a snapshot (the owner's member row without its
     * role: it points at one the sync has not written yet), waits for the sync and lets another user join.
     */
    @Test
    public void storeQrCodeLetsAnotherUserJoin() throws Exception {
        MemberManageActivity screen = openMemberManage();
        shadowOf(screen).clickMenuItem(R.id.menu_item_add);
        AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();
        BookMember owner = store().findMember(agent.getUserInfo().getUserId());
        String role = owner.getRoleUUID();
        Thread opening = Thread.currentThread();
        CountDownLatch applying = new CountDownLatch(1);
        AtomicBoolean opened = new AtomicBoolean();
        Thread sync = new Thread(() -> {
            agent.lockWrite();
            try {
                owner.setRoleUUID(ServiceManager.generateUUID());
                store().updateMember(owner);
                applying.countDown();
                while (!opened.get() && Arrays.stream(opening.getStackTrace()).noneMatch(f -> f.getMethodName().equals("lockRead"))) {
                    Thread.yield();
                }
                owner.setRoleUUID(role);
                store().updateMember(owner);
            } finally {
                agent.unlockWrite();
            }
        });
        sync.start();
        applying.await();

        PhoneQrCodeActivity qr;
        try {
            qr = Robolectric.buildActivity(PhoneQrCodeActivity.class, started(screen)).setup().get();
        } finally {
            opened.set(true);
            sync.join();
        }
        Fragment code = qr.getSupportFragmentManager().findFragmentById(R.id.encode_fragment);
        String content = code.getArguments().getString("extra.qrCode");

        new UserRequest().registerByName(null, "13800000009", "secret");
        String newcomer = new UserRequest().login("13800000009", "secret", false).getUserInfo().getToken();
        AccountBooksInfo joined = new BookRequest().joinBook(newcomer, QrCodeParser.getQrPayload(content));
        assertEquals(book, joined.getAccountBooksId());
        assertEquals(3, new BookRequest().getBookMembers(ownerToken, book).size());
    }

    @Test
    public void phoneContactGetsAnInvitationCode() throws Exception {
        Robolectric.setupContentProvider(CommunicationChooseActivityTest.PhoneBook.class, "com.android.contacts");
        // the user refused the phone book once before
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        MemberManageActivity screen = openMemberManage();
        shadowOf(screen).clickMenuItem(R.id.menu_item_add);
        PhoneQrCodeActivity qr = Robolectric.buildActivity(PhoneQrCodeActivity.class, started(screen)).setup().get();

        qr.findViewById(R.id.function_invite_btn).performClick();
        PhoneContactListActivity contacts = Robolectric.buildActivity(PhoneContactListActivity.class, started(qr)).setup().get();
        // asked again, the user allows it this time
        ShadowActivity.PermissionsRequest asked = shadowOf(contacts).getLastRequestedPermission();
        shadowOf(context).grantPermissions(asked.requestedPermissions);
        contacts.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        ListView list = contacts.findViewById(R.id.phone_contact_lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        list.getAdapter().getView(1, null, list).findViewById(R.id.phone_send_message_bt).performClick();

        waitFor(() -> state().contains("\"invites\""));
        assertTrue(state().matches("(?s).*\"invites\":\\{\"\\d{6}\":\"" + book + "\"}.*"));
    }

    @Test
    public void clerkJoinedByTheInvitationCodeListedByPhone() throws Exception {
        assertTrue(new BookRequest().inviteBySms(ownerToken, book, "13800000003"));
        String code = state().replaceAll("(?s).*\"invites\":\\{\"(\\d{6})\".*", "$1");
        ScreenRun.staffJoinsByCode(context, "13800000003", code);
        staff = UserManager.getInstance(context).getCurrentSession().getUserInfo().getUserId();
        ownerSyncs();

        ListView list = openMemberManage().findViewById(R.id.member_list_lv);
        View row = list.getAdapter().getView(memberRow(list), null, list);
        assertEquals("13800000003", ((TextView) row.findViewById(R.id.item_member_tv)).getText().toString());
    }

    /** The clerk made 店长 lists the owner, whose store the guide made, by his phone. */
    @Test
    public void managerListsTheOwnerByPhone() throws Exception {
        giveRole("店长");
        ScreenRun.sync(mainOf("13800000001"));
        staff = UserManager.getInstance(context).getCurrentSession().getUserInfo().getUserId();
        ScreenRun.sync(mainOf("13800000002"));

        ListView list = openMemberManage().findViewById(R.id.member_list_lv);
        View row = list.getAdapter().getView(memberRow(list), null, list);
        assertEquals("13800000001", ((TextView) row.findViewById(R.id.item_member_tv)).getText().toString());
    }

    private MemberManageActivity openMemberManage() throws Exception {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        MemberManageActivity.start(settings);
        MemberManageActivity screen = Robolectric.buildActivity(MemberManageActivity.class, started(settings)).setup().get();
        ListView list = screen.findViewById(R.id.member_list_lv);
        waitFor(() -> memberRow(list) >= 0);
        return screen;
    }

    /** The list position of the clerk's row, -1 while it is not listed. */
    private int memberRow(ListView list) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof BookMember && staff.equals(((BookMember) item).getUserId())) {
                return i;
            }
        }
        return -1;
    }

    private PermissionService store() {
        return UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager().getPermissionService();
    }

    private String state() throws Exception {
        return new String(Files.readAllBytes(new File(data, "state.json").toPath()), StandardCharsets.UTF_8);
    }
}
