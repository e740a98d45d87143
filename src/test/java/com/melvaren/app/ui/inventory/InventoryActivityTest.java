package com.melvaren.app.ui.inventory;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.product.ProductDetailActivity;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The inventory screen as the settings and more-operations menus open it: after a purchase of 10
 * colas at 2 and a sale of 2, the list shows the stock and average cost the native core computes,
 * the month's purchase and shipment amounts and the stock's worth, and a row opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InventoryActivityTest {

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void listAndDetailShowStockAfterBills() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        ScreenRun.sale(store);

        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        InventoryActivity.start(settings);
        InventoryActivity inventory = next(settings, InventoryActivity.class);
        RecyclerView rows = inventory.findViewById(R.id.inventory_product_lv);
        await(() -> rows.getChildCount() > 0);
        View row = rows.getChildAt(0);
        assertEquals("Cola", text(row, R.id.item_inventory_name_tv));
        assertEquals("8", text(row, R.id.item_inventory_stock_tv));
        assertEquals("2.00", text(row, R.id.item_inventory_cost_price_tv));
        View screen = inventory.getWindow().getDecorView();
        await(() -> "20.00".equals(text(screen, R.id.purchase_head_amount_tv))
                && "6.00".equals(text(screen, R.id.shipment_amount_tv)));
        assertEquals("16.00", text(screen, R.id.total_inventory_amount_tv));

        row.performClick();
        ProductDetailActivity detail = next(inventory, ProductDetailActivity.class);
        TextView count = detail.findViewById(R.id.product_detail_count_tv);
        await(() -> "8".contentEquals(count.getText()));
    }

    /**
     * Stock per warehouse: 10 colas bought into the default warehouse and 4 into a second one;
     * the list shows the first warehouse's stock, and picking the second in the title's
     * warehouse selector shows its own.
     */
    @Test
    public void warehouseSelectorShowsItsStock() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Warehouse second = new Warehouse();
        second.warehouseName = "二号仓";
        assertEquals(0, store.getWarehouseService().insertWarehouse(second));
        Warehouse[] warehouses = store.getWarehouseService().getWarehouses();
        Product cola = product(store);
        ScreenRun.bill(store, cola, 0, 10, 2);
        purchase(store, cola, warehouses[1].warehouseID, 4, 2);

        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        InventoryActivity.start(settings);
        InventoryActivity inventory = next(settings, InventoryActivity.class);
        RecyclerView rows = inventory.findViewById(R.id.inventory_product_lv);
        await(() -> rows.getChildCount() > 0);
        assertEquals("10", text(rows.getChildAt(0), R.id.item_inventory_stock_tv));

        inventory.findViewById(R.id.title_ware_house_ll).performClick();
        RecyclerView choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_window_rv);
        await(() -> choices.getChildCount() == 2);
        assertEquals("二号仓", text(choices.getChildAt(1), R.id.item_pop_tv));
        choices.getChildAt(1).performClick();
        await(() -> "4".equals(text(rows.getChildAt(0), R.id.item_inventory_stock_tv)));
        assertEquals("二号仓", text(inventory.getWindow().getDecorView(), R.id.center_title_tv));
    }

    private static Product product(ServiceManager store) {
        Product cola = new Product();
        cola.name = "Cola";
        cola.unitUUID = ServiceManager.generateUUID();
        assertEquals(0, store.getProductService().insertProductWithBeginningInfos(cola, new ArrayList<BeginningInventoryInfo>()));
        return cola;
    }

    private static void purchase(ServiceManager store, Product product, long warehouseId, double count, double price) {
        ManifestService bills = store.getManifestService();
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.setProductUUID(product.uuid);
        line.setProductUnitUUID(product.unitUUID);
        line.setProductCount(count);
        line.setProductPrice(price);
        line.setProductDiscount(1);
        line.warehouseID = warehouseId;
        Payment cash = new Payment();
        cash.paymentUUID = bills.getDefaultCashAccountUuid();
        cash.amount = count * price;
        ManifestInfo info = new ManifestInfo();
        info.id = bills.generateManifestId(0);
        assertEquals(0, bills.insertManifestWithPayments(info, new Manifest.ManifestTransaction[]{line}, 1, 0, "",
                new ArrayList<>(Collections.singletonList(cash)), null));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
