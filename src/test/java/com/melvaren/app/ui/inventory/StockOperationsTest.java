package com.melvaren.app.ui.inventory;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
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
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.app.ui.counting.CountDetailActivity;
import com.melvaren.app.ui.main.InventoryFragment;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.manifest.AssemblingDetailActivity;
import com.melvaren.app.ui.manifest.DismountingDetailActivity;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.manifest.WarehouseBillDetailTest;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.app.ui.product.BeginInventoryActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.product.ChooseProductFragment;
import com.melvaren.app.ui.product.ProductEditActivity;
import com.melvaren.app.ui.product.ScanCodeBillingActivity;
import com.melvaren.app.ui.sku.TypeListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.CountingTransaction;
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
            Screens.key(keyboard, count).performClick();
            keyboard.findViewById(R.id.keyboard_ok_tv).performClick();
        }

        SaleManifestActivity bill = checkout(chooser);
        assertEquals("48.00", ((TextView) bill.findViewById(R.id.sale_manifest_final_cost_tv)).getText().toString());
        bill.findViewById(R.id.sale_manifest_checkout_btn).performClick();

        await(bill::isFinishing);
        assertEquals(1, stock(shop, beer, box(shop, beer)), 1e-9);
        assertEquals(36, stock(shop, beer, beer.unitUUID), 1e-9);
        assertTrue(WarehouseBillDetailTest.shows(detail(main, 9, AssemblingDetailActivity.class), "1箱"));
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
        Screens.key(keyboard, "1").performClick();
        keyboard.findViewById(R.id.keyboard_ok_tv).performClick();
        SaleManifestActivity bill = checkout(chooser);
        bill.findViewById(R.id.sale_manifest_checkout_btn).performClick();

        await(bill::isFinishing);
        assertEquals(1, stock(shop, beer, cases.unitUUID), 1e-9);
        assertEquals(24, stock(shop, beer, beer.unitUUID), 1e-9);
        assertTrue(WarehouseBillDetailTest.shows(detail(main, 7, DismountingDetailActivity.class), "1箱"));
    }

    @Test
    public void manufacturingMakesPacksFromTheirParts() throws Exception {
        ChooseProductActivity chooser = fromMenu("商品生产", 23);
        View[] row = new View[1];
        await(() -> (row[0] = productRow(chooser, "Pack")) != null);
        row[0].performClick();

        View keyboard = chooser.findViewById(R.id.keyboard_product_manufacturing_view);
        Screens.key(keyboard, "2").performClick();
        keyboard.findViewById(R.id.keyboard_ok_tv).performClick();

        // The screen settles (the BOM keyboard sizes its list once); the manufacturing started on
        // the service runs on the bound one.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && "action.productManufacturing".equals(started[0].getAction()));
        service.onStartCommand(started[0], 0, 1);
        await(() -> stock(pack, -1) == 2);
        assertEquals(6, stock(cola, -1), 1e-9);
    }

    /**
     * From the main screen's inventory tab, the empty chooser (here the count's) lists at once what
     * its add screen made: the keyboards lie hidden over the page and leave the pager the room, and
     * the empty page's 添加 goes with the empty page.
     */
    @Test
    public void chooserShowsItsList() throws Exception {
        ChooseProductActivity chooser = fromInventoryTab(mainScreen(), "商品盘点");
        addTea(chooser, "15");

        await(() -> productRow(chooser, "绿茶") != null);
        ListView list = (ListView) ScreenRun.fragment(chooser, ChooseProductFragment.class).getView();
        await(() -> list.getChildCount() == 1);
        assertEquals("绿茶", ((TextView) list.getChildAt(0).findViewById(R.id.product_name_tv)).getText().toString());
        assertTrue(list.getChildAt(0).getGlobalVisibleRect(new android.graphics.Rect()));
        assertFalse(chooser.findViewById(R.id.choose_product_empty_add_bt).isShown());
    }

    /**
     * A count from the main screen's inventory tab: 绿茶 made in the chooser's add screen with 15
     * in the default warehouse and 5 in a second one, counted as 12; the keyboard shows the
     * default warehouse's 15 before, the bill screen totals the 12 at 2 (24.00), the bill is
     * saved, the stock is 12 there, and the bill's detail screen shows it.
     */
    @Test
    public void countFromTheInventoryTabSavesItsBill() throws Exception {
        MainActivity main = mainScreen();
        Warehouse second = new Warehouse();
        second.warehouseName = "二号仓";
        assertEquals(0, store.getWarehouseService().insertWarehouse(second));
        ChooseProductActivity empty = fromInventoryTab(main, "商品盘点");
        addTea(empty, "15", "5");
        empty.findViewById(R.id.backIv).performClick();
        Product tea = store.getProductService().listAllProducts()[0];

        ChooseProductActivity counting = fromInventoryTab(main, "商品盘点");
        View[] row = new View[1];
        await(() -> (row[0] = productRow(counting, "绿茶")) != null);
        row[0].performClick();
        View keyboard = counting.findViewById(R.id.keyboard_manifest_inventory_view);
        await(keyboard::isShown);
        RecyclerView lines = keyboard.findViewById(R.id.product_num_keyboard_rv);
        await(() -> lines.getChildCount() == 1);
        TextView counted = lines.getChildAt(0).findViewById(R.id.next_inventory_utv);
        assertEquals("15", counted.getText().toString().replaceAll("\\.0$", ""));
        Screens.key(keyboard, "1").performClick();
        Screens.key(keyboard, "2").performClick();
        keyboard.findViewById(R.id.keyboard_ok_tv).performClick();

        SaleManifestActivity bill = checkout(counting);
        ListView billLines = bill.findViewById(R.id.sale_manifest_lv);
        await(() -> billLines.getCount() == 1);
        assertEquals("24.00", ((TextView) bill.findViewById(R.id.sale_manifest_final_cost_tv)).getText().toString());
        bill.findViewById(R.id.sale_manifest_checkout_btn).performClick();
        await(bill::isFinishing);
        assertEquals(12, stock(tea, 1), 1e-9);
        assertEquals(5, stock(tea, store.getWarehouseService().getWarehouses()[1].warehouseID), 1e-9);

        main.findViewById(R.id.tab_manifest_rb).performClick();
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.manifest_type_tab_layout)).getTabAt(1).select();
        Manifest[] count = new Manifest[1];
        ListView[] list = new ListView[1];
        await(() -> (list[0] = billList(main.getWindow().getDecorView(), count)) != null);
        list[0].performItemClick(null, java.util.Arrays.asList(items(list[0])).indexOf(count[0]), 0);
        CountDetailActivity detail = next(main, CountDetailActivity.class);
        ListView detailLines = detail.findViewById(R.id.count_detail_lv);
        await(() -> java.util.Arrays.stream(items(detailLines)).anyMatch(line -> line instanceof CountingTransaction
                && "绿茶".equals(((CountingTransaction) line).productName) && ((CountingTransaction) line).productCountAfter == 12));
        await(() -> WarehouseBillDetailTest.shows(detail, "共盘点1种单品"));
    }

    /**
     * Begin stock of 15 typed on the third warehouse's tab of a new product's 期初库存 is still
     * saved after 期初库存 is opened again and closed with 完成, that tab not visited.
     */
    @Test
    public void beginStockOfAnUnvisitedTabIsKept() throws Exception {
        UserManager.release();
        MainActivity main = ScreenRun.mainScreen(app);
        store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        for (String name : new String[]{"二号仓", "三号仓"}) {
            Warehouse warehouse = new Warehouse();
            warehouse.warehouseName = name;
            assertEquals(0, store.getWarehouseService().insertWarehouse(warehouse));
        }
        ProductEditActivity editor = ScreenRun.newProduct(ScreenRun.productList(main), "绿茶", "0");
        editor.findViewById(R.id.begin_inventory_no_sku_ly).performClick();
        Intent asked = shadowOf(editor).peekNextStartedActivity();
        BeginInventoryActivity stock = next(editor, BeginInventoryActivity.class);
        beginStock(stock, 2, "15", "30");
        shadowOf(stock).clickMenuItem(R.id.menu_item_finished);
        shadowOf(editor).receiveResult(asked, shadowOf(stock).getResultCode(), shadowOf(stock).getResultIntent());

        editor.findViewById(R.id.begin_inventory_no_sku_ly).performClick();
        Intent again = shadowOf(editor).peekNextStartedActivity();
        BeginInventoryActivity reopened = next(editor, BeginInventoryActivity.class);
        await(() -> reopened.findViewById(R.id.begin_inventory_rv) != null
                && ((RecyclerView) reopened.findViewById(R.id.begin_inventory_rv)).getChildCount() == 1);
        shadowOf(reopened).clickMenuItem(R.id.menu_item_finished);
        shadowOf(editor).receiveResult(again, shadowOf(reopened).getResultCode(), shadowOf(reopened).getResultIntent());
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        await(editor::isFinishing);
        Product tea = store.getProductService().listAllProducts()[0];
        assertEquals(15, stock(tea, store.getWarehouseService().getWarehouses()[2].warehouseID), 1e-9);
    }

    /** The bills list on screen that holds a count bill, which it puts in count[0]. */
    private static ListView billList(View view, Manifest[] count) {
        if (view instanceof ListView && view.getId() == R.id.manifest_list_lv) {
            for (Object item : items((ListView) view)) {
                if (item instanceof Manifest && ((Manifest) item).getType() == 8) {
                    count[0] = (Manifest) item;
                    return (ListView) view;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = billList(((ViewGroup) view).getChildAt(i), count);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Object[] items(ListView list) {
        Object[] items = new Object[list.getAdapter() == null ? 0 : list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getAdapter().getItem(i);
        }
        return items;
    }

    /**
     * A counted line deleted on the count's scan page (its row's delete button) leaves the count:
     * the page lists none, and the chooser has none chosen.
     */
    @Test
    public void countedLineDeletedOnTheScanPageLeavesTheCount() throws Exception {
        MainActivity main = mainScreen();
        addTea(fromInventoryTab(main, "商品盘点"), "15");
        ChooseProductActivity counting = fromInventoryTab(main, "商品盘点");
        View[] row = new View[1];
        await(() -> (row[0] = productRow(counting, "绿茶")) != null);
        row[0].performClick();
        View keyboard = counting.findViewById(R.id.keyboard_manifest_inventory_view);
        await(keyboard::isShown);
        Screens.key(keyboard, "9").performClick();
        keyboard.findViewById(R.id.keyboard_ok_tv).performClick();
        TextView chosen = counting.findViewById(R.id.productCountTv);
        await(() -> "已选择1个单品".contentEquals(chosen.getText()));

        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        counting.findViewById(R.id.scanIv).performClick();
        ScanCodeBillingActivity scan = next(counting, ScanCodeBillingActivity.class);
        ListView lines = scan.findViewById(R.id.scan_product_lv);
        await(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);
        ViewGroup line = (ViewGroup) lines.getAdapter().getView(0, null, lines);
        ((ViewGroup) line.getChildAt(1)).getChildAt(1).performClick();

        await(() -> lines.getAdapter().getCount() == 0);
        await(() -> "已选择0个单品".contentEquals(chosen.getText()));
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
        ChooseProductActivity chooser = fromInventoryTab(main, item);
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
        ScreenRun.assistUnit(editor, "箱", "24");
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

    /** The main screen as a new user reaches it (not the store of setUp), a category and a unit made. */
    private MainActivity mainScreen() throws Exception {
        UserManager.release();
        MainActivity main = ScreenRun.mainScreen(app);
        store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        ScreenRun.category(store, "饮料");
        ScreenRun.unit(store, "瓶");
        return main;
    }

    /** The chooser the item of the inventory tab's top-right menu opens. */
    private ChooseProductActivity fromInventoryTab(MainActivity main, String item) throws Exception {
        main.findViewById(R.id.tab_inventory_rb).performClick();
        ScreenRun.fragment(main, InventoryFragment.class).getView().findViewById(R.id.right_function_iv).performClick();
        pick(item);
        return next(main, ChooseProductActivity.class);
    }

    /** 绿茶 made on the empty chooser's add screen, with the begin stock of each warehouse tab, at 2. */
    private void addTea(ChooseProductActivity chooser, String... stocks) throws Exception {
        await(() -> chooser.findViewById(R.id.choose_product_empty_add_bt).isShown());
        chooser.findViewById(R.id.choose_product_empty_add_bt).performClick();
        ProductEditActivity editor = next(chooser, ProductEditActivity.class);
        ((EditText) editor.findViewById(R.id.name_product_et)).setText("绿茶");
        ((EditText) editor.findViewById(R.id.price_no_sku_et)).setText("3");
        editor.findViewById(R.id.category_product_ly).performClick();
        pickFirst(editor, CategoryListActivity.class);
        editor.findViewById(R.id.unit_product_ly).performClick();
        pickFirst(editor, UnitListActivity.class);
        editor.findViewById(R.id.begin_inventory_no_sku_ly).performClick();
        Intent stockIntent = shadowOf(editor).peekNextStartedActivity();
        BeginInventoryActivity stock = next(editor, BeginInventoryActivity.class);
        for (int i = 0; i < stocks.length; i++) {
            beginStock(stock, i, stocks[i], String.valueOf(2 * Integer.parseInt(stocks[i])));
        }
        shadowOf(stock).clickMenuItem(R.id.menu_item_finished);
        shadowOf(editor).receiveResult(stockIntent, shadowOf(stock).getResultCode(), shadowOf(stock).getResultIntent());
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        await(editor::isFinishing);
    }

    /** Picks the first row of the category or unit list the editor opened, as the guide's store has them. */
    private static void pickFirst(Activity editor, Class<? extends TypeListActivity> screen) throws Exception {
        Intent intent = shadowOf(editor).peekNextStartedActivity();
        TypeListActivity list = next(editor, screen);
        ListView rows = list.findViewById(R.id.type_list_lv);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        shadowOf(rows).performItemClick(0);
        shadowOf(editor).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Types the count and amount on the begin-stock page of the warehouse tab at the index. */
    private static void beginStock(BeginInventoryActivity stock, int tab, String count, String amount) throws Exception {
        android.support.design.widget.TabLayout tabs = stock.findViewById(R.id.begin_inventory_tl);
        await(() -> tabs.getTabCount() > tab);
        tabs.getTabAt(tab).select();
        RecyclerView[] rows = new RecyclerView[1];
        await(() -> stock.getSupportFragmentManager().getFragments().size() > tab
                && (rows[0] = stock.getSupportFragmentManager().getFragments().get(tab).getView()
                .findViewById(R.id.begin_inventory_rv)).getChildCount() == 1);
        ((EditText) rows[0].getChildAt(0).findViewById(R.id.size_begin_inventory_et)).setText(count);
        ((EditText) rows[0].getChildAt(0).findViewById(R.id.price_begin_inventory_et)).setText(amount);
    }

    /** The fragment of the kind the screen shows (a main screen's tab). */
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
