package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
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
 * A sale in the cart goes through checkout and cash payment, as the screens run it, and the bill
 * saved by the native core lowers the stock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CheckoutActivityTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void cashSaleLowersStock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalStore.prepare(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        Product cola = ScreenRun.cola(store);
        ManifestOperateService service = bindManifestService(app);
        ScreenRun.cashBill(store, service, 0, line(store, cola, 5, 2), 10);
        // The cart as the product screens leave it: a sale of 2.
        service.startAddManifest(1);
        service.addManifestTransaction(line(store, cola, 2, 3));

        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class,
                new Intent(app, CheckoutActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        checkout.findViewById(R.id.manifest_op_checkout_btn).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CashPayActivity.class.getName(), next.getComponent().getClassName());
        CashPayActivity pay = Robolectric.buildActivity(CashPayActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // The first OK fills in the amount due, the second pays it.
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        for (int i = 0; i < 100 && !checkout.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(checkout.isFinishing());
        assertEquals(3, store.getFinanceCalculateService()
                .getSingleProductInventoryInfo(cola.uuid, "", -1).currentTotalCount, 1e-9);
    }

    public static ManifestOperateService bindManifestService(Application app) {
        Intent intent = ManifestOperateService.createIntent(app);
        ManifestOperateService.ManifestBinder binder = (ManifestOperateService.ManifestBinder)
                Robolectric.buildService(ManifestOperateService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ManifestOperateService.class), binder);
        return binder.getService();
    }

    public static Manifest.ManifestTransaction line(ServiceManager store, Product product, double count, double price) {
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.productUUID = product.uuid;
        line.productUnitUUID = product.unitUUID;
        line.productName = product.name;
        line.productCount = count;
        line.productPrice = price;
        line.setProductDiscount(1);
        line.warehouseID = store.getWarehouseService().getWarehouses()[0].warehouseID;
        return line;
    }
}
