package com.melvaren.app.ui.analysis;

import static org.junit.Assert.assertEquals;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.res.base.R;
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
 * From the customer report, opened from the analysis tab: a customer's row opens that customer's
 * bills, and "more" opens the week's figures. One sale of 2 at 3 (bought at 2) to the default
 * customer; with the returns figure chosen, the row opens the customer's returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AnalysisCustomDetailActivityTest {

    private ServiceManager store;
    private AnalysisCustomActivity report;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        ScreenRun.sale(store);
    }

    private void open() throws Exception {
        report = Screens.analysis(R.id.analysis_item_custom, AnalysisCustomActivity.class);
        TextView count = (TextView) report.findViewById(R.id.analysis_header_summary_sale_count_tv);
        waitFor(() -> count.getText().length() > 0);
    }

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void customerRowShowsTheCustomersBills() throws Exception {
        open();
        ListView customers = (ListView) report.findViewById(R.id.custom_detail_lv);
        customers.performItemClick(null, 1, 1);

        AnalysisCustomDetailActivity detail = Robolectric.buildActivity(AnalysisCustomDetailActivity.class, started(report)).setup().get();
        TextView count = (TextView) detail.findViewById(R.id.custom_detail_count_tv);
        waitFor(() -> count.getText().length() > 0);
        assertEquals("默认客户", ((TextView) detail.findViewById(R.id.custom_detail_name_tv)).getText().toString());
        assertEquals("全部货单(1)", count.getText().toString());
        assertEquals("6.00", ((TextView) detail.findViewById(R.id.custom_detail_amount_tv)).getText().toString());
    }

    @Test
    public void moreShowsTheWeeksFigures() throws Exception {
        open();
        report.findViewById(R.id.analysis_header_summary_more_tv).performClick();

        AnalysisCustomMoreActivity more = Robolectric.buildActivity(AnalysisCustomMoreActivity.class, started(report)).setup().get();
        assertEquals("6.00", ((TextView) more.findViewById(R.id.total_sale_amount_tv)).getText().toString());
        assertEquals("1单", ((TextView) more.findViewById(R.id.total_manifest_count_tv)).getText().toString());
        assertEquals("1人", ((TextView) more.findViewById(R.id.custom_count_tv)).getText().toString());
        assertEquals("2.00", ((TextView) more.findViewById(R.id.total_profit_amount_tv)).getText().toString());
    }

    @Test
    public void returnFigureOpensTheCustomersReturns() throws Exception {
        ScreenRun.bill(store, store.getProductService().listAllProducts()[0], 3, 1, 3);
        open();
        report.findViewById(R.id.analysis_header_custom_sale_index).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.custom_pop_total_return_amount).performClick();
        ListView customers = (ListView) report.findViewById(R.id.custom_detail_lv);
        customers.performItemClick(null, 1, 1);

        AnalysisCustomDetailActivity detail = Robolectric.buildActivity(AnalysisCustomDetailActivity.class, started(report)).setup().get();
        TextView count = (TextView) detail.findViewById(R.id.custom_detail_return_count_tv);
        waitFor(() -> count.getText().length() > 0);
        assertEquals("退货货单(1)", count.getText().toString());
        assertEquals("3.00", ((TextView) detail.findViewById(R.id.custom_detail_return_amount_tv)).getText().toString());
    }
}
