package com.melvaren.app.ui.contacts;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.modcore.model.Contacts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Customers ("会员" in the more-operations menu) on the local store: add one, open its detail,
 * edit it and delete it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RelationshipActivityTest {

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void addEditAndDeleteCustomer() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        // the customer list the "会员" entry opens: no relationship extra means customers
        RelationshipActivity customers = Robolectric.buildActivity(RelationshipActivity.class,
                new Intent(context, RelationshipActivity.class)).setup().get();

        shadowOf(customers).clickMenuItem(R.id.menu_item_add);
        save(next(customers, ContactsEditActivity.class), "王小明");
        await(() -> names(customers).contains("王小明"));

        ListView rows = customers.findViewById(R.id.relationship_lv);
        shadowOf(rows).performItemClick(names(customers).indexOf("王小明"));
        ContactsDetailActivity detail = next(customers, ContactsDetailActivity.class);
        await(() -> "王小明".contentEquals(((TextView) detail.findViewById(R.id.nameTv)).getText()));

        shadowOf(detail).clickMenuItem(R.id.menu_item_edit);
        save(next(detail, ContactsEditActivity.class), "王晓明");
        await(() -> names(customers).contains("王晓明") && !names(customers).contains("王小明"));

        detail.findViewById(R.id.deleteTv).performClick();
        await(detail::isFinishing);
        // the open list skips a change that comes while it still loads its next page, so the
        // customer is looked for in the list opened again
        RelationshipActivity reopened = Robolectric.buildActivity(RelationshipActivity.class,
                new Intent(context, RelationshipActivity.class)).setup().get();
        await(() -> names(reopened).contains("默认客户") && !names(reopened).contains("王晓明"));
    }

    private static void save(ContactsEditActivity editor, String name) {
        ((EditText) editor.findViewById(R.id.contacts_name_et)).setText(name);
        ((EditText) editor.findViewById(R.id.contacts_phone_et)).setText("13800138000");
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
    }

    private static List<String> names(RelationshipActivity list) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.relationship_lv)).getAdapter();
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
