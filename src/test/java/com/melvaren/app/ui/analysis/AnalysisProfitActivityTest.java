package com.melvaren.app.ui.analysis;

import static org.junit.Assert.assertEquals;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.content.Context;
import android.widget.TextView;

import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The profit report, opened from the analysis tab, totals the gross profit of the store's bills
 * (a sale of 2 bought at 2 and sold at 3: 2.00); with no bills it says there is no data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AnalysisProfitActivityTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void profitReportTotalsTheBills() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        ScreenRun.sale(UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager());
        AnalysisProfitActivity report = Screens.analysis(AppResources.IdRes.analysis_item_profit, AnalysisProfitActivity.class);

        waitFor(() -> report.findViewById(AppResources.IdRes2.analysis_gird_pager_listView_footer_textView) != null);
        TextView total = (TextView) report.findViewById(AppResources.IdRes2.analysis_gird_pager_listView_footer_textView);
        assertEquals("毛利总额：¥2.00", total.getText().toString());
    }

    @Test
    public void profitReportWithoutBillsSaysNoData() throws Exception {
        LocalStore.prepare(RuntimeEnvironment.getApplication());
        Screens.analysis(AppResources.IdRes.analysis_item_profit, AnalysisProfitActivity.class);

        waitFor(() -> "没有数据".equals(ShadowToast.getTextOfLatestToast()));
    }
}
