package com.melvaren.app.ui.analysis;

import static org.junit.Assert.assertEquals;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The purchase and shipment reports, opened from the analysis tab, total this week's bills of the
 * store, and last month none of them; a category row of a report opens the grid of that
 * category's products. Bills: 10 colas (category 饮料) bought at 2 and 2 sold at 3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AnalysisPurchaseShipmentTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        ScreenRun.sale(store, ScreenRun.cola(store, ScreenRun.unit(store, "个"), ScreenRun.category(store, "饮料")));
    }

    @After
    public void tearDown() {
        UserManager.release();
    }

    private AnalysisBaseActivity open(int item, Class<? extends AnalysisBaseActivity> screen) throws Exception {
        AnalysisBaseActivity report = Screens.analysis(item, screen);
        waitFor(() -> report.findViewById(AppResources.IdRes2.analysis_gird_pager_listView_footer_textView) != null);
        return report;
    }

    private static String footer(AnalysisBaseActivity report) {
        return ((TextView) report.findViewById(AppResources.IdRes2.analysis_gird_pager_listView_footer_textView)).getText().toString();
    }

    @Test
    public void purchaseReportTotalsThePurchases() throws Exception {
        assertEquals("进货总额：¥20.00", footer(open(AppResources.IdRes.analysis_item_purchase, AnalysisPurchaseActivity.class)));
    }

    @Test
    public void shipmentReportTotalsTheSales() throws Exception {
        assertEquals("出货总额：¥6.00", footer(open(AppResources.IdRes.analysis_item_shipment, AnalysisShipmentActivity.class)));
    }

    @Test
    public void lastMonthHoldsNoneOfThisWeeksPurchases() throws Exception {
        AnalysisBaseActivity report = open(AppResources.IdRes.analysis_item_purchase, AnalysisPurchaseActivity.class);
        report.findViewById(AppResources.IdRes.date_choose_analysis_rl).performClick();
        ListView ranges = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(AppResources.IdRes.sort_list_popup_window_lv);
        ranges.performItemClick(null, 3, 3);

        waitFor(() -> "进货总额：¥0.00".equals(footer(report)));
    }

    @Test
    public void categoryRowOpensTheGridOfItsProducts() throws Exception {
        AnalysisBaseActivity report = open(AppResources.IdRes.analysis_item_shipment, AnalysisShipmentActivity.class);
        ListView categories = null;
        for (ListView list : lists(report)) {
            if (list.getAdapter() != null && "饮料".equals(((String[]) list.getAdapter().getItem(0))[0])) {
                categories = list;
            }
        }
        categories.performItemClick(null, 0, 0);

        AnalysisGridActivity grid = Robolectric.buildActivity(AnalysisGridActivity.class, started(report)).setup().get();
        waitFor(() -> grid.findViewById(AppResources.IdRes2.analysis_gird_pager_listView) != null);
        String[] row = (String[]) ((ListView) grid.findViewById(AppResources.IdRes2.analysis_gird_pager_listView)).getAdapter().getItem(0);
        assertEquals("饮料", ((TextView) grid.findViewById(AppResources.IdRes.titleTv)).getText().toString());
        assertEquals("Cola", row[0]);
        assertEquals("2个", row[1]);
        assertEquals("6.0", row[2]);
    }

    private static java.util.List<ListView> lists(AnalysisBaseActivity report) {
        java.util.List<ListView> found = new java.util.ArrayList<>();
        for (android.support.v4.app.Fragment f : report.getSupportFragmentManager().getFragments()) {
            for (android.support.v4.app.Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page.getView() != null) {
                    found.add((ListView) page.getView().findViewById(AppResources.IdRes2.analysis_gird_pager_listView));
                }
            }
        }
        return found;
    }
}
