package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.AccountTransaction;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The cash account's transactions: an income row opens its transaction detail, and deleting the
 * row takes the income back out of the cash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountDetailActivityTest {

    private Application app;
    private ServiceManager store;
    private String cash;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        ScreenRun.sale(store);
        ManifestService bills = store.getManifestService();
        cash = bills.getDefaultCashAccountUuid();
        assertEquals(0, bills.addIncomeExpenses(21, 30, 0, "", cash, 0, "tip"));
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void incomeRowOpensItsDetail() throws Exception {
        AccountDetailActivity detail = AccountAdjustActivityTest.cashDetail(app);
        incomeRow(detail).findViewById(R.id.account_detail_content_view).performClick();
        AccountTransactionDetailActivity shown = Robolectric.buildActivity(AccountTransactionDetailActivity.class,
                ScreenRun.started(detail)).setup().get();

        assertEquals(30, ((MoneyTextView) shown.findViewById(R.id.amount_transaction_detail_tv)).getAmount(), 1e-9);
        assertEquals("tip", ((TextView) shown.findViewById(R.id.remark_transaction_detail_tv)).getText().toString());
    }

    @Test
    public void deletedIncomeLeavesTheCash() throws Exception {
        double before = AccountAdjustActivityTest.balance(store, cash);
        AccountDetailActivity detail = AccountAdjustActivityTest.cashDetail(app);
        incomeRow(detail).findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_not_delete_confirm_tv).performClick();
        ScreenRun.waitFor(() -> AccountAdjustActivityTest.balance(store, cash) != before);

        assertEquals(before - 30, AccountAdjustActivityTest.balance(store, cash), 1e-9);
    }

    /** The row of the income, as the list draws it. */
    static View incomeRow(AccountDetailActivity detail) throws Exception {
        ListView list = (ListView) detail.findViewById(R.id.content_lv);
        int[] row = {-1};
        ScreenRun.waitFor(() -> (row[0] = incomePosition(list)) >= 0);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        View view = rows.getView(row[0], null, list);
        assertTrue(view.findViewById(R.id.account_detail_content_view) != null);
        return view;
    }

    private static int incomePosition(ListView list) {
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            if (item instanceof AccountTransaction && ((AccountTransaction) item).manifestType == 21) {
                return i;
            }
        }
        return -1;
    }
}
