package com.melvaren.app.ui.manifest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.main.ShopHomeFragment;
import com.melvaren.lib.httprequest.StubServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Sales held (挂单) at checkout: the home screen's pending badge counts them, and the pending
 * screen it opens does not show them as paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HeldSalesTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void homeBadgeCountsTheHeldSales() throws Exception {
        holdTwoSales();
        main.findViewById(R.id.tab_home_rb).performClick();
        TextView badge = ScreenRun.fragment(main, ShopHomeFragment.class).getView().findViewById(R.id.main_pending_tv);

        ScreenRun.waitFor(() -> badge.getVisibility() == View.VISIBLE && "2".contentEquals(badge.getText()));
    }

    @Test
    public void heldSalesAreNotShownAsPaid() throws Exception {
        holdTwoSales();
        main.findViewById(R.id.tab_home_rb).performClick();
        ScreenRun.fragment(main, ShopHomeFragment.class).getView().findViewById(R.id.main_pending_tv).performClick();
        PendingOpActivity pending = Screens.next(main, PendingOpActivity.class);
        ListView rows = pending.findViewById(R.id.activity_manifest_pending_lv);
        // a day header, then the two held sales
        ScreenRun.waitFor(() -> rows.getAdapter() != null && rows.getCount() == 3);

        for (int i = 1; i < 3; i++) {
            TextView status = rows.getAdapter().getView(i, null, rows).findViewById(R.id.manifest_desc_tv);
            assertTrue(status.getVisibility() != View.VISIBLE
                    || !pending.getString(R.string.ManifestLvAdapter_has_pay_tips).contentEquals(status.getText()));
        }
    }

    /** A store with a product in stock; two sales of it held with checkout's pending button. */
    private void holdTwoSales() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // location allowed, as the store guide asks
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        main = ScreenRun.mainScreen(app);
        ScreenRun.addProduct(ScreenRun.productList(main), "可乐", "10");
        for (String count : new String[]{"1", "2"}) {
            CheckoutActivity checkout = ScreenRun.homeBill(main, R.id.main_sale_btn, count, null);
            checkout.findViewById(R.id.manifest_op_pending_btn).performClick();
            ScreenRun.waitFor(checkout::isFinishing);
        }
    }
}
