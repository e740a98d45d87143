package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Account;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A clerk's advance for a purchase is listed on the advances screen, its detail shows the
 * transaction, and settling it in cash clears it; the open accounts screen shows the lower cash
 * at once. From the main screen's 账户 tab, 应收, 应付 and 垫付 are rows of their name and amount that
 * open the settlements, each figure stands under its name, a 0 bank or wallet total is not shown
 * (also once the role changes), a role without the cash, receivable and payable rights sees none
 * of those figures, and the tab has no 返回.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettlePayAdvanceActivityTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void advanceIsSettledInCash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        String sale = ScreenRun.sale(store);
        String advance = advanceAccount(store);
        purchasePaidBy(store, store.getManifestService().getManifest(sale).manifestTransactions[0], advance, 12);
        double advanced = AccountAdjustActivityTest.balance(store, advance);
        double cash = AccountAdjustActivityTest.balance(store, store.getManifestService().getDefaultCashAccountUuid());

        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class,
                new Intent(app, AccountListActivity.class)).setup().get();
        ScreenRun.waitFor(() -> list.findViewById(R.id.account_advance_ll).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.account_advance_ll).performClick();
        settle(list, advance);
        MoneyTextView shown = list.findViewById(R.id.account_list_cash_total_amount_tv);
        ScreenRun.waitFor(() -> shown.getAmount() == cash - Math.abs(advanced));

        assertEquals(0, AccountAdjustActivityTest.balance(store, advance), 1e-9);
        assertEquals(cash - Math.abs(advanced), AccountAdjustActivityTest.balance(store,
                store.getManifestService().getDefaultCashAccountUuid()), 1e-9);
    }

    @Test
    public void tabRowsOpenTheSettlements() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = ScreenRun.mainScreen(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        ManifestService bills = store.getManifestService();
        Manifest.ManifestTransaction line = bills.getManifest(ScreenRun.sale(store)).manifestTransactions[0];
        ScreenRun.creditSale(bills, ScreenRun.contact(store, "Ann"), line, 6);
        ScreenRun.paidBill(bills, 0, line, ScreenRun.contact(store, "Bob").getUuid(), "FA6313F9-C0F3-4D3A-B55B-FCB8167C6FB8", 6);
        String advance = advanceAccount(store);
        ScreenRun.paidBill(bills, 0, line, "", advance, 6);
        main.findViewById(R.id.tab_account_rb).performClick();
        assertFalse(main.findViewById(R.id.fragment_account_title_back_iv).isShown());

        tap(main, R.id.account_ar_ll, "应收", R.id.account_ar_amount_tv);
        DebtSettlementActivityTest.settle(Screens.next(main, DebtListActivity.class));
        MoneyTextView receivable = main.findViewById(R.id.account_ar_amount_tv);
        ScreenRun.waitFor(() -> receivable.getAmount() == 0);
        tap(main, R.id.account_ap_ll, "应付", R.id.account_ap_amount_tv);
        DebtSettlementActivityTest.settle(Screens.next(main, DebtListActivity.class));
        MoneyTextView payable = main.findViewById(R.id.account_ap_amount_tv);
        ScreenRun.waitFor(() -> payable.getAmount() == 0);
        tap(main, R.id.account_advance_ll, "垫付", R.id.account_advance_amount_tv);
        settle(main, advance);
        ScreenRun.waitFor(() -> !main.findViewById(R.id.account_advance_amount_tv).isShown());

        String[] names = {"净资产", "总资产", "总负债", "现金账户", "优惠券", "债权账户", "负债账户"};
        int[] figures = {R.id.account_list_net_assets_tv, R.id.account_list_assets_tv, R.id.account_list_debt_tv,
                R.id.account_list_cash_total_amount_tv, R.id.account_list_coupon_total_amount_tv,
                R.id.account_list_receipt_debt_total_amount_tv, R.id.account_list_pay_debt_total_amount_tv};
        for (int i = 0; i < figures.length; i++) {
            View figure = main.findViewById(figures[i]);
            ViewGroup section = (ViewGroup) figure.getParent();
            assertTrue(figure.isShown());
            assertEquals(names[i], ((TextView) section.getChildAt(section.indexOfChild(figure) - 1)).getText().toString());
        }
        assertFalse(main.findViewById(R.id.account_list_bank_total_amount_tv).isShown());
        assertFalse(main.findViewById(R.id.account_list_wallet_total_amount_tv).isShown());

        Role role = store.getPermissionService().findRoleByUserId(UserManager.getInstance(app).getCurrentSession().getUserInfo().getUserId());
        role.displayCashAccount = false;
        role.displayDebitAccount = false;
        role.displayCreditAccount = false;
        RolePermissions.updateRole(role);
        int[] hidden = {R.id.account_list_cash_total_amount_tv, R.id.account_cash_container_ll,
                R.id.account_list_receipt_debt_total_amount_tv, R.id.account_ar_ll,
                R.id.account_list_pay_debt_total_amount_tv, R.id.account_ap_ll,
                R.id.account_list_bank_total_amount_tv, R.id.account_list_wallet_total_amount_tv};
        for (int id : hidden) {
            ScreenRun.waitFor(() -> !main.findViewById(id).isShown());
        }
    }

    /** The tab's row, shown at a phone's size with its name and its amount, tapped. */
    private static void tap(MainActivity main, int row, String name, int amount) throws Exception {
        View view = main.findViewById(row);
        ScreenRun.waitFor(() -> {
            ScreenRun.layout(main);
            return view.isShown() && view.getHeight() > 0 && ((MoneyTextView) view.findViewById(amount)).getAmount() != 0;
        });
        assertNotNull(Screens.key(view, name));
        view.performClick();
    }

    /** A clerk's advance account, as the advance screens read it: "<label> <userId>". */
    private static String advanceAccount(ServiceManager store) {
        Account account = new Account();
        account.setAccountName("垫付 " + LocalStore.USER_ID);
        account.setAccountCode("2202002001");
        account.setAccountType("advance");
        account.setAccountParentUUID("64E17934-8165-11E7-8E01-CDF416F2D40F");
        assertEquals(0, store.getAccountService().insertAccount(account));
        String advance = null;
        for (Account a : store.getAccountService().queryAccounts()) {
            if (a.getAccountName().equals(account.getAccountName())) {
                advance = a.uuid;
            }
        }
        return advance;
    }

    /** The advances screen that the advance row opened: the advance's detail, settled in cash. */
    private static void settle(Activity from, String uuid) throws Exception {
        PayAdvanceListActivity advances = Robolectric.buildActivity(PayAdvanceListActivity.class,
                ScreenRun.started(from)).setup().get();
        RecyclerView rows = (RecyclerView) advances.findViewById(R.id.pay_advance_rv);
        ScreenRun.waitFor(() -> {
            rows.measure(0, 0);
            rows.layout(0, 0, 480, 800);
            return rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1) != null;
        });
        View row = null;
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View item = rows.findViewHolderForAdapterPosition(i).itemView;
            if (uuid.equals(((com.melvaren.lib.modcore.model.AccountBalance) item.getTag()).getAccountUUID())) {
                row = item;
            }
        }
        row.performClick();
        AccountDetailActivity detail = Robolectric.buildActivity(AccountDetailActivity.class,
                ScreenRun.started(advances)).setup().get();
        ListView transactions = (ListView) detail.findViewById(R.id.content_lv);
        ScreenRun.waitFor(() -> ((HeaderViewListAdapter) transactions.getAdapter()).getWrappedAdapter().getCount() > 0);
        detail.findViewById(R.id.account_detail_bottom_tv).performClick();
        SettlePayAdvanceActivity settle = Robolectric.buildActivity(SettlePayAdvanceActivity.class,
                ScreenRun.started(detail)).setup().get();
        settle.findViewById(R.id.settle_btn).performClick();
        ScreenRun.waitFor(settle::isFinishing);
    }

    private static void purchasePaidBy(ServiceManager store, Manifest.ManifestTransaction line, String account, double amount) {
        line.setProductCount(amount / 2);
        line.setProductPrice(2);
        ScreenRun.paidBill(store.getManifestService(), 0, line, "", account, amount);
    }
}
