package com.melvaren.app.ui.inventory;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.manifest.AssemblingDetailActivity;
import com.melvaren.app.ui.manifest.DismountingDetailActivity;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.app.ui.product.ChooseProductFragment;
import com.melvaren.app.ui.product.MainAssistUnitActivity;
import com.melvaren.app.ui.product.ProductEditActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Stock operations from the inventory screen's menu: each item opens the product chooser for its
 * bill type, the chosen lines are saved from the bill screen, and the stock changes. The store
 * holds 10 colas bought at 2 and a pack made of 2 colas; assembly and dismount start from the main
 * screen of a new user's store, with beer in bottles and cases of 24 bottles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StockOperationsTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    private Application app;
    private ServiceManager store;
    private ManifestOperateService service;
    private Product cola;
    private Product pack;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ownerStore(app);
        store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        Category drinks = new Category();
        drinks.uuid = ServiceManager.generateUUID();
        drinks.name = "饮料";
        assertEquals(0, store.getCategoryService().insertCategory(drinks));
        cola = new Product();
        cola.name = "Cola";
        cola.type = drinks.name;
        cola.categoryUUID = drinks.uuid;
        cola.unitUUID = ServiceManager.generateUUID();
        store.getProductService().insertProductWithBeginningInfos(cola, Collections.emptyList());
        ScreenRun.bill(store, cola, 0, 10, 2);
        pack = new Product();
        pack.name = "Pack";
        pack.type = drinks.name;
        pack.categoryUUID = drinks.uuid;
        pack.unitUUID = cola.unitUUID;
        store.getProductService().insertProductWithBeginningInfos(pack, Collections.emptyList());
        Bom bom = new Bom();
        bom.productUUID = pack.uuid;
        bom.unitUUID = pack.unitUUID;
        bom.materialIDs = new long[]{store.getProductService().listSkuProductItems(cola.uuid)[0].itemId};
        bom.materialCounts = new double[]{2};
        assertEquals(0, store.getProductService().saveBom(new Bom[]{bom}));
        service = CheckoutActivityTest.bindManifestService(app);
    }

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void transferMovesStockToThePickedWarehouse() throws Exception {
        Warehouse north = new Warehouse();
        north.warehouseName = "North";
        store.getWarehouseService().insertWarehouse(north);
        long northId = store.getWarehouseService().getWarehouses()[1].warehouseID;
        ChooseProductActivity chooser = fromMenu("商品移库", 6);
        service.addManifestTransaction(line(cola, 3));

        SaleManifestActivity bill = checkout(chooser);
        bill.findViewById(R.id.sale_manifest_checkout_btn).performClick();
        pick("North");

        await(bill::isFinishing);
        assertEquals(7, stock(cola, 1), 1e-9);
        assertEquals(3, stock(cola, northId), 1e-9);
    }

    /**
     * 拼装 from the inventory tab: with 60 bottles of beer, 2 cases typed in the chooser and then 1
     * instead pack 24 bottles into a case; the bill's total is the retyped line's.
     */
    @Test
    public void assemblyPacksBottlesIntoACase() throws Exception {
        MainActivity main = ScreenRun.mainScreen(app);
        ServiceManager shop = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        Product beer = beer(shop);
        ScreenRun.bill(shop, beer, 0, 60, 2);
        ChooseProductActivity chooser = fromTab(main, "商品拼装");
        View keyboard = chooser.findViewById(R.id.assembling_kb);
        for (String count : new String[]{"2", "1"}) {
            View[] row = new View[1];
            await(() -> (row[0] = productRow(chooser, "啤酒")) != null);
            row[0].performClick();
            key(keyboard, count).performClick();
            keyboard.findViewById(R.id.keyboard_ok_tv).performClick();
        }

        SaleManifestActivity bill = checkout(chooser);
        assertEquals("48.00", ((TextView) bill.findViewById(R.id.sale_manifest_final_cost_tv)).getText().toString());
        bill.findViewById(R.id.sale_manifest_checkout_btn).performClick();

        await(bill::isFinishing);
        assertEquals(1, stock(shop, beer, box(shop, beer)), 1e-9);
        assertEquals(36, stock(shop, beer, beer.unitUUID), 1e-9);
        assertTrue(shown(detail(main, 9, AssemblingDetailActivity.class), "1箱"));
    }

    /** 拆装 from the inventory tab: 1 of 2 cases of beer typed in the chooser is opened into 24 bottles. */
    @Test
    public void dismountOpensACaseIntoBottles() throws Exception {
        MainActivity main = ScreenRun.mainScreen(app);
        ServiceManager shop = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        Product beer = beer(shop);
        Product cases = beer.clone();
        cases.unitUUID = box(shop, beer);
        ScreenRun.bill(shop, cases, 0, 2, 48);
        ChooseProductActivity chooser = fromTab(main, "商品拆装");
        View[] row = new View[1];
        await(() -> (row[0] = unitRow(chooser, "啤酒")) != null);
        row[0].performClick();

        View keyboard = chooser.findViewById(R.id.dismounting_kb);
        key(keyboard, "1").performClick();
        keyboard.findViewById(R.id.keyboard_ok_tv).performClick();
        SaleManifestActivity bill = checkout(chooser);
        bill.findViewById(R.id.sale_manifest_checkout_btn).performClick();

        await(bill::isFinishing);
        assertEquals(1, stock(shop, beer, cases.unitUUID), 1e-9);
        assertEquals(24, stock(shop, beer, beer.unitUUID), 1e-9);
        assertTrue(shown(detail(main, 7, DismountingDetailActivity.class), "1箱"));
    }

    @Test
    public void manufacturingMakesPacksFromTheirParts() throws Exception {
        ChooseProductActivity chooser = fromMenu("商品生产", 23);
        View[] row = new View[1];
        await(() -> (row[0] = productRow(chooser, "Pack")) != null);
        row[0].performClick();

        View keyboard = chooser.findViewById(R.id.keyboard_product_manufacturing_view);
        key(keyboard, "2").performClick();
        keyboard.findViewById(R.id.keyboard_ok_tv).performClick();

        // The BOM keyboard sets its list's height on every layout pass, which asks for another
        // layout, so the main looper never idles: its tasks are run a bounded number at a time.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 200 && stock(pack, -1) != 2; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // Started on the bound service itself: a service controller would idle the looper.
                service.onStartCommand(started, 0, 1);
            }
            for (int n = 0; n < 50 && !main.isIdle(); n++) {
                main.runOneTask();
            }
            Thread.sleep(20);
        }

        assertEquals(2, stock(pack, -1), 1e-9);
        assertEquals(6, stock(cola, -1), 1e-9);
    }

    /** A manager role without the transfer right is told so, and no chooser opens. */
    @Test
    public void transferNeedsTheRight() throws Exception {
        Role manager = new Role();
        manager.roleUUID = "10A2AC84-F430-11E6-A00D-33E1647AF413";
        RolePermissions.updateRole(manager);
        InventoryActivity inventory = inventory();
        inventory.findViewById(R.id.right_function_iv).performClick();
        pick("商品移库");

        assertEquals("你没有被授予该权限", ShadowToast.getTextOfLatestToast());
        assertNull(ScreenRun.started(inventory));
    }

    private InventoryActivity inventory() {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        InventoryActivity.start(settings);
        return next(settings, InventoryActivity.class);
    }

    /** Opens the inventory screen as the menus do, and the chooser from its product menu. */
    private ChooseProductActivity fromMenu(String item, int type) throws Exception {
        InventoryActivity inventory = inventory();
        inventory.findViewById(R.id.right_function_iv).performClick();
        pick(item);
        Intent intent = ScreenRun.started(inventory);
        assertEquals(type, intent.getIntExtra("extra_key_manifest_type", -1));
        ChooseProductActivity chooser = Robolectric.buildActivity(ChooseProductActivity.class, intent).setup().get();
        await(() -> service.getOperationType() == type);
        return chooser;
    }

    /** Opens the chooser from the main screen's inventory tab and its top-right menu. */
    private ChooseProductActivity fromTab(MainActivity main, String item) throws Exception {
        main.findViewById(R.id.tab_inventory_rb).performClick();
        main.findViewById(R.id.right_function_iv).performClick();
        pick(item);
        ChooseProductActivity chooser = next(main, ChooseProductActivity.class);
        await(() -> productRow(chooser, "啤酒") != null);
        return chooser;
    }

    /**
     * Beer in bottles (瓶), made a product of two units in the product editor: its assist unit
     * screen adds and saves the case (箱) of 24 bottles.
     */
    private Product beer(ServiceManager shop) throws Exception {
        Unit bottle = ScreenRun.unit(shop, "瓶");
        ScreenRun.unit(shop, "箱");
        Category drinks = ScreenRun.category(shop, "饮料");
        Product beer = new Product();
        beer.name = "啤酒";
        beer.unit = bottle.getName();
        beer.unitUUID = bottle.getUuid();
        beer.type = drinks.name;
        beer.categoryUUID = drinks.uuid;
        beer.sellPrice = 3;
        beer.isSKUHidden = true;
        assertEquals(0, shop.getProductService().insertProductWithBeginningInfos(beer, Collections.emptyList()));
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ProductEditActivity.start(list, beer);
        ProductEditActivity editor = next(list, ProductEditActivity.class);
        EditText price = editor.findViewById(R.id.price_no_sku_et);
        await(() -> "3.0".contentEquals(price.getText()));
        editor.findViewById(R.id.attribute_name_product_ly).performClick();
        View kinds = editor.findViewById(R.id.attribute_product_wsv);
        key(kinds, "主辅单位").performClick();
        kinds.findViewById(R.id.wheel_view_sure_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.main_assist_unit_info_ly).performClick();
        MainAssistUnitActivity units = next(editor, MainAssistUnitActivity.class);
        RecyclerView rows = units.findViewById(R.id.unit_assist_rv);
        await(() -> rows.getAdapter() != null);
        units.findViewById(R.id.add_assist_unit_iv).performClick();
        await(() -> laidOut(rows) == 1);
        rows.getChildAt(0).findViewById(R.id.assist_unit_ly).performClick();
        View wheel = units.findViewById(R.id.unit_change_wsv);
        key(wheel, "箱").performClick();
        wheel.findViewById(R.id.wheel_view_sure_tv).performClick();
        ((EditText) rows.getChildAt(0).findViewById(R.id.size_main_unit_et)).setText("24");
        shadowOf(units).clickMenuItem(R.id.menu_item_finished);
        await(units::isFinishing);
        return shop.getProductService().findProduct(beer.uuid);
    }

    private static String box(ServiceManager shop, Product product) {
        for (ProductUnit unit : shop.getProductService().listProductUnits(product.uuid)) {
            if ("箱".equals(unit.unitName)) {
                return unit.unitUUID;
            }
        }
        throw new AssertionError("no case unit");
    }

    /** Rows of a list that the screen's stand-in layout leaves no height, laid out as on a phone. */
    private static int laidOut(RecyclerView rows) {
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.getChildCount();
    }

    /** The bills tab of the main screen, its warehouse bills' page, and the detail the bill's row opens. */
    private static <T extends Activity> T detail(MainActivity main, int type, Class<T> kind) throws Exception {
        main.findViewById(R.id.tab_manifest_rb).performClick();
        TabLayout tabs = main.findViewById(R.id.manifest_type_tab_layout);
        await(() -> tabs != null && tabs.getTabCount() > 1);
        tabs.getTabAt(1).select();
        ListView[] list = new ListView[1];
        int[] row = {-1};
        await(() -> (row[0] = billRow(list, main.getWindow().getDecorView(), type)) >= 0);
        list[0].performItemClick(null, row[0], 0);
        return next(main, kind);
    }

    private static int billRow(ListView[] found, View view, int type) {
        if (view instanceof ListView && view.getId() == R.id.manifest_list_lv) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof Manifest && ((Manifest) adapter.getItem(i)).getType() == type) {
                    found[0] = (ListView) view;
                    return i;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            int row = billRow(found, ((ViewGroup) view).getChildAt(i), type);
            if (row >= 0) {
                return row;
            }
        }
        return -1;
    }

    /** Whether a view of the screen, laid out as on a phone, shows the text. */
    private static boolean shown(Activity screen, String text) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 480, root.getMeasuredHeight());
        return contains(root, text);
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (contains(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The row of a product's assist unit in the chooser's product list. */
    private static View unitRow(ChooseProductActivity chooser, String name) {
        View top = productRow(chooser, name);
        return top == null ? null : ((View) top.getParent()).findViewById(R.id.product_unit_item_rl);
    }

    private SaleManifestActivity checkout(ChooseProductActivity chooser) throws Exception {
        TextView chosen = chooser.findViewById(R.id.productCountTv);
        await(() -> "已选择1个单品".contentEquals(chosen.getText()));
        chooser.findViewById(R.id.checkoutBtn).performClick();
        return next(chooser, SaleManifestActivity.class);
    }

    /** Taps the entry of the popup list on screen that shows the given label. */
    private void pick(String label) throws Exception {
        View[] entry = new View[1];
        await(() -> (entry[0] = entry(label)) != null);
        entry[0].performClick();
    }

    private View entry(String label) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            return null;
        }
        RecyclerView list = popup.getContentView().findViewById(R.id.pop_window_rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.item_pop_tv)).getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The row of the chooser's product list that shows the given product. */
    private static View productRow(ChooseProductActivity chooser, String name) {
        for (android.support.v4.app.Fragment f : chooser.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChooseProductFragment && f.getView() != null) {
                ListView list = (ListView) f.getView();
                for (int i = 0; i < list.getCount(); i++) {
                    View item = list.getAdapter().getView(i, null, list);
                    if (name.contentEquals(((TextView) item.findViewById(R.id.product_name_tv)).getText())) {
                        return item.findViewById(R.id.product_item_top_rl);
                    }
                }
            }
        }
        return null;
    }

    /** The key of a keyboard that shows the given text. */
    private static View key(View parent, String text) {
        if (parent instanceof TextView && text.contentEquals(((TextView) parent).getText())) {
            return parent;
        }
        for (int i = 0; parent instanceof ViewGroup && i < ((ViewGroup) parent).getChildCount(); i++) {
            View found = key(((ViewGroup) parent).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Manifest.ManifestTransaction line(Product product, double count) {
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.setProductUUID(product.uuid);
        line.setProductUnitUUID(product.unitUUID);
        line.setProductName(product.name);
        line.setProductCount(count);
        line.setProductDiscount(1);
        line.warehouseID = 1;
        return line;
    }

    /** The stock the product holds in one of its units in the default warehouse. */
    private static double stock(ServiceManager shop, Product product, String unitUuid) {
        return shop.getFinanceCalculateService().getSingleProductInventoryInfo(product.uuid, unitUuid, 1).currentTotalCount;
    }

    private double stock(Product product, long warehouseId) {
        return store.getFinanceCalculateService().getSingleProductInventoryInfo(product.uuid, "", warehouseId).currentTotalCount;
    }
}
