package com.melvaren.app.ui.main;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.product.SalesTopListActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The boss home shows today's sales and purchases from the store's bills (a purchase of 10 at 2,
 * a sale of 2 at 3), and its "sales top twenty" opens the top list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BossMainFragmentTest {

    @Rule
    public final TestRule server = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void bossHomeShowsTodaysFigures() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Screens.ownerStore(context);
        ScreenRun.sale(UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager());
        BossMainFragment home = new BossMainFragment();
        AppCompatActivity main = Screens.host(home);

        home.lazyLoad();

        TextView sales = (TextView) home.getView().findViewById(R.id.main_today_sales_amount_tv);
        waitFor(() -> "6.00".equals(sales.getText().toString()));
        assertEquals("20.00", ((TextView) home.getView().findViewById(R.id.main_today_purchase_amount_tv)).getText().toString());
        home.getView().findViewById(R.id.sales_top_twenty_tv).performClick();
        Intent top = started(main);
        assertEquals(SalesTopListActivity.class.getName(), top.getComponent().getClassName());
    }
}
