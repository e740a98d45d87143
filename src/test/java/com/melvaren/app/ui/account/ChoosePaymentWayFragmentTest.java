package com.melvaren.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The payment ways of a settlement ask the payment server which online accounts the store has
 * bound; the server binds none, so WeChat (CMBC) is refused with the not-opened notice and no scan
 * screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChoosePaymentWayFragmentTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void unboundWeChatIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceManager store = ScreenRun.signedInOwnerStore(app);
        Contacts ann = ScreenRun.contact(store, "Ann");
        ArrayList<Manifest> unpaid = new ArrayList<>();
        unpaid.add(store.getManifestService().getManifest(ScreenRun.sale(store)));
        CheckoutActivityTest.bindManifestService(app);
        // As a receivable's detail starts the settlement.
        Intent intent = new Intent(app, DebtSettlementActivity.class).putExtra("debt_type", 4)
                .putExtra("counter_party", ann).putParcelableArrayListExtra("manifest", unpaid).putExtra("settle_amount", 6d);
        DebtSettlementActivity settlement = Robolectric.buildActivity(DebtSettlementActivity.class, intent).setup().get();
        settlement.findViewById(R.id.debt_transaction_pay_btn).performClick();
        View weChat = settlement.findViewById(R.id.pay_way_wx_ly);
        // Until the server answers, the app only says the state is not known yet.
        ScreenRun.waitFor(() -> {
            weChat.performClick();
            return ShadowDialog.getLatestDialog() != null;
        });

        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("尚未开通微信支付"));
        assertNull(ScreenRun.started(settlement));
        assertEquals(false, settlement.isFinishing());
    }

    private static String text(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
