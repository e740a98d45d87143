package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Other income booked from the cash account's detail raises the cash; other expense booked from
 * the accounts screen lowers it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AddOtherCashBalanceActivityTest {

    private Application app;
    private ServiceManager store;
    private String cash;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        ScreenRun.sale(store);
        cash = store.getManifestService().getDefaultCashAccountUuid();
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void incomeRaisesCash() throws Exception {
        double before = AccountAdjustActivityTest.balance(store, cash);
        AccountDetailActivity detail = AccountAdjustActivityTest.cashDetail(app);
        detail.findViewById(R.id.account_detail_bottom_tv).performClick();
        AddOtherCashBalanceActivity screen = Robolectric.buildActivity(AddOtherCashBalanceActivity.class,
                ScreenRun.started(detail)).setup().get();
        screen.findViewById(R.id.income_other_cash_cb).performClick();
        book(screen, "3", "0");

        assertEquals(before + 30, AccountAdjustActivityTest.balance(store, cash), 1e-9);
    }

    @Test
    public void expenseLowersCash() throws Exception {
        double before = AccountAdjustActivityTest.balance(store, cash);
        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class,
                new Intent(app, AccountListActivity.class)).setup().get();
        ScreenRun.waitFor(() -> list.findViewById(R.id.account_pen_tv) != null);
        list.findViewById(R.id.account_pen_tv).performClick();
        AddOtherCashBalanceActivity screen = Robolectric.buildActivity(AddOtherCashBalanceActivity.class,
                ScreenRun.started(list)).setup().get();
        book(screen, "4");

        assertEquals(before - 4, AccountAdjustActivityTest.balance(store, cash), 1e-9);
    }

    /** Waits for the account pages, types the amount and confirms. */
    static void book(AddOtherCashBalanceActivity screen, String... digits) throws Exception {
        ViewGroup pager = (ViewGroup) screen.findViewById(R.id.type_other_cash_vp);
        ScreenRun.waitFor(() -> pager.getChildCount() > 0);
        View keyboard = screen.findViewById(R.id.keyboard_other_cash_nkv);
        for (String digit : digits) {
            Screens.key(keyboard, digit).performClick();
        }
        keyboard.findViewById(R.id.keyboard_ok_tv).performClick();
        ScreenRun.waitFor(screen::isFinishing);
    }
}
