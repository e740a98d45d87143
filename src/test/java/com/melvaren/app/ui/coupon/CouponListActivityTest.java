package com.melvaren.app.ui.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Account;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A coupon named on the coupons screen becomes a coupon account of the store and is listed when
 * the screen is opened again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CouponListActivityTest {

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void addedCouponIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        CouponListActivity coupons = Robolectric.buildActivity(CouponListActivity.class,
                new Intent(app, CouponListActivity.class)).setup().get();

        coupons.findViewById(R.id.bottom_add_ib).performClick();
        Intent request = ScreenRun.started(coupons);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, request).setup().get();
        ((EditText) edit.findViewById(R.id.activity_edit_et)).setText("Meal voucher");
        edit.findViewById(R.id.common_title_function_tv).performClick();
        shadowOf(coupons).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        ScreenRun.waitFor(() -> store.getAccountService().queryCouponAccounts().length > 0);

        boolean kept = false;
        for (Account account : store.getAccountService().queryCouponAccounts()) {
            kept |= "Meal voucher".equals(account.getAccountName());
        }
        assertTrue(kept);
        // Opened again, the screen lists it.
        CouponListActivity again = Robolectric.buildActivity(CouponListActivity.class,
                new Intent(app, CouponListActivity.class)).setup().get();
        ListView list = (ListView) again.findViewById(R.id.type_list_lv);
        ScreenRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
    }
}
