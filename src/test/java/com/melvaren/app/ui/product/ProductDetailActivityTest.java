package com.melvaren.app.ui.product;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The stock detail opened from the inventory list reads the product's stock in the list's
 * warehouse from the native core: after a purchase of 3 at 4.5 it shows 3 on hand worth 13.5.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProductDetailActivityTest {

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void detailShowsStockComputedAfterPurchase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Product product = new Product();
        product.name = "绿茶";
        product.unit = "瓶";
        product.unitUUID = ServiceManager.generateUUID();
        assertEquals(0, store.getProductService().insertProductWithBeginningInfos(product, new ArrayList<BeginningInventoryInfo>()));
        Warehouse warehouse = store.getWarehouseService().getWarehouses()[0];
        ManifestOperateService bills = ((ManifestOperateService.ManifestBinder) Robolectric
                .buildService(ManifestOperateService.class).create().get()
                .onBind(ManifestOperateService.createIntent(context))).getService();
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.productUUID = product.uuid;
        line.productUnitUUID = product.unitUUID;
        line.productName = product.name;
        line.productCount = 3;
        line.productPrice = 4.5;
        line.warehouseID = warehouse.warehouseID;
        assertNotNull(ScreenRun.cashBill(store, bills, 0, line, 13.5));

        // the row the inventory list hands over names the product and its unit
        InventoryDetail row = new InventoryDetail();
        row.setProductUUID(product.uuid);
        row.setProductUnitUUID(product.unitUUID);
        row.setProductName(product.name);
        Activity inventoryTab = Robolectric.buildActivity(Activity.class).setup().get();
        ProductDetailActivity.start(inventoryTab, row, warehouse.warehouseID,
                new ArrayList<>(Arrays.asList(store.getWarehouseService().getWarehouses())));
        ProductDetailActivity detail = next(inventoryTab, ProductDetailActivity.class);

        TextView count = detail.findViewById(R.id.product_detail_count_tv);
        TextView worth = detail.findViewById(R.id.product_detail_total_price_tv);
        await(() -> "3".contentEquals(count.getText()));
        assertEquals("13.50", worth.getText().toString().replace("¥", "").trim());
    }
}
