package com.melvaren.app.ui.unit;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.sku.TypeListActivity;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.LocalStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Units from the settings menu on the local store: add one, rename it, and delete it; a unit a
 * product uses is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UnitListActivityTest {

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void addEditAndDeleteUnits() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        UnitListActivity list = Robolectric.buildActivity(UnitListActivity.class,
                new Intent(context, UnitListActivity.class)).setup().get();

        list.findViewById(R.id.bottom_add_ib).performClick();
        save(next(list, UnitModifyActivity.class), "箱");
        await(() -> names(list).contains("箱"));

        ListView rows = list.findViewById(R.id.type_list_lv);
        shadowOf(rows).performItemClick(names(list).indexOf("箱"));
        save(next(list, UnitModifyActivity.class), "盒");
        await(() -> names(list).contains("盒") && !names(list).contains("箱"));

        list.findViewById(R.id.bottom_add_ib).performClick();
        save(next(list, UnitModifyActivity.class), "袋");
        await(() -> names(list).contains("袋"));
        Product product = new Product();
        product.name = "绿茶";
        product.unit = "袋";
        product.unitUUID = uuidOf(list, "袋");
        context.getContentResolver().insert(ProviderContracts.Products.getProductsUri(context.getPackageName()),
                ModelValues.toProductInventoryValues(product, new ArrayList<BeginningInventoryInfo>()));
        // the screen's product loader reloads on the change before the delete is tried
        shadowOf(Looper.getMainLooper()).idle();
        Field task = AsyncTaskLoader.class.getDeclaredField("mTask");
        task.setAccessible(true);
        await(() -> task.get(list.getSupportLoaderManager().getLoader(2)) == null);

        delete(list, "袋");
        await(() -> ShadowDialog.getLatestDialog() != null && ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString().contains("无法删除"));
        delete(list, "盒");
        await(() -> !names(list).contains("盒"));
        assertTrue(names(list).contains("袋"));
    }

    private static void save(UnitModifyActivity editor, String name) {
        ((EditText) editor.findViewById(R.id.unit_name_et)).setText(name);
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
    }

    private static void delete(UnitListActivity list, String name) {
        shadowOf(list).clickMenuItem(R.id.menu_item_edit);
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = list.findViewById(R.id.type_sort_list_lv);
        shadowOf(rows).performItemClick(names(list).indexOf(name));
        list.findViewById(R.id.bottom_delete_tv).performClick();
        shadowOf(list).clickMenuItem(R.id.menu_item_edit);
    }

    private static List<String> names(UnitListActivity list) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.type_list_lv)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((TypeListActivity.TypeItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static String uuidOf(UnitListActivity list, String name) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.type_list_lv)).getAdapter();
        return ((TypeListActivity.TypeItem) adapter.getItem(names(list).indexOf(name))).getRemark();
    }
}
