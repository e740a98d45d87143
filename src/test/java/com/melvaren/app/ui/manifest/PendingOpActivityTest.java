package com.melvaren.app.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Two sales are held from checkout; from the pending screen the one on the tapped row is checked
 * out with cash and the other is deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PendingOpActivityTest {

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void heldSaleIsCheckedOutAndAnotherDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        ManifestService bills = store.getManifestService();
        Product cola = ScreenRun.cola(store);
        ManifestOperateService service = CheckoutActivityTest.bindManifestService(app);
        ScreenRun.cashBill(store, service, 0, CheckoutActivityTest.line(store, cola, 10, 2), 20);
        hold(app, service, store, cola, 2);
        hold(app, service, store, cola, 3);
        assertEquals(2, bills.getStashManifestCount(false));

        // The intent PendingOpActivity.start builds.
        PendingOpActivity pending = Robolectric.buildActivity(PendingOpActivity.class,
                new Intent(app, PendingOpActivity.class)).setup().get();
        final ListView list = (ListView) pending.findViewById(R.id.activity_manifest_pending_lv);
        Screens.await(() -> list.getAdapter() != null && list.getCount() == 3);
        // Row 0 is the day header; the held sales follow it.
        Manifest shown = (Manifest) list.getItemAtPosition(1);
        Manifest other = (Manifest) list.getItemAtPosition(2);
        // Swipe menu of row 1: delete, continue adding, check out.
        menuItem(list, 1, 2).performClick();
        CheckoutActivity checkout = Screens.next(pending, CheckoutActivity.class);
        ShadowLooper.idleMainLooper();
        checkout.findViewById(R.id.manifest_op_checkout_btn).performClick();
        CashPayActivity pay = Screens.next(checkout, CashPayActivity.class);
        ShadowLooper.idleMainLooper();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        Screens.await(checkout::isFinishing);

        double sold = shown.getAmount() / 3;
        assertEquals(10 - sold, store.getFinanceCalculateService()
                .getSingleProductInventoryInfo(cola.uuid, "", -1).currentTotalCount, 1e-9);
        Screens.await(() -> bills.getStashManifestCount(false) == 1 && list.getCount() == 2);
        assertEquals(other.getId(), ((Manifest) list.getItemAtPosition(1)).getId());

        menuItem(list, 1, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(pending::isFinishing);
        assertEquals(0, bills.getStashManifestCount(false));
        assertEquals(10 - sold, store.getFinanceCalculateService()
                .getSingleProductInventoryInfo(cola.uuid, "", -1).currentTotalCount, 1e-9);
    }

    @Test
    public void tapOnDayHeaderKeepsHeldSaleShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        hold(app, CheckoutActivityTest.bindManifestService(app), store, ScreenRun.cola(store), 2);
        PendingOpActivity pending = Robolectric.buildActivity(PendingOpActivity.class,
                new Intent(app, PendingOpActivity.class)).setup().get();
        final ListView list = (ListView) pending.findViewById(R.id.activity_manifest_pending_lv);
        Screens.await(() -> list.getAdapter() != null && list.getCount() == 2);

        // Row 0 is the day header, a String; a tap on it opens nothing.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(pending).getNextStartedActivity());
        assertFalse(pending.isFinishing());
        assertTrue(list.getItemAtPosition(1) instanceof Manifest);
    }

    /** A sale of count colas at 3 in the cart, held with the checkout screen's pending button. */
    private static void hold(Application app, ManifestOperateService service, ServiceManager store,
                             Product cola, double count) {
        service.startAddManifest(1);
        service.addManifestTransaction(CheckoutActivityTest.line(store, cola, count, 3));
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class,
                new Intent(app, CheckoutActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        checkout.findViewById(R.id.manifest_op_pending_btn).performClick();
        assertTrue(checkout.isFinishing());
    }

    private static View menuItem(ListView list, int position, int index) {
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        return ((ViewGroup) row.getChildAt(1)).getChildAt(index);
    }
}
