package com.melvaren.app.ui.type;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.sku.TypeListActivity;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Categories, opened as the basic settings open them: add one, rename it, delete it; a category a product uses
 * is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CategoryListActivityTest {

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void addRenameAndDeleteCategories() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Screens.ownerStore(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Category snacks = new Category();
        snacks.setName("零食");
        store.getCategoryService().insertCategory(snacks);
        Product chips = new Product();
        chips.name = "薯片";
        chips.categoryUUID = snacks.getUuid();
        store.getProductService().insertProductWithBeginningInfos(chips, Collections.emptyList());
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CategoryListActivity.start(home);
        CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class, started(home)).setup().get();
        await(() -> names(list).contains("零食"));

        list.findViewById(R.id.bottom_add_ib).performClick();
        name(list, "饮料");
        await(() -> names(list).contains("饮料"));
        click(list, R.id.type_list_lv, "饮料");
        name(list, "酒水");
        await(() -> names(list).contains("酒水") && !names(list).contains("饮料"));

        delete(list, "零食");
        await(() -> ShadowDialog.getLatestDialog() != null && ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString().contains("被其他商品使用,无法删除"));
        delete(list, "酒水");
        await(() -> !names(list).contains("酒水"));
        assertTrue(names(list).contains("零食"));
    }

    /** The name editor the list started, given a name and saved; its result goes back to the list. */
    private static void name(CategoryListActivity list, String name) {
        ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, asked.intent).setup().get();
        ((EditText) editor.findViewById(R.id.activity_edit_et)).setText(name);
        editor.findViewById(R.id.common_title_function_tv).performClick();
        shadowOf(list).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static void delete(CategoryListActivity list, String name) {
        shadowOf(list).clickMenuItem(R.id.menu_item_edit);
        click(list, R.id.type_sort_list_lv, name);
        list.findViewById(R.id.bottom_delete_tv).performClick();
        shadowOf(list).clickMenuItem(R.id.menu_item_edit);
    }

    /** A tap on a row of the list: the row as the list's adapter draws it. */
    private static void click(CategoryListActivity list, int listId, String name) {
        ListView rows = (ListView) list.findViewById(listId);
        int at = names(list).indexOf(name);
        rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, at);
    }

    private static List<String> names(CategoryListActivity list) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.type_list_lv)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((TypeListActivity.TypeItem) adapter.getItem(i)).getName());
        }
        return names;
    }
}
