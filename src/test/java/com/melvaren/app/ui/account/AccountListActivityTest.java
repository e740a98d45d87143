package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.ServiceManager;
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
 * The accounts screen shows the cash that a purchase paid out, and a cash account opens its detail
 * and transactions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountListActivityTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void cashBalanceFollowsBills() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalStore.prepare(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        Product cola = ScreenRun.cola(store);
        ManifestOperateService service = Robolectric.buildService(ManifestOperateService.class).create().get();
        ScreenRun.cashBill(store, service, 0, CheckoutActivityTest.line(store, cola, 4, 2), 8);

        AccountListActivity screen = Robolectric.buildActivity(AccountListActivity.class,
                new Intent(app, AccountListActivity.class)).setup().get();
        LinearLayout cashRows = (LinearLayout) screen.findViewById(R.id.account_cash_container_ll);
        for (int i = 0; i < 100 && cashRows.getChildCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertTrue(cashRows.getChildCount() > 0);
        assertEquals(-8, ((MoneyTextView) screen.findViewById(R.id.account_list_cash_total_amount_tv)).getAmount(), 1e-9);
        cashRows.getChildAt(0).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountDetailActivity.class.getName(), detail.getComponent().getClassName());
        Robolectric.buildActivity(AccountDetailActivity.class, detail).setup();
        ShadowLooper.idleMainLooper();
    }
}
