package com.melvaren.app.ui.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A scanned payment code for a sale goes to the payment server, which never takes a payment here;
 * the settlement screen shows the failure with its retry bar, and no bill is saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WxSettlementActivityTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void unpaidScanPayShowsFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalStore.prepare(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        Product cola = ScreenRun.cola(store);
        ManifestOperateService service = CheckoutActivityTest.bindManifestService(app);
        service.startAddManifest(1);
        service.addManifestTransaction(CheckoutActivityTest.line(store, cola, 1, 6));
        service.setManifestRemark("S-1");

        WxSettlementActivity screen = Robolectric.buildActivity(WxSettlementActivity.class,
                new Intent(app, WxSettlementActivity.class).putExtra("extra.qrCode", "134567890123456789")
                        .putExtra("extra.tradeType", 1)).setup().get();
        for (int i = 0; i < 100 && screen.findViewById(R.id.weixin_settlement_bottom_ly).getVisibility() != View.VISIBLE; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(MsSettleServiceName())) {
                runService(started);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertEquals(View.VISIBLE, screen.findViewById(R.id.weixin_settlement_bottom_ly).getVisibility());
        assertFalse(screen.isFinishing());
        assertEquals(0, store.getManifestService().getAllManifests(0, 10,
                new com.melvaren.lib.modcore.model.ManifestCondition()).length);
    }

    private static String MsSettleServiceName() {
        return "com.melvaren.lib.modservice.service.MsSettleService";
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }
}
