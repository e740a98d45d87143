package com.melvaren.app.ui.manifest;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The partial-return screen as the bills tab's more menu (部分退货) opens it, for a sale of two
 * products made from the home screen: its keyboards stay hidden until a line is tapped, and the
 * keyboards lie over the page, so after one line's count is taken the list keeps its room and the
 * other line is returned after it. The remark button reads 备注.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PartialReturnScreenTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void everyLineIsReturnedOneAfterTheOther() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = ScreenRun.mainScreen(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Unit bottle = ScreenRun.unit(store, "瓶");
        Category drinks = ScreenRun.category(store, "饮料");
        ScreenRun.cola(store, bottle, drinks);
        ScreenRun.cola(store, bottle, drinks);
        ScreenRun.cashPay(ScreenRun.homeBill(main, R.id.main_purchase_btn, null, 0, 2, "5", "2"));
        ScreenRun.cashPay(ScreenRun.homeBill(main, R.id.main_sale_btn, null, 0, 2, "2", "3"));
        ManifestCondition sales = new ManifestCondition();
        sales.manifestTypes = new int[]{1};
        String saleId = store.getManifestService().getAllManifests(0, 1, sales)[0].getId();
        main.findViewById(R.id.tab_manifest_rb).performClick();
        Screens.billFunction(main, "出货单", saleId, "部分退货");

        ReturnManifestActivity screen = next(main, ReturnManifestActivity.class);
        assertEquals("备注", ((TextView) screen.findViewById(R.id.return_manifest_remark_btn)).getText().toString());
        View keyboard = screen.findViewById(R.id.return_manifest_keyboard);
        assertFalse(keyboard.isShown());
        assertFalse(screen.findViewById(R.id.return_manifest_bill_keyboard).isShown());
        RecyclerView lines = screen.findViewById(R.id.return_manifest_product_rv);
        for (int i = 0; i < 2; i++) {
            int line = i;
            await(() -> {
                ScreenRun.layout(screen);
                return lines.getChildCount() == 2 && lines.getChildAt(line).isShown() && lines.getChildAt(line).getHeight() > 0;
            });
            lines.getChildAt(line).performClick();
            assertTrue(keyboard.isShown());
            Screens.key(keyboard, "1").performClick();
            keyboard.findViewById(R.id.keyboard_ok_tv).performClick();
            assertFalse(keyboard.isShown());
        }
    }
}
