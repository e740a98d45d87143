package com.melvaren.app.ui.storedcard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.AccountAdjustActivityTest;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.CardDiscount;
import com.melvaren.lib.modcore.model.Contacts;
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
import org.robolectric.shadows.ShadowLooper;

/**
 * A customer's stored-value card is recharged in cash from the card screen and the card is
 * returned for cash: the card balance and the cash follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StoredCardManagerActivityTest {

    private Application app;
    private ServiceManager store;
    private ManifestService bills;
    private Contacts ann;
    private String cash;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        bills = store.getManifestService();
        cash = bills.getDefaultCashAccountUuid();
        ann = ScreenRun.contact(store, "Ann");
        CheckoutActivityTest.bindManifestService(app);
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void rechargeInCashRaisesTheCard() throws Exception {
        CardDiscount tier = new CardDiscount();
        tier.amountLower = 100;
        tier.amountUpper = 1000;
        tier.discount = 0.9;
        store.getCardDiscountService().insertCardDiscount(tier);
        double before = AccountAdjustActivityTest.balance(store, cash);
        StoredCardManagerActivity manager = manager(0);

        manager.findViewById(R.id.stored_card_manager_recharge_ll).performClick();
        StoredCardRechargeActivity recharge = Robolectric.buildActivity(StoredCardRechargeActivity.class,
                ScreenRun.started(manager)).setup().get();
        // The discount tiers are loaded when the caption offers the tier's discount.
        TextView caption = (TextView) recharge.findViewById(R.id.after_amount_caption_tv);
        ScreenRun.waitFor(() -> caption.getText().toString().contains("9折"));
        // A gift typed and then cleared gives nothing.
        EditText gift = recharge.findViewById(R.id.recharge_gift_money_et);
        gift.setText("30");
        gift.setText("");
        recharge.findViewById(R.id.recharge_bt).performClick();
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, next(recharge)).setup().get();
        ShadowLooper.idleMainLooper();
        checkout.findViewById(R.id.manifest_op_checkout_btn).performClick();
        pay(next(checkout));
        ScreenRun.waitFor(() -> bills.getStoredValueCardBalance(ann.getUuid()) > 0);

        assertEquals(200, bills.getStoredValueCardBalance(ann.getUuid()), 1e-9);
        assertEquals(before + 200, AccountAdjustActivityTest.balance(store, cash), 1e-9);
    }

    @Test
    public void returnedCardPaysOutInCash() throws Exception {
        assertEquals(0, bills.rechargeStoredValueCard2("", ann.getUuid(), cash, 50, 50));
        double before = AccountAdjustActivityTest.balance(store, cash);
        StoredCardManagerActivity manager = manager(50);

        manager.findViewById(R.id.stored_card_manager_return_card_tv).performClick();
        pay(next(manager));
        ScreenRun.waitFor(() -> bills.getStoredValueCardBalance(ann.getUuid()) == 0);

        assertEquals(before - 50, AccountAdjustActivityTest.balance(store, cash), 1e-9);
    }

    /** The card screen as the customer's detail opens it. */
    private StoredCardManagerActivity manager(double balance) throws Exception {
        Intent intent = new Intent(app, StoredCardManagerActivity.class).putExtra("extra.contacts", ann)
                .putExtra("extra.amount", balance);
        StoredCardManagerActivity manager = Robolectric.buildActivity(StoredCardManagerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return manager;
    }

    /** Cash paid in full on the cash screen, and the card operation confirmed. */
    private static void pay(Intent intent) throws Exception {
        CashPayActivity pay = Robolectric.buildActivity(CashPayActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Intent next(Activity from) throws Exception {
        Intent[] started = new Intent[1];
        ScreenRun.waitFor(() -> (started[0] = ScreenRun.started(from)) != null
                || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}
