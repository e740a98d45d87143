package com.melvaren.app.ui.analysis;

import static org.junit.Assert.assertEquals;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.res.base.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Staff performance, opened from the analysis tab: the owner's sale of 2 at 3 this week is the
 * store's turnover and the owner's row; the row opens the owner's figures and bills.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AnalysisBookMemberActivityTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void staffPerformanceComesFromTheBills() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Screens.ownerStore(context);
        ScreenRun.sale(UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager());
        AnalysisBookMemberActivity staff = Screens.analysis(R.id.analysis_item_clerk, AnalysisBookMemberActivity.class);
        RecyclerView members = (RecyclerView) staff.findViewById(R.id.member_analysis_rv);
        waitFor(() -> members.getChildCount() > 0);
        assertEquals("6.00", ((TextView) staff.findViewById(R.id.member_analysis_profit_tv)).getText().toString());
        assertEquals("1", ((TextView) members.getChildAt(0).findViewById(R.id.item_book_member_count_tv)).getText().toString());

        members.getChildAt(0).performClick();
        AnalysisMemberDetailActivity detail = Robolectric.buildActivity(AnalysisMemberDetailActivity.class, started(staff)).setup().get();
        assertEquals("￥6.00", ((TextView) detail.findViewById(R.id.member_detail_amount_tv)).getText().toString());
        assertEquals("老板", ((TextView) detail.findViewById(R.id.member_detail_role_tv)).getText().toString());
        ListView bills = (ListView) detail.findViewById(R.id.member_detail_manifest_lv);
        waitFor(() -> bills.getAdapter() != null);
        assertEquals(1, bills.getAdapter().getCount());
    }
}
