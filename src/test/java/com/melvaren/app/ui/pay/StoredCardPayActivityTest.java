package com.melvaren.app.ui.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.service.ManifestOperateService;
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
 * A member's sale is paid from the stored-value card: the card balance pays the bill; a card
 * that holds too little is refused and no bill is saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StoredCardPayActivityTest {

    private Application app;
    private ServiceManager store;
    private ManifestService bills;
    private Contacts ann;
    private Product cola;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        bills = store.getManifestService();
        cola = ScreenRun.product(store, ScreenRun.sale(store));
        ann = ScreenRun.contact(store, "Ann");
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void cardPaysTheSale() throws Exception {
        assertEquals(0, bills.rechargeStoredValueCard2("", ann.getUuid(), bills.getDefaultCashAccountUuid(), 50, 50));
        StoredCardPayActivity screen = payScreen();
        screen.findViewById(R.id.stored_card_keyboard_view).findViewById(R.id.keyboard_ok_tv).performClick();
        ScreenRun.waitFor(screen::isFinishing);

        assertEquals(44, bills.getStoredValueCardBalance(ann.getUuid()), 1e-9);
        assertEquals(2, bills.getAllManifests(0, 10, sales()).length);
    }

    @Test
    public void cardShortOfTheSaleIsRefused() throws Exception {
        assertEquals(0, bills.rechargeStoredValueCard2("", ann.getUuid(), bills.getDefaultCashAccountUuid(), 5, 5));
        StoredCardPayActivity screen = payScreen();
        screen.findViewById(R.id.stored_card_keyboard_view).findViewById(R.id.keyboard_ok_tv).performClick();

        assertFalse(screen.isFinishing());
        assertEquals(1, bills.getAllManifests(0, 10, sales()).length);
        assertEquals(5, bills.getStoredValueCardBalance(ann.getUuid()), 1e-9);
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
    }

    /** Ann's cart of two colas at 3, and the card payment screen with her balance loaded. */
    private StoredCardPayActivity payScreen() throws Exception {
        ManifestOperateService service = CheckoutActivityTest.bindManifestService(app);
        service.startAddManifest(1);
        service.setContacts(ann);
        service.addManifestTransaction(CheckoutActivityTest.line(store, cola, 2, 3));
        StoredCardPayActivity screen = Robolectric.buildActivity(StoredCardPayActivity.class,
                new Intent(app, StoredCardPayActivity.class)).setup().get();
        MoneyTextView balance = (MoneyTextView) screen.findViewById(R.id.less_money_stored_card_checkout_tv);
        ScreenRun.waitFor(() -> balance.getAmount() > 0);
        return screen;
    }

    private static ManifestCondition sales() {
        ManifestCondition condition = new ManifestCondition();
        condition.manifestTypes = new int[]{1};
        return condition;
    }
}
