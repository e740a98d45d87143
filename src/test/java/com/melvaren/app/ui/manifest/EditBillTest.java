package com.melvaren.app.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A sale edited from the bills tab: a line's count changed in the cart changes the cart's and
 * checkout's total and what is taken in cash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EditBillTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void countChangedInTheCartChangesTheTotal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // location allowed, as the store guide asks
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = ScreenRun.mainScreen(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        ScreenRun.addProduct(ScreenRun.productList(main), "可乐", "10");
        // a sale of 3 at 3
        ScreenRun.cashPay(ScreenRun.homeBill(main, R.id.main_sale_btn, "3", null));

        main.findViewById(R.id.tab_manifest_rb).performClick();
        ListView bills = main.findViewById(R.id.manifest_list_lv);
        ScreenRun.waitFor(() -> sale(bills) >= 0);
        String saleId = ((Manifest) bills.getAdapter().getItem(sale(bills))).getId();
        bills.getAdapter().getView(sale(bills), null, bills).findViewById(R.id.new_manifest_more_iv).performClick();
        ScreenRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.bottom_function_lv) != null);
        ListView functions = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_function_lv);
        functions.performItemClick(null, 0, 0); // 编辑订单
        ScreenRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        SaleManifestActivity cart = Screens.next(main, SaleManifestActivity.class);
        ShadowLooper.idleMainLooper();
        MoneyTextView cartTotal = cart.findViewById(R.id.sale_manifest_final_cost_tv);
        assertEquals(9, cartTotal.getAmount(), 1e-9);

        // the line's swipe menu: its keyboard, the count typed as 1
        ListView lines = cart.findViewById(R.id.sale_manifest_lv);
        ViewGroup line = (ViewGroup) lines.getAdapter().getView(0, null, lines);
        ((ViewGroup) line.getChildAt(1)).getChildAt(1).performClick();
        View keyboard = cart.findViewById(R.id.keyboard_view);
        Screens.key(keyboard, "1").performClick();
        keyboard.findViewById(R.id.keyboard_ok_tv).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, cartTotal.getAmount(), 1e-9);

        cart.findViewById(R.id.sale_manifest_checkout_btn).performClick();
        CheckoutActivity checkout = Screens.next(cart, CheckoutActivity.class);
        ShadowLooper.idleMainLooper();
        assertEquals(3, ((MoneyTextView) checkout.findViewById(R.id.checkout_final_price_tv)).getAmount(), 1e-9);
        ScreenRun.cashPay(checkout);
        assertEquals(3, store.getManifestService().getManifest(saleId).calculateFinalAmount(), 1e-9);
    }

    /** The row of the sale in the bills tab, or -1. */
    private static int sale(ListView bills) {
        ListAdapter adapter = bills.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Manifest && ((Manifest) adapter.getItem(i)).type == 1) {
                return i;
            }
        }
        return -1;
    }
}
