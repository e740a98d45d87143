package com.melvaren.app.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A stock count made on the product screens is saved from the bill screen, and the counted
 * quantity becomes the stock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SaleManifestActivityTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void stockCountSetsStock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalStore.prepare(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        Product cola = ScreenRun.cola(store);
        ManifestOperateService service = CheckoutActivityTest.bindManifestService(app);
        ScreenRun.cashBill(store, service, 0, CheckoutActivityTest.line(store, cola, 5, 2), 10);
        // The count as the counting screens leave it: 3 found where 5 were booked.
        long warehouseId = store.getWarehouseService().getWarehouses()[0].warehouseID;
        service.startCountManifest();
        CountingTransaction counted = new CountingTransaction();
        counted.productUUID = cola.uuid;
        counted.productName = cola.name;
        counted.unitUUID = cola.unitUUID;
        counted.warehouseID = warehouseId;
        counted.productCountBefore = 5;
        counted.averagePriceBefore = 2;
        counted.productCountAfter = 3;
        counted.averagePriceAfter = 2;
        service.removeCountingTransactions(java.util.Collections.singletonList(counted));

        SaleManifestActivity screen = Robolectric.buildActivity(SaleManifestActivity.class,
                new Intent(app, SaleManifestActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.sale_manifest_checkout_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertEquals(3, store.getFinanceCalculateService()
                .getSingleProductInventoryInfo(cola.uuid, "", -1).currentTotalCount, 1e-9);
    }
}
