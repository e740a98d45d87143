package com.melvaren.app.ui.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.app.ui.account.DebtSettlementActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * The CMBC scan screen is opened by a receivable's settlement when WeChat is chosen. The payment
 * server binds no account, so only the Newland channel, which takes WeChat without asking it,
 * gets there; the scanned code goes to the server, which takes no payment, and the debt stays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MSPayScanActivityTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        System.clearProperty("stub.zbar.code");
        Screens.closeStore();
    }

    @Test
    public void weChatScanOfAReceivableIsNotPaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceManager store = ScreenRun.signedInOwnerStore(app);
        // The Newland channel takes WeChat without asking the payment server for a binding.
        DeviceTypeChecker.init("newland", 0);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        System.setProperty("stub.zbar.code", "134567890123456789");
        Product cola = ScreenRun.product(store, ScreenRun.sale(store));
        Contacts ann = ScreenRun.contact(store, "Ann");
        ManifestService bills = store.getManifestService();
        ArrayList<Manifest> owed = new ArrayList<>();
        owed.add(bills.getManifest(ScreenRun.creditSale(bills, ann, CheckoutActivityTest.line(store, cola, 2, 5), 10)));
        CheckoutActivityTest.bindManifestService(app);

        // As a receivable's detail starts its settlement.
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        DebtSettlementActivity.start(detail, 4, ann, owed, 10);
        DebtSettlementActivity settlement = Screens.next(detail, DebtSettlementActivity.class);
        settlement.findViewById(R.id.debt_transaction_pay_btn).performClick();
        settlement.findViewById(R.id.pay_way_wx_ly).performClick();
        Intent scan = ScreenRun.started(settlement);
        MSPayScanActivity scanner = Robolectric.buildActivity(MSPayScanActivity.class, scan).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("微信收款", ((TextView) scanner.findViewById(R.id.scan_qr_code_title_tv)).getText().toString());
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.qr_code_function_btn).getVisibility());
        shadowOf(settlement).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        WxSettlementActivity pay = Screens.next(settlement, WxSettlementActivity.class);
        ScreenRun.waitFor(() -> pay.findViewById(R.id.weixin_settlement_bottom_ly).getVisibility() == View.VISIBLE);

        // The server's refusal (30001) is the app's "error" answer.
        assertEquals("收款出错了", ((TextView) pay.findViewById(R.id.weixin_settlement_result_title_tv)).getText().toString());
        assertFalse(settlement.isFinishing());
        assertEquals(1, bills.getAccountReceivableManifests(ann.getUuid()).length);
    }
}
