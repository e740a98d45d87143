package com.melvaren.app.ui.contacts;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.modcore.ContactsService;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The contacts list (通讯录 in the more-operations menu): the store's contacts counted by
 * relationship, narrowed by a search, the suppliers' list holding only suppliers; the default
 * customer's detail refuses its delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContactsListActivityTest {

    private ContactsListActivity contacts;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        ContactsService store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager().getContactsService();
        add(store, "王小明", "13800138000", "客户");
        add(store, "李四", "13900139000", "客户");
        add(store, "张三", "13700137000", "供应商");
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ContactsListActivity.launch(home);
        contacts = Robolectric.buildActivity(ContactsListActivity.class, started(home)).setup().get();
        await(() -> names(contacts, R.id.contactsLv).contains("张三"));
    }

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void contactsAreCountedAndFiltered() throws Exception {
        ListView rows = (ListView) contacts.findViewById(R.id.contactsLv);
        View header = rows.getAdapter().getView(0, null, rows);
        // the ones added and the store's default customer and supplier
        assertEquals("2", ((TextView) header.findViewById(R.id.communication_supplier_tv)).getText().toString());
        assertEquals("3", ((TextView) header.findViewById(R.id.communication_customer_count_tv)).getText().toString());

        ((EditText) contacts.findViewById(R.id.search_view_input_et)).setText("王");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> names(contacts, R.id.contactsLv).size() == 1);
        assertEquals("王小明", names(contacts, R.id.contactsLv).get(0));

        header.findViewById(R.id.communication_supplier_ll).performClick();
        RelationshipActivity suppliers = Robolectric.buildActivity(RelationshipActivity.class, started(contacts)).setup().get();
        await(() -> names(suppliers, R.id.relationship_lv).contains("张三"));
        assertEquals(2, names(suppliers, R.id.relationship_lv).size());
        assertFalse(names(suppliers, R.id.relationship_lv).contains("王小明"));
    }

    @Test
    public void defaultCustomerIsNotDeleted() throws Exception {
        ListView rows = (ListView) contacts.findViewById(R.id.contactsLv);
        int at = 0;
        while (!(rows.getAdapter().getItem(at) instanceof Contacts) || !"默认客户".equals(((Contacts) rows.getAdapter().getItem(at)).getName())) {
            at++;
        }
        rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, at);
        ContactsDetailActivity detail = Robolectric.buildActivity(ContactsDetailActivity.class, started(contacts)).setup().get();
        await(() -> "默认客户".contentEquals(((TextView) detail.findViewById(R.id.nameTv)).getText()));

        detail.findViewById(R.id.deleteTv).performClick();

        await(() -> "删除失败 : 此联系人不可删除".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detail.isFinishing());
    }

    private static void add(ContactsService store, String name, String phone, String relationship) {
        Contacts contact = new Contacts();
        contact.setName(name);
        contact.setPhone(phone);
        contact.relationships = new String[]{relationship};
        assertEquals(0, store.insertContacts(contact));
    }

    private static List<String> names(android.app.Activity screen, int listId) {
        ListAdapter adapter = ((ListView) screen.findViewById(listId)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Contacts) {
                names.add(((Contacts) item).getName());
            }
        }
        return names;
    }
}
