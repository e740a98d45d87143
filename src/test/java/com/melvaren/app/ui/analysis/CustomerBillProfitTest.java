package com.melvaren.app.ui.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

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
 * A cola bought at 14 and sold at 29 from the home screen: the customer report's detail of the
 * sale's customer shows the bill with its profit of 15.00 (51.72 %) and the goods it sold. The
 * main screen's 分析 tab, from which the report opens, has no 返回.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomerBillProfitTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void customersBillShowsItsProfitAndGoods() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = ScreenRun.mainScreen(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        ScreenRun.cola(store, ScreenRun.unit(store, "瓶"), ScreenRun.category(store, "饮料"));
        ScreenRun.cashPay(ScreenRun.homeBill(main, R.id.main_purchase_btn, "1", "14"));
        ScreenRun.cashPay(ScreenRun.homeBill(main, R.id.main_sale_btn, "1", "29"));

        AnalysisCustomDetailActivity detail = firstCustomer(main);
        TextView[] profit = new TextView[1];
        ScreenRun.waitFor(() -> {
            ScreenRun.layout(detail);
            profit[0] = detail.findViewById(R.id.profit_amount_tv);
            return profit[0] != null;
        });

        assertEquals("毛利额: ￥15.00", profit[0].getText().toString());
        assertEquals("毛利率: 51.72%", ((TextView) detail.findViewById(R.id.profit_ratio_tv)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.memo_tv)).getText().toString().contains("Cola"));
        assertFalse(main.findViewById(R.id.fragment_analysis_title_back_iv).isShown());
    }

    /** The main screen's 分析 tab, its customer report, and the detail of the report's first customer. */
    public static AnalysisCustomDetailActivity firstCustomer(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_analysis).performClick();
        main.findViewById(R.id.analysis_item_custom).performClick();
        AnalysisCustomActivity report = open(main, AnalysisCustomActivity.class);
        ListView customers = report.findViewById(R.id.custom_detail_lv);
        ScreenRun.waitFor(() -> customers.getAdapter() != null && customers.getAdapter().getCount() > 1);
        customers.performItemClick(null, 1, 1);
        return open(report, AnalysisCustomDetailActivity.class);
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        ScreenRun.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Screens.next(from, screen);
    }
}
