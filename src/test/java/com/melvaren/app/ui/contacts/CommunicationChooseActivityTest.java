package com.melvaren.app.ui.contacts;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static com.melvaren.app.ui.warehouse.WarehouseEditActivityTest.item;
import static com.melvaren.app.ui.warehouse.WarehouseEditActivityTest.popupList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Importing from the phone book: the contacts tab's "导入联系人" lists the phone's contacts, all
 * picked at first, also when the tab lists no contacts; imported as customers they are then
 * customers of the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CommunicationChooseActivityTest {

    /** The phone book: one raw contact with a name and a number. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPath().endsWith("/data")) {
                MatrixCursor data = new MatrixCursor(new String[]{"data1", "mimetype"});
                data.addRow(new Object[]{"李四", "vnd.android.cursor.item/name"});
                data.addRow(new Object[]{"13900139000", "vnd.android.cursor.item/phone_v2"});
                return data;
            }
            MatrixCursor rawContacts = new MatrixCursor(new String[]{"_id"});
            rawContacts.addRow(new Object[]{7});
            return rawContacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A phone book of two contacts whose second is read only once the test lets it. */
    public static class SlowPhoneBook extends PhoneBook {
        static final CountDownLatch reading = new CountDownLatch(1);
        static final CountDownLatch release = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPath().endsWith("/8/data")) {
                reading.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                MatrixCursor data = new MatrixCursor(new String[]{"data1", "mimetype"});
                data.addRow(new Object[]{"王五", "vnd.android.cursor.item/name"});
                data.addRow(new Object[]{"13700137000", "vnd.android.cursor.item/phone_v2"});
                return data;
            }
            Cursor cursor = super.query(uri, projection, selection, args, sortOrder);
            if (!uri.getPath().endsWith("/data")) {
                ((MatrixCursor) cursor).addRow(new Object[]{8});
            }
            return cursor;
        }
    }

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void phoneContactIsImportedAsCustomer() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity contactsTab = Robolectric.buildActivity(Activity.class).setup().get();

        CommunicationChooseActivity.launch(contactsTab, new ArrayList<Contacts>());
        CommunicationChooseActivity choose = next(contactsTab, CommunicationChooseActivity.class);
        ListView phoneContacts = choose.findViewById(R.id.communication_choose_lv);
        await(() -> row(phoneContacts, "李四") != null);
        // every phone contact starts picked
        shadowOf(choose).clickMenuItem(R.id.menu_item_finished);

        CommunicationImportActivity importing = next(choose, CommunicationImportActivity.class);
        ListView rows = importing.findViewById(R.id.contacts_lv);
        // the first row applies a relation to every contact
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_customer_ll).performClick();
        shadowOf(importing).clickMenuItem(R.id.menu_item_finished);

        await(() -> importing.isFinishing());
        Contacts[] customers = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager()
                .getContactsService().searchContacts(0, 20, "李四", "客户");
        assertEquals(1, customers.length);
        assertEquals("13900139000", customers[0].getPhone());
    }

    @Test
    public void contactOfTheStoreStaysOutWhenTheScreenIsBuiltAgain() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity contactsTab = Robolectric.buildActivity(Activity.class).setup().get();
        Contacts customer = new Contacts();
        customer.setName("李四");
        customer.setPhone("13900139000");

        CommunicationChooseActivity.launch(contactsTab, Collections.singletonList(customer));
        // opened with the phone held sideways, the screen is built again by the portrait lock
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<CommunicationChooseActivity> opened = Robolectric.buildActivity(
                CommunicationChooseActivity.class, shadowOf(contactsTab).getNextStartedActivity()).setup();
        RuntimeEnvironment.setQualifiers("+port");
        CommunicationChooseActivity choose = opened.configurationChange().get();
        ListView phoneContacts = choose.findViewById(R.id.communication_choose_lv);
        await(() -> phoneContacts.getAdapter() != null);
        assertNull(row(phoneContacts, "李四"));
    }

    @Test
    public void searchTypedWhileLoadingKeepsContactsRead() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        Robolectric.setupContentProvider(SlowPhoneBook.class, "com.android.contacts");
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity contactsTab = Robolectric.buildActivity(Activity.class).setup().get();

        CommunicationChooseActivity.launch(contactsTab, new ArrayList<Contacts>());
        CommunicationChooseActivity choose = next(contactsTab, CommunicationChooseActivity.class);
        await(() -> SlowPhoneBook.reading.getCount() == 0);
        // the user types while 李四 is read and 王五 is still being read
        EditText search = choose.findViewById(R.id.search_view_input_et);
        search.setText("李");
        search.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SlowPhoneBook.release.countDown();

        ListView phoneContacts = choose.findViewById(R.id.communication_choose_lv);
        await(() -> row(phoneContacts, "李四") != null && row(phoneContacts, "王五") != null);
    }

    @Test
    public void importFromATabThatListsNoContacts() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        // a role that sees no customers, suppliers or colleagues: the tab's list loads empty
        PermissionService permissions = UserManager.getInstance(context).getCurrentSession()
                .getCurrentServiceManager().getPermissionService();
        Role role = permissions.findRoleByUserId(LocalStore.USER_ID);
        role.displayCustomer = false;
        role.displaySupplier = false;
        role.displayBookMember = false;
        permissions.saveRole(role);
        RolePermissions.refreshRole(context);
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ContactsListActivity.launch(home);
        ContactsListActivity tab = Robolectric.buildActivity(ContactsListActivity.class, started(home)).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());

        tab.findViewById(R.id.addIv).performClick();
        await(() -> item(popupList(), "导入联系人") != null);
        item(popupList(), "导入联系人").performClick();
        CommunicationChooseActivity choose = next(tab, CommunicationChooseActivity.class);
        ListView phoneContacts = choose.findViewById(R.id.communication_choose_lv);
        await(() -> row(phoneContacts, "李四") != null);
    }

    /** The row the list would show for the named contact (the list is not laid out in tests). */
    private static View row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView nameView = row.findViewById(R.id.item_communication_choose_name_tv);
            if (nameView != null && name.contentEquals(nameView.getText())) {
                return row;
            }
        }
        return null;
    }
}
