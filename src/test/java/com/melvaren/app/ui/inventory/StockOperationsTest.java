package com.melvaren.app.ui.inventory;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.app.ui.product.ChooseProductFragment;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Stock operations from the inventory screen's menu: each item opens the product chooser for its
 * bill type, the chosen lines are saved from the bill screen, and the stock changes. The store
 * holds 10 colas bought at 2 and a pack made of 2 colas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StockOperationsTest {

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

    @Test
    public void assemblyMakesPacksFromColas() throws Exception {
        ChooseProductActivity chooser = fromMenu("商品拼装", 9);
        service.addManifestTransaction(line(pack, 2));

        SaleManifestActivity bill = checkout(chooser);
        bill.findViewById(R.id.sale_manifest_checkout_btn).performClick();

        await(bill::isFinishing);
        assertEquals(2, stock(pack, -1), 1e-9);
        assertEquals(6, stock(cola, -1), 1e-9);
    }

    @Test
    public void dismountGivesTheColasBack() throws Exception {
        assertEquals(0, store.getManifestService().assemblingManifest2(store.getManifestService().generateManifestId(9),
                System.currentTimeMillis() / 1000, new Manifest.ManifestTransaction[]{line(pack, 2)}, 1, ""));
        ChooseProductActivity chooser = fromMenu("商品拆装", 7);
        service.addManifestTransaction(line(pack, 1));

        SaleManifestActivity bill = checkout(chooser);
        bill.findViewById(R.id.sale_manifest_checkout_btn).performClick();

        await(bill::isFinishing);
        assertEquals(1, stock(pack, -1), 1e-9);
        assertEquals(8, stock(cola, -1), 1e-9);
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

    private double stock(Product product, long warehouseId) {
        return store.getFinanceCalculateService().getSingleProductInventoryInfo(product.uuid, "", warehouseId).currentTotalCount;
    }
}
