package com.melvaren.app.ui.manifest;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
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
 * The cart of a sale copied from the bills tab's more menu (复制订单): its keyboard stays hidden
 * until a line is chosen for editing from the line's swipe menu, and then takes digits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CartKeyboardTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void keyboardShowsForAChosenLineAndTakesDigits() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = ScreenRun.mainScreen(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        String saleId = ScreenRun.sale(store);
        main.findViewById(R.id.tab_manifest_rb).performClick();
        Screens.billFunction(main, "出货单", saleId, "复制订单");
        ScreenRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        SaleManifestActivity cart = next(main, SaleManifestActivity.class);
        View keyboard = cart.findViewById(R.id.keyboard_view);
        assertFalse(keyboard.isShown());
        SwipeMenuListView lines = cart.findViewById(R.id.sale_manifest_lv);
        await(() -> lines.getChildCount() > 0 && lines.getChildAt(0).getHeight() > 0);
        lines.smoothOpenMenu(0);
        // the line's second swipe button edits it
        ((ViewGroup) ((ViewGroup) lines.getChildAt(0)).getChildAt(1)).getChildAt(1).performClick();
        assertTrue(keyboard.isShown());
        keyboard.findViewById(R.id.keyboard_seven_tv).performClick();
        keyboard.findViewById(R.id.keyboard_ok_tv).performClick();
        await(() -> ((TextView) lines.getChildAt(0).findViewById(R.id.product_count_tv)).getText().toString().startsWith("x 7"));
    }
}
