package com.melvaren.app.ui.sku;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import com.melvaren.app.ui.Screens;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SKU types and their values, opened as the basic settings open them: a type is added with a
 * value, renamed and deleted; a type or a value a product uses is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SkuTypeListActivityTest {

    private SKUService skus;
    private SkuTypeListActivity list;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Screens.ownerStore(context);
        skus = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager().getSkuService();
        SKUType color = new SKUType();
        color.setSkuTypeName("颜色");
        skus.insertSkuType(color);
        SKUValue red = new SKUValue();
        red.setSkuTypeUUID(color.getSkuTypeUUID());
        red.setSkuValue("红");
        skus.insertSkuValue(red);
        Product shirt = new Product();
        shirt.name = "衬衫";
        shirt.skuUUID = BusinessUtils.generateUUID();
        UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager().getProductService()
                .insertProductWithBeginningInfos(shirt, Collections.emptyList());
        skus.insertGoodsSku(shirt.skuUUID, red.getSkuValueUUID());
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SkuTypeListActivity.start(home);
        list = Robolectric.buildActivity(SkuTypeListActivity.class, started(home)).setup().get();
        await(() -> names().contains("颜色"));
    }

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void addRenameAndDeleteSkuTypes() throws Exception {
        list.findViewById(R.id.bottom_add_ib).performClick();
        SkuEditActivity editor = Robolectric.buildActivity(SkuEditActivity.class, started(list)).setup().get();
        ((EditText) editor.findViewById(R.id.sku_edit_type_name_et)).setText("尺码");
        ListView values = (ListView) editor.findViewById(R.id.sku_list_lv);
        await(() -> values.getFooterViewsCount() == 1);
        editor.findViewById(R.id.activity_sku_add_property).performClick();
        ((EditText) row(values, 0).findViewById(R.id.item_name_et)).setText("大");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        assertTrue(editor.isFinishing());
        await(() -> names().contains("尺码"));
        SKUValue[] sizes = skus.listSkuValuesByType(uuidOf("尺码"));
        assertEquals(1, sizes.length);
        assertEquals("大", sizes[0].getSkuValue());

        click(R.id.type_list_lv, "尺码");
        editor = Robolectric.buildActivity(SkuEditActivity.class, started(list)).setup().get();
        ((EditText) editor.findViewById(R.id.sku_edit_type_name_et)).setText("大小");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        await(() -> names().contains("大小") && !names().contains("尺码"));

        delete("颜色");
        await(() -> message().contains("\"颜色\"被其他商品使用,无法删除"));
        delete("大小");
        await(() -> !names().contains("大小"));
        assertTrue(names().contains("颜色"));
    }

    @Test
    public void valueAProductUsesIsNotDeleted() throws Exception {
        click(R.id.type_list_lv, "颜色");
        SkuEditActivity editor = Robolectric.buildActivity(SkuEditActivity.class, started(list)).setup().get();
        ListView values = (ListView) editor.findViewById(R.id.sku_list_lv);
        await(() -> values.getAdapter() != null && values.getAdapter().getCount() == 2);

        row(values, 0).findViewById(R.id.sku_value_item_delete_btn).performClick();

        await(() -> message().contains("\"红\"被商品使用,无法删除"));
        assertEquals(1, skus.listSkuValuesByType(uuidOf("颜色")).length);
    }

    private static View row(ListView rows, int at) {
        return rows.getAdapter().getView(at, null, rows);
    }

    private static String message() {
        return ShadowDialog.getLatestDialog() == null ? "" : ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString();
    }

    /** A tap on a row of the list: the row as the list's adapter draws it. */
    private void click(int listId, String name) {
        ListView rows = (ListView) list.findViewById(listId);
        int at = names().indexOf(name);
        rows.performItemClick(row(rows, at), at, at);
    }

    private void delete(String name) {
        shadowOf(list).clickMenuItem(R.id.menu_item_edit);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.type_sort_list_lv, name);
        list.findViewById(R.id.bottom_delete_tv).performClick();
        shadowOf(list).clickMenuItem(R.id.menu_item_edit);
    }

    private List<String> names() {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.type_list_lv)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((TypeListActivity.TypeItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    private String uuidOf(String name) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.type_list_lv)).getAdapter();
        return ((TypeListActivity.TypeItem) adapter.getItem(names().indexOf(name))).getRemark();
    }
}
