package com.melvaren.app.ui.manifest;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A sale of 12.00 given 8折 at checkout and paid 9.60 in cash: the bills tab lists it at what was
 * paid, and its detail shows the goods' 12.00 less the discount's 2.40. A 57折 typed at checkout
 * shows as typed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DiscountedSaleTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void discountedSaleShowsItsGoodsAndItsDiscountOnce() throws Exception {
        MainActivity main = ScreenRun.mainScreen(RuntimeEnvironment.getApplication());
        ScreenRun.cashPay(discountedSale(main, "8"));

        main.findViewById(R.id.tab_manifest_rb).performClick();
        ListView bills = main.findViewById(R.id.manifest_list_lv);
        View[] sale = new View[1];
        ScreenRun.waitFor(() -> {
            ScreenRun.layout(main);
            for (int i = 0; i < bills.getChildCount(); i++) {
                TextView title = bills.getChildAt(i).findViewById(R.id.new_manifest_title_tv);
                if (title != null && title.getText().toString().startsWith("+")) {
                    sale[0] = bills.getChildAt(i);
                }
            }
            return sale[0] != null;
        });
        assertEquals("+9.6", ((TextView) sale[0].findViewById(R.id.new_manifest_title_tv)).getText().toString());

        int row = bills.getPositionForView(sale[0]);
        bills.performItemClick(sale[0], row, bills.getItemIdAtPosition(row));
        ManifestDetailActivity detail = Screens.next(main, ManifestDetailActivity.class);
        MoneyTextView[] discount = new MoneyTextView[1];
        ScreenRun.waitFor(() -> {
            ScreenRun.layout(detail);
            discount[0] = detail.findViewById(R.id.detail_manifest_discount_money_tv);
            return discount[0] != null && discount[0].isShown();
        });
        assertEquals(-2.40, discount[0].getAmount(), 1e-6);
    }

    @Test
    public void discountOfFiftySevenShowsAsTyped() throws Exception {
        CheckoutActivity checkout = discountedSale(ScreenRun.mainScreen(RuntimeEnvironment.getApplication()), "5", "7");
        TextView discount = checkout.findViewById(R.id.checkout_discount_tv);
        ScreenRun.waitFor(() -> discount.getText().length() > 0);
        assertEquals("57折", discount.getText().toString());
    }

    /** A sale of 4 colas at 3 (after a purchase of 5 at 2), the digits typed on its checkout's discount keyboard. */
    private static CheckoutActivity discountedSale(MainActivity main, String... digits) throws Exception {
        ServiceManager store = UserManager.getInstance(main).getCurrentSession().getCurrentServiceManager();
        ScreenRun.cola(store, ScreenRun.unit(store, "瓶"), ScreenRun.category(store, "饮料"));
        ScreenRun.cashPay(ScreenRun.homeBill(main, R.id.main_purchase_btn, "5", "2"));

        CheckoutActivity checkout = ScreenRun.homeBill(main, R.id.main_sale_btn, "4", "3");
        checkout.findViewById(R.id.manifest_op_discount_btn).performClick();
        View keyboard = checkout.findViewById(R.id.checkout_keyboard_view);
        for (String digit : digits) {
            Screens.key(keyboard, digit).performClick();
        }
        keyboard.findViewById(R.id.keyboard_ok_tv).performClick();
        return checkout;
    }
}
