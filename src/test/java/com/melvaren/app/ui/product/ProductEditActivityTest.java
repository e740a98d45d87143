package com.melvaren.app.ui.product;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.app.ui.sku.TypeListActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A product added from the choose-product screen's empty page (the inventory menu's transfer)
 * with price, bar code, category, unit, a picture and beginning stock, then edited.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProductEditActivityTest {

    @After
    public void tearDown() throws Exception {
        System.clearProperty("stub.takephoto.file");
        closeStore();
    }

    @Test
    public void addProductWithAllFieldsThenEditIt() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Unit bottle = ScreenRun.unit(store, "瓶");
        Category drinks = ScreenRun.category(store, "饮料");
        File picture = new File(context.getCacheDir(), "tea.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("stub.takephoto.file", picture.getAbsolutePath());
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CheckoutActivityTest.bindManifestService(context);

        ChooseProductActivity choose = Screens.productChooser();
        await(() -> choose.findViewById(R.id.choose_product_empty_add_bt).isShown());
        choose.findViewById(R.id.choose_product_empty_add_bt).performClick();
        ProductEditActivity editor = open(choose, ProductEditActivity.class);

        ((EditText) editor.findViewById(R.id.name_product_et)).setText("绿茶");
        ((EditText) editor.findViewById(R.id.price_no_sku_et)).setText("3.5");
        ((EditText) editor.findViewById(R.id.bar_code_no_sku_et)).setText("6901234567890");
        editor.findViewById(R.id.category_product_ly).performClick();
        pick(editor, CategoryListActivity.class, "饮料");
        editor.findViewById(R.id.unit_product_ly).performClick();
        pick(editor, UnitListActivity.class, "瓶");

        editor.findViewById(R.id.begin_inventory_no_sku_ly).performClick();
        Intent stockIntent = shadowOf(editor).peekNextStartedActivity();
        BeginInventoryActivity stock = open(editor, BeginInventoryActivity.class);
        // the rows are the page of the default warehouse, which the screen adds once it has read them
        await(() -> stock.findViewById(R.id.begin_inventory_rv) != null
                && ((RecyclerView) stock.findViewById(R.id.begin_inventory_rv)).getChildCount() == 1);
        RecyclerView rows = stock.findViewById(R.id.begin_inventory_rv);
        ((EditText) rows.getChildAt(0).findViewById(R.id.size_begin_inventory_et)).setText("10");
        ((EditText) rows.getChildAt(0).findViewById(R.id.price_begin_inventory_et)).setText("20");
        shadowOf(stock).clickMenuItem(R.id.menu_item_finished);
        returnResult(editor, stockIntent, stock);

        RecyclerView photos = editor.findViewById(R.id.photos_product_rv);
        await(() -> photos.getChildCount() > 0);
        photos.getChildAt(0).performClick();
        shadowOf(context).getLatestPopupWindow().getContentView()
                .findViewById(R.id.take_photo_bt).performClick();

        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        await(editor::isFinishing);

        Product added = find(store, "绿茶");
        assertEquals(3.5, added.sellPrice, 0);
        assertEquals("6901234567890", added.productBarCode);
        assertEquals(drinks.uuid, added.categoryUUID);
        assertEquals(bottle.getUuid(), added.unitUUID);
        assertTrue(!TextUtils.isEmpty(added.imageName));
        List<BeginningInventoryInfo> begin = new ArrayList<>();
        store.getProductService().listProductInitInventoryInfo(added.uuid, begin);
        assertEquals(10, begin.get(0).beginningCount, 0);
        assertEquals(2, begin.get(0).beginningPrice, 0);

        ProductEditActivity.start(choose, added);
        ProductEditActivity edit = open(choose, ProductEditActivity.class);
        EditText price = edit.findViewById(R.id.price_no_sku_et);
        await(() -> "3.5".contentEquals(price.getText()));
        price.setText("4");
        ((EditText) edit.findViewById(R.id.name_product_et)).setText("乌龙茶");
        shadowOf(edit).clickMenuItem(R.id.menu_item_finished);
        await(edit::isFinishing);
        Product edited = store.getProductService().findProduct(added.uuid);
        assertEquals("乌龙茶", edited.name);
        assertEquals(4, edited.sellPrice, 0);
        assertEquals(added.imageName, edited.imageName);
    }

    static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertTrue(screen.getName() + " was not started", intent != null
                && screen.getName().equals(intent.getComponent().getClassName()));
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks the named row in a category or unit list opened for a result, and hands it back. */
    private static void pick(Activity editor, Class<? extends TypeListActivity> screen, String name) throws Exception {
        Intent intent = shadowOf(editor).peekNextStartedActivity();
        TypeListActivity list = open(editor, screen);
        ListView rows = list.findViewById(R.id.type_list_lv);
        await(() -> names(rows).contains(name));
        shadowOf(rows).performItemClick(names(rows).indexOf(name));
        returnResult(editor, intent, list);
    }

    static void returnResult(Activity caller, Intent intent, Activity callee) {
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    private static List<String> names(ListView rows) {
        ListAdapter adapter = rows.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((TypeListActivity.TypeItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static Product find(ServiceManager store, String name) {
        for (Product product : store.getProductService().listAllProducts()) {
            if (name.equals(product.name)) {
                return product;
            }
        }
        throw new AssertionError(name + " not saved");
    }
}
