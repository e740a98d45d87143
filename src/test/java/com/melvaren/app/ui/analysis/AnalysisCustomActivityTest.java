package com.melvaren.app.ui.analysis;

import static org.junit.Assert.assertEquals;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.content.Context;
import android.widget.TextView;

import com.melvaren.app.res.base.R;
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

/**
 * The customer report, opened from the analysis tab, sums this week's sales: one sale bill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AnalysisCustomActivityTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void customerReportCountsTheSales() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        ScreenRun.sale(UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager());
        AnalysisCustomActivity report = Screens.analysis(AppResources.IdRes.analysis_item_custom, AnalysisCustomActivity.class);

        TextView count = (TextView) report.findViewById(R.id.analysis_header_summary_sale_count_tv);
        waitFor(() -> count.getText().length() > 0);
        assertEquals("1单", count.getText().toString());
    }
}
