package com.melvaren.app.ui.manifest;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
 * The partial-return screen as the bills tab's more menu (部分退货) opens it: its keyboards stay
 * hidden until a line is tapped, so the sale's line shows and a tap on it brings up the count
 * keyboard.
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
    public void saleLineShowsAndOpensTheCountKeyboard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = ScreenRun.mainScreen(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        String saleId = ScreenRun.sale(store);
        main.findViewById(R.id.tab_manifest_rb).performClick();
        Screens.billFunction(main, "出货单", saleId, "部分退货");

        ReturnManifestActivity screen = next(main, ReturnManifestActivity.class);
        View keyboard = screen.findViewById(R.id.return_manifest_keyboard);
        assertFalse(keyboard.isShown());
        assertFalse(screen.findViewById(R.id.return_manifest_bill_keyboard).isShown());
        RecyclerView lines = screen.findViewById(R.id.return_manifest_product_rv);
        await(() -> lines.getChildCount() > 0 && lines.getChildAt(0).isShown() && lines.getChildAt(0).getHeight() > 0);
        lines.getChildAt(0).performClick();
        assertTrue(keyboard.isShown());
    }
}
