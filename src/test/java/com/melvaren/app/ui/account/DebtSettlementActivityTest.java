package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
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

import java.util.ArrayList;

/**
 * A customer's receivable and a supplier's payable are settled in cash from their detail: the
 * open bills are cleared and the cash moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DebtSettlementActivityTest {

    private static final String AR = "551C25F2-8DC2-44F1-89ED-852BF7DB8A6C";
    private static final String AP = "FA6313F9-C0F3-4D3A-B55B-FCB8167C6FB8";

    private Application app;
    private ServiceManager store;
    private Product cola;
    private String cash;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        cola = ScreenRun.product(store, ScreenRun.sale(store));
        cash = store.getManifestService().getDefaultCashAccountUuid();
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void receivableIsSettledInCash() throws Exception {
        Contacts ann = ScreenRun.contact(store, "Ann");
        bill(1, ann, AR, 2, 5);
        double before = AccountAdjustActivityTest.balance(store, cash);

        settle(4);

        assertEquals(0, store.getManifestService().getAccountReceivableManifests(ann.getUuid()).length);
        assertEquals(before + 10, AccountAdjustActivityTest.balance(store, cash), 1e-9);
    }

    @Test
    public void payableIsSettledInCash() throws Exception {
        Contacts bob = ScreenRun.contact(store, "Bob");
        bill(0, bob, AP, 3, 2);
        double before = AccountAdjustActivityTest.balance(store, cash);

        settle(5);

        assertEquals(0, store.getManifestService().getAccountPayableManifests(bob.getUuid()).length);
        assertEquals(before - 6, AccountAdjustActivityTest.balance(store, cash), 1e-9);
    }

    private void settle(int debtType) throws Exception {
        CheckoutActivityTest.bindManifestService(app);
        settle(Robolectric.buildActivity(DebtListActivity.class,
                new Intent(app, DebtListActivity.class).putExtra("manifest_type", debtType)).setup().get());
    }

    /** From the debts list of the account tab: the counterparty, all its bills, paid in cash. */
    static void settle(DebtListActivity list) throws Exception {
        ListView rows = (ListView) list.findViewById(R.id.account_debt_lv);
        ScreenRun.waitFor(() -> rows.getAdapter().getCount() >= 2);
        rows.performItemClick(null, 1, 0);
        DebtDetailActivity detail = Robolectric.buildActivity(DebtDetailActivity.class, ScreenRun.started(list)).setup().get();
        ScreenRun.waitFor(() -> ((ListView) detail.findViewById(R.id.debt_detail_lv)).getAdapter() != null);
        detail.findViewById(R.id.debt_detail_pay_btn).performClick();
        // The first settlements show the part-settlement tip before the keyboard.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        detail.findViewById(R.id.debt_keyboard_view).findViewById(R.id.keyboard_ok_tv).performClick();
        DebtSettlementActivity settlement = Robolectric.buildActivity(DebtSettlementActivity.class,
                ScreenRun.started(detail)).setup().get();
        settlement.findViewById(R.id.debt_transaction_pay_btn).performClick();
        settlement.findViewById(R.id.pay_way_cash_ly).performClick();
        CashPayActivity pay = Robolectric.buildActivity(CashPayActivity.class, ScreenRun.started(settlement)).setup().get();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        ScreenRun.waitFor(settlement::isFinishing);
    }

    private void bill(int type, Contacts contact, String account, double count, double price) {
        ManifestService bills = store.getManifestService();
        Manifest.ManifestTransaction line = CheckoutActivityTest.line(store, cola, count, price);
        Payment credit = new Payment();
        credit.paymentUUID = account;
        credit.amount = count * price;
        ArrayList<Payment> payments = new ArrayList<>();
        payments.add(credit);
        ManifestInfo info = new ManifestInfo();
        info.type = type;
        info.id = bills.generateManifestId(type);
        assertEquals(0, bills.insertManifestWithPayments(info, new Manifest.ManifestTransaction[]{line}, 1, 0,
                contact.getUuid(), payments, null));
    }
}
