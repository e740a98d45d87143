package com.melvaren.app.ui.warehouse;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.contacts.RelationshipActivity;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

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
 * Warehouses from the settings menu on the local store: add one with a supplier picked as its
 * contact, rename it, and delete it from the row's swipe menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WarehouseListActivityTest {

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void addEditAndDeleteWarehouse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        Contacts supplier = new Contacts();
        supplier.setName("华东供应");
        supplier.setRelationships(new String[]{"供应商"});
        context.getContentResolver().insert(ProviderContracts.Contacts.getContactsUri(context.getPackageName()),
                ModelValues.toContactsValues(supplier));
        WarehouseListActivity list = Robolectric.buildActivity(WarehouseListActivity.class,
                new Intent(context, WarehouseListActivity.class)).setup().get();

        shadowOf(list).clickMenuItem(R.id.menu_item_add);
        WarehouseEditActivity edit = next(list, WarehouseEditActivity.class);
        saveSecondWarehouse(edit);
        await(() -> names(list).contains("二号仓"));

        ListView rows = list.findViewById(R.id.warehouse_list_slv);
        shadowOf(rows).performItemClick(names(list).indexOf("二号仓"));
        edit = next(list, WarehouseEditActivity.class);
        ((EditText) edit.findViewById(R.id.name_create_warehouse_et)).setText("北仓");
        shadowOf(edit).clickMenuItem(R.id.menu_item_finished);
        await(() -> names(list).contains("北仓"));

        int position = names(list).indexOf("北仓");
        int before = names(list).size();
        ((com.baoyz.swipemenulistview.SwipeMenuListView) rows).smoothOpenMenu(position);
        ViewGroup row = (ViewGroup) rows.getChildAt(position - rows.getFirstVisiblePosition());
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        await(() -> !names(list).contains("北仓"));
        assertEquals(before - 1, names(list).size());
    }

    private static List<String> names(WarehouseListActivity list) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.warehouse_list_slv)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((Warehouse) adapter.getItem(i)).warehouseName);
        }
        return names;
    }

    /** The editor's form for 二号仓 at 仓前路8号, its contact the first picked, saved. */
    static void saveSecondWarehouse(WarehouseEditActivity edit) throws Exception {
        ((EditText) edit.findViewById(R.id.name_create_warehouse_et)).setText("二号仓");
        ((EditText) edit.findViewById(R.id.address_create_warehouse_et)).setText("仓前路8号");
        edit.findViewById(R.id.contacts_create_warehouse_ll).performClick();
        Intent pick = shadowOf(edit).peekNextStartedActivityForResult().intent;
        RelationshipActivity relationship = next(edit, RelationshipActivity.class);
        ListView contacts = relationship.findViewById(R.id.relationship_lv);
        await(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 0);
        shadowOf(contacts).performItemClick(0);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(relationship).getResultIntent());
        shadowOf(edit).clickMenuItem(R.id.menu_item_finished);
    }
}
