package com.melvaren.app.ui.main;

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

/**
 * The analysis tab shows today's overview from the store's bills: a purchase of 10 at 2 and a
 * sale of 2 at 3 give sales 6.00, received 6.00 and gross profit 2.00.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AnalysisFragmentTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void todaysOverviewComesFromTheBills() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        ScreenRun.sale(UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager());
        AnalysisFragment tab = new AnalysisFragment();
        Screens.host(tab);
        tab.lazyLoad();

        TextView shipment = (TextView) tab.getView().findViewById(AppResources.IdRes.analysis_shipment_amount_tv);
        waitFor(() -> shipment.getText().toString().equals("6.00"));
        assertEquals("6.00", ((TextView) tab.getView().findViewById(AppResources.IdRes.analysis_received_amount_tv)).getText().toString());
        assertEquals("2.00", ((TextView) tab.getView().findViewById(AppResources.IdRes.analysis_gross_profit_tv)).getText().toString());
    }
}
