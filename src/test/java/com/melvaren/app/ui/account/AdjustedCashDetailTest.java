package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.httprequest.StubServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Cash adjusted to 50 on its detail screen, then an other income of 30 and an expense of 4 booked
 * there: the open accounts tab shows the new cash of 76 at once, and the cash account's detail,
 * opened again from the tab, shows the same balance; the income edited there to 20, then deleted,
 * shows at once on the tab as 66, then 46.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdjustedCashDetailTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void detailOfAdjustedCashAgreesWithTheTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = ScreenRun.mainScreen(app);
        main.findViewById(R.id.tab_account_rb).performClick();
        AccountDetailActivity detail = cashDetail(main);

        detail.findViewById(R.id.account_detail_adjust_iv).performClick();
        AccountAdjustActivity adjust = open(detail, AccountAdjustActivity.class);
        ((EditText) adjust.findViewById(R.id.account_adjust_amount_et)).setText("50");
        adjust.findViewById(R.id.account_adjust_complete_bt).performClick();
        ScreenRun.waitFor(adjust::isFinishing);
        book(detail, true, "3", "0");
        book(detail, false, "4");
        MoneyTextView cash = main.findViewById(R.id.account_list_cash_total_amount_tv);
        ScreenRun.waitFor(() -> cash.getAmount() == 76);

        AccountDetailActivity reopened = cashDetail(main);
        MoneyTextView balance = reopened.findViewById(R.id.account_detail_balance_tv);
        ScreenRun.waitFor(() -> balance.getAmount() != 0);
        assertEquals(76, balance.getAmount(), 1e-6);

        AccountDetailActivityTest.incomeRow(reopened).findViewById(R.id.iv_edit).performClick();
        AddOtherCashBalanceActivityTest.book(open(reopened, AddOtherCashBalanceActivity.class), "2", "0");
        ScreenRun.waitFor(() -> cash.getAmount() == 66);
        AccountDetailActivityTest.incomeRow(reopened).findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_not_delete_confirm_tv).performClick();
        ScreenRun.waitFor(() -> cash.getAmount() == 46);
    }

    /** The accounts tab's first cash row (现金), opened as the tab opens it. */
    private static AccountDetailActivity cashDetail(MainActivity main) throws Exception {
        LinearLayout cashRows = main.findViewById(R.id.account_cash_container_ll);
        ScreenRun.waitFor(() -> cashRows.getChildCount() > 0);
        cashRows.getChildAt(0).performClick();
        return open(main, AccountDetailActivity.class);
    }

    /** The detail's 记一笔: an other income or expense of the amount typed, confirmed. */
    private static void book(AccountDetailActivity detail, boolean income, String... digits) throws Exception {
        detail.findViewById(R.id.account_detail_bottom_tv).performClick();
        AddOtherCashBalanceActivity screen = open(detail, AddOtherCashBalanceActivity.class);
        if (income) {
            screen.findViewById(R.id.income_other_cash_cb).performClick();
        }
        AddOtherCashBalanceActivityTest.book(screen, digits);
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        ScreenRun.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Screens.next(from, screen);
    }
}
