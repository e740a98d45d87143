package com.melvaren.app.ui.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.service.MsSettleService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubserver.PayResults;

/**
 * The CMBC QR payment of a sale asks the payment server for a code; the server takes no payment,
 * so the screen offers retry or give up, and giving up saves no bill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MSPayQrCodeActivityTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void unpaidQrCodeIsGivenUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceManager store = ScreenRun.signedInOwnerStore(app);
        Product cola = ScreenRun.product(store, ScreenRun.sale(store));
        ManifestOperateService service = CheckoutActivityTest.bindManifestService(app);
        service.startAddManifest(1);
        service.addManifestTransaction(CheckoutActivityTest.line(store, cola, 1, 3));

        // As the CMBC scan screen's function button opens it for WeChat.
        MSPayQrCodeActivity screen = Robolectric.buildActivity(MSPayQrCodeActivity.class,
                new Intent(app, MSPayQrCodeActivity.class).putExtra("key_value_entrance_type", 3)
                        .putExtra("extra.tradeType", 1)).setup().get();
        ScreenRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "放弃".contentEquals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ManifestCondition sales = new ManifestCondition();
        sales.manifestTypes = new int[]{1};
        assertEquals(1, store.getManifestService().getAllManifests(0, 10, sales).length);
    }

    /**
     * A sale's payment was found, and the pay screen sent its stop on leaving; the next sale's query
     * finds the customer still paying, then paid, and reports the payment, not a failure. The
     * service is driven as MsPayPresenter drives it, its starts reaching the one live service.
     */
    @Test
    public void stopAfterAFinishedQueryLeavesTheNextQueryWaiting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScreenRun.signedInOwnerStore(app);
        PayResults.answer(server.getServer(), 10000, 31004, 10000);
        List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("action.getPayResult"));
        ServiceController<MsSettleService> settle = Robolectric.buildService(MsSettleService.class).create();

        MsSettleService.queryPayResult(app, "S-1");
        settle.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        waitForResults(results, 1);
        MsSettleService.stopQuery(app);
        settle.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        MsSettleService.queryPayResult(app, "S-2");
        settle.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        waitForResults(results, 2);
        settle.destroy();

        assertEquals("收款成功", results.get(1).getStringExtra("extra.resultDesc"));
        assertTrue(results.get(1).getBooleanExtra("extra.result", false));
    }

    /** The query polls on its own clock (a wait of 6 s, then 4.5 s), longer than ScreenRun.waitFor allows. */
    private static void waitForResults(List<Intent> results, int count) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; results.size() < count; Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
