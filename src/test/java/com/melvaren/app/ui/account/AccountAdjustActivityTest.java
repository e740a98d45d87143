package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The cash account's detail adjusts its balance: the store keeps the entered balance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountAdjustActivityTest {

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void adjustedBalanceIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        ScreenRun.sale(store);
        String cash = store.getManifestService().getDefaultCashAccountUuid();
        AccountDetailActivity detail = cashDetail(app);

        detail.findViewById(R.id.account_detail_adjust_iv).performClick();
        AccountAdjustActivity adjust = Robolectric.buildActivity(AccountAdjustActivity.class,
                ScreenRun.started(detail)).setup().get();
        ((EditText) adjust.findViewById(R.id.account_adjust_amount_et)).setText("50");
        adjust.findViewById(R.id.account_adjust_complete_bt).performClick();
        ScreenRun.waitFor(adjust::isFinishing);

        assertEquals(50, balance(store, cash), 1e-9);
    }

    /** The first cash row of the accounts screen, opened as the screen opens it. */
    static AccountDetailActivity cashDetail(Application app) throws Exception {
        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class,
                new Intent(app, AccountListActivity.class)).setup().get();
        LinearLayout cashRows = (LinearLayout) list.findViewById(R.id.account_cash_container_ll);
        ScreenRun.waitFor(() -> cashRows.getChildCount() > 0);
        cashRows.getChildAt(0).performClick();
        Intent intent = ScreenRun.started(list);
        assertTrue(intent != null);
        return Robolectric.buildActivity(AccountDetailActivity.class, intent).setup().get();
    }

    public static double balance(ServiceManager store, String accountUuid) {
        for (AccountBalance balance : store.getFinanceCalculateService().getAccountBalances()) {
            if (accountUuid.equals(balance.getAccountUUID())) {
                return balance.getBalance();
            }
        }
        throw new AssertionError("no account " + accountUuid);
    }
}
