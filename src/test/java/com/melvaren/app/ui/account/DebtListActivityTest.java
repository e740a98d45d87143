package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Payment;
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
 * A sale on credit shows its customer in the receivables list, and the customer's row opens the
 * unpaid bills.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DebtListActivityTest {

    private static final String CREDIT_SALE = "551C25F2-8DC2-44F1-89ED-852BF7DB8A6C";

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void creditSaleIsListedAsReceivable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalStore.prepare(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        Product cola = ScreenRun.cola(store);
        Contacts ann = ScreenRun.contact(store, "Ann");
        ManifestOperateService service = Robolectric.buildService(ManifestOperateService.class).create().get();
        ScreenRun.cashBill(store, service, 0, CheckoutActivityTest.line(store, cola, 4, 2), 8);
        service.startAddManifest(1);
        service.setContacts(ann);
        service.addManifestTransaction(CheckoutActivityTest.line(store, cola, 4, 5));
        Payment credit = new Payment();
        credit.paymentUUID = CREDIT_SALE;
        credit.amount = 20;
        service.addPayment(credit);
        service.finishManifest(false);

        // As the account tab's receivables row opens it (DebtListActivity.launch).
        Intent intent = new Intent(app, DebtListActivity.class).putExtra("manifest_type", 4)
                .putExtra("manifest_debt_amount", 20d);
        DebtListActivity screen = Robolectric.buildActivity(DebtListActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.account_debt_lv);
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The customers of the rows are looked up in the background.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Row 0 is the header.
        assertTrue(list.getAdapter().getCount() >= 2);
        list.performItemClick(null, 1, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DebtDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ann.getUuid(), ((Contacts) next.getParcelableExtra("contacts")).getUuid());
    }
}
