package com.melvaren.app.ui.product;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static com.melvaren.app.ui.product.ProductEditActivityTest.open;
import static com.melvaren.app.ui.product.ProductEditActivityTest.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The screens the product editor opens for an existing product (as the product list opens it):
 * assist units with their ratio and SKU values, which their screens save, and warning thresholds
 * and materials (BOM, chosen from the material list), saved with the product; and a new product's
 * assist unit, kept until the product is saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProductEditDetailsTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    private ServiceManager store;
    private Category food;
    private Unit piece;
    private Product bread;

    @Before
    public void setUp() {
        Application context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        piece = unit("个");
        unit("箱");
        food = new Category();
        food.name = "食品";
        store.getCategoryService().insertCategory(food);
        bread = product("面包");
    }

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void assistUnitWithItsRatio() throws Exception {
        ProductEditActivity editor = editor();
        ScreenRun.assistUnit(editor, "箱", "12");

        // the assist unit is saved by its screen; the editor then holds the main and assist units
        TextView names = editor.findViewById(R.id.name_major_auxiliary_unit_tv);
        assertEquals("箱", names.getText().toString());
        ProductUnit box = null;
        for (ProductUnit unit : store.getProductService().listProductUnits(bread.uuid)) {
            if ("箱".equals(unit.unitName)) {
                box = unit;
            }
        }
        assertNotNull(box);
        assertEquals(12, box.ratio, 0);
    }

    /**
     * A new product of the product list given an assist unit: the unit is kept and saved with the product,
     * at the ratio changed on its screen opened a second time before the save.
     */
    @Test
    public void newProductKeepsItsAssistUnit() throws Exception {
        MainActivity main = ScreenRun.mainScreen(RuntimeEnvironment.getApplication());
        ServiceManager shop = UserManager.getInstance(main).getCurrentSession().getCurrentServiceManager();
        ProductEditActivity editor = ScreenRun.newProduct(ScreenRun.productList(main), "啤酒", "0");
        ScreenRun.unit(shop, "箱");
        ScreenRun.assistUnit(editor, "箱", "12");
        // opened again before the product is saved, the screen's 完成 saves the ratio changed there
        editor.findViewById(R.id.main_assist_unit_info_ly).performClick();
        Intent asked = shadowOf(editor).peekNextStartedActivity();
        MainAssistUnitActivity again = next(editor, MainAssistUnitActivity.class);
        RecyclerView unitRows = again.findViewById(R.id.unit_assist_rv);
        await(() -> {
            unitRows.measure(0, 0);
            unitRows.layout(0, 0, 480, 800);
            return unitRows.getAdapter() != null && unitRows.getChildCount() == 1;
        });
        ((EditText) unitRows.getChildAt(0).findViewById(R.id.size_main_unit_et)).setText("24");
        shadowOf(again).clickMenuItem(R.id.menu_item_finished);
        await(again::isFinishing);
        returnResult(editor, asked, again);
        editor.findViewById(R.id.price_main_assist_ly).performClick();
        Intent intent = shadowOf(editor).peekNextStartedActivity();
        SellPriceBarcodeActivity prices = next(editor, SellPriceBarcodeActivity.class);
        ((EditText) prices.findViewById(R.id.price_bar_code_common_et)).setText("3");
        RecyclerView rows = prices.findViewById(R.id.single_rv);
        await(() -> laidOut(rows) == 1);
        ((EditText) rows.getChildAt(0).findViewById(R.id.price_bar_code_single_et)).setText("36");
        // the screen takes a typed price 300 ms after the typing
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        shadowOf(prices).clickMenuItem(R.id.menu_item_finished);
        returnResult(editor, intent, prices);
        save(editor);

        Product beer = null;
        for (Product product : shop.getProductService().listAllProducts()) {
            beer = "啤酒".equals(product.name) ? product : beer;
        }
        ProductUnit[] units = shop.getProductService().listProductUnits(beer.uuid);
        assertEquals(2, units.length);
        assertEquals("箱", units[units.length - 1].unitName);
        assertEquals(24, units[units.length - 1].ratio, 0);
    }

    @Test
    public void skuValuesOfTheProduct() throws Exception {
        SKUType colour = new SKUType();
        colour.setSkuTypeName("颜色");
        assertEquals(0, store.getSkuService().insertSkuType(colour));
        for (String name : new String[]{"红", "白"}) {
            SKUValue value = new SKUValue();
            value.setSkuTypeUUID(colour.getSkuTypeUUID());
            value.setSkuValue(name);
            assertEquals(0, store.getSkuService().insertSkuValue(value));
        }
        ProductEditActivity editor = editor();
        switchType(editor, "多规格");
        editor.findViewById(R.id.sku_name_ly).performClick();
        Intent intent = shadowOf(editor).peekNextStartedActivity();
        ProductSkuActivity skus = open(editor, ProductSkuActivity.class);
        ListView types = skus.findViewById(R.id.product_sku_lv);
        View[] red = new View[1];
        await(() -> types.getAdapter() != null && types.getAdapter().getCount() == 1
                && (red[0] = text(types.getAdapter().getView(0, null, types), "红")) != null);
        red[0].performClick();
        shadowOf(skus).clickMenuItem(R.id.menu_item_finished);
        await(skus::isFinishing);
        returnResult(editor, intent, skus);
        TextView chosen = editor.findViewById(R.id.sku_name_tv);
        await(() -> "红".contentEquals(chosen.getText()));

        // the screen saves the product's values under the SKU key it hands back to the editor
        Product edited = shadowOf(skus).getResultIntent().getParcelableExtra("extra_key_product");
        SKUValue[] values = store.getSkuService().findGoodsSku(edited.skuUUID).getSkuValues();
        assertEquals(1, values.length);
        assertEquals("红", values[0].getSkuValue());
    }

    @Test
    public void warningThreshold() throws Exception {
        ProductEditActivity editor = editor();
        editor.findViewById(R.id.warning_threshold_ly).performClick();
        Intent intent = shadowOf(editor).peekNextStartedActivity();
        WarningThresholdActivity thresholds = open(editor, WarningThresholdActivity.class);
        RecyclerView rows = thresholds.findViewById(R.id.product_item_rv);
        await(() -> rows.getChildCount() == 1);
        ((EditText) rows.getChildAt(0).findViewById(R.id.item_warning_threshold_et)).setText("5");
        shadowOf(thresholds).clickMenuItem(R.id.menu_item_finished);
        returnResult(editor, intent, thresholds);
        save(editor);

        assertEquals(5, item(store.getProductService().findProduct(bread.uuid), "个").warningThreshold, 0);
    }

    /** A material with no stock is listed by the material chooser and becomes the bread's BOM. */
    @Test
    public void bomMaterialChosenFromTheMaterialList() throws Exception {
        Product flour = product("面粉");
        CheckoutActivityTest.bindManifestService(RuntimeEnvironment.getApplication());
        ProductEditActivity editor = editor();
        editor.findViewById(R.id.material_entry_ly).performClick();
        Intent bomIntent = shadowOf(editor).peekNextStartedActivity();
        ProductBomActivity boms = open(editor, ProductBomActivity.class);
        RecyclerView rows = boms.findViewById(R.id.product_bom_rv);
        await(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.item_bom_title_ll).performClick();
        Intent chooseIntent = shadowOf(boms).getNextStartedActivity();
        ActivityController<ChooseInventoryProductActivity> chooser =
                Robolectric.buildActivity(ChooseInventoryProductActivity.class, chooseIntent).setup();
        ChooseInventoryProductActivity materials = chooser.get();
        ListView[] list = new ListView[1];

        await(() -> (list[0] = list(materials)) != null && list[0].getAdapter().getCount() == 2);
        assertFalse(materials.findViewById(R.id.choose_product_empty_add_bt).isShown());
        for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
            if ("面粉".equals(((ChooseProductItem) list[0].getAdapter().getItem(i)).product.name)) {
                list[0].getAdapter().getView(i, null, list[0]).findViewById(R.id.product_item_top_rl).performClick();
            }
        }
        // the count keyboard sizes its list again on every layout, so the screen is not let lay
        // out while it is open, and goes away once it has answered
        View keyboard = materials.findViewById(R.id.keyboard_product_assemble_view);
        text(keyboard.findViewById(R.id.keyboard_numeric), "2").performClick();
        keyboard.findViewById(R.id.keyboard_ok_tv).performClick();
        assertEquals("已选择1个单品", ((TextView) materials.findViewById(R.id.productCountTv)).getText().toString());
        materials.findViewById(R.id.checkoutBtn).performClick();
        returnResult(boms, chooseIntent, materials);
        chooser.pause().stop().destroy();
        shadowOf(boms).clickMenuItem(R.id.menu_item_finished);
        returnResult(editor, bomIntent, boms);
        save(editor);

        Bom bom = store.getProductService().findBomByProductId(bread.uuid, piece.getUuid(), "");
        assertNotNull(bom);
        assertEquals(1, bom.materials.length);
        assertEquals(flour.uuid, bom.materials[0].goodsUUID);
        assertEquals(2, bom.materialCounts[0], 0);
    }

    /** Opens the bread in the editor as the product list does, once it has loaded. */
    private ProductEditActivity editor() throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ProductEditActivity.start(list, bread);
        ProductEditActivity editor = next(list, ProductEditActivity.class);
        EditText price = editor.findViewById(R.id.price_no_sku_et);
        await(() -> "8.0".contentEquals(price.getText()));
        return editor;
    }

    /** Picks the product kind on the editor's kind wheel and confirms the switch. */
    private static void switchType(ProductEditActivity editor, String kind) {
        editor.findViewById(R.id.attribute_name_product_ly).performClick();
        View wheel = editor.findViewById(R.id.attribute_product_wsv);
        text(wheel, kind).performClick();
        wheel.findViewById(R.id.wheel_view_sure_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void save(ProductEditActivity editor) throws Exception {
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        await(editor::isFinishing);
    }

    private Unit unit(String name) {
        Unit unit = new Unit();
        unit.setName(name);
        assertEquals(0, store.getUnitService().insertUnit(unit));
        return unit;
    }

    private Product product(String name) {
        Product product = new Product();
        product.name = name;
        product.unit = piece.getName();
        product.unitUUID = piece.getUuid();
        product.type = food.name;
        product.categoryUUID = food.uuid;
        product.sellPrice = 8;
        product.isSKUHidden = true;
        assertEquals(0, store.getProductService().insertProductWithBeginningInfos(product, new ArrayList<BeginningInventoryInfo>()));
        return product;
    }

    private static ProductItem item(Product product, String unit) {
        for (ProductItem item : product.productItems) {
            if (unit.equals(item.unitName)) {
                return item;
            }
        }
        throw new AssertionError("no item in " + unit);
    }

    /** Rows of a list that the screen's stand-in layout leaves no height, laid out as on a phone. */
    private static int laidOut(RecyclerView rows) {
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.getChildCount();
    }

    private static ListView list(ChooseInventoryProductActivity screen) {
        android.support.v4.app.Fragment page = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_choose_list);
        return page == null || page.getView() == null ? null : (ListView) page.getView();
    }

    /** The view under root that shows the text. */
    private static View text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
