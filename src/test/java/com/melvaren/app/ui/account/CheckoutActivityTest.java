package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.LocalStore;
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

/**
 * A sale in the cart goes through checkout and cash payment, as the screens run it, and the bill
 * saved by the native core lowers the stock; a discount typed at checkout is taken off the cash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CheckoutActivityTest {

    private Application app;
    private ServiceManager store;
    private Product cola;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocalStore.prepare(app);
        store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        cola = ScreenRun.cola(store);
        ManifestOperateService service = bindManifestService(app);
        ScreenRun.cashBill(store, service, 0, line(store, cola, 5, 2), 10);
        // The cart as the product screens leave it: a sale of 2.
        service.startAddManifest(1);
        service.addManifestTransaction(line(store, cola, 2, 3));
    }

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void cashSaleLowersStock() throws Exception {
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class,
                new Intent(app, CheckoutActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        payInCash(checkout);

        assertEquals(3, store.getFinanceCalculateService()
                .getSingleProductInventoryInfo(cola.uuid, "", -1).currentTotalCount, 1e-9);
    }

    @Test
    public void discountIsTakenOffWhatIsPaid() throws Exception {
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class,
                new Intent(app, CheckoutActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        checkout.findViewById(R.id.manifest_op_discount_btn).performClick();
        View keyboard = checkout.findViewById(R.id.checkout_keyboard_view);
        Screens.key(keyboard, "8").performClick();
        keyboard.findViewById(R.id.keyboard_ok_tv).performClick();
        MoneyTextView due = (MoneyTextView) checkout.findViewById(R.id.checkout_final_price_tv);
        ScreenRun.waitFor(() -> Math.abs(due.getAmount() - 4.8) < 1e-9);
        payInCash(checkout);

        // 10 paid for the purchase, 4.80 taken for the sale of 6 at 8折
        String cash = store.getManifestService().getDefaultCashAccountUuid();
        assertEquals(-5.2, AccountAdjustActivityTest.balance(store, cash), 1e-9);
    }

    /** Checkout's cash button, then the amount due paid on the cash screen. */
    private void payInCash(CheckoutActivity checkout) throws Exception {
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
