package com.melvaren.app.ui.applypayway;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.WebViewActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.useragent.LocalStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The online settlement screen asks the payment server for the store's merchant binding; the
 * server has no merchant for the store, so the screen offers to create one, which opens the
 * merchant registration page for this store's binding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OnlinePayWayListActivityTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void storeWithoutMerchantIsOfferedTheRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScreenRun.signedInOwnerStore(app);
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        OnlinePayWayListActivity.start(settings);
        OnlinePayWayListActivity screen = Screens.next(settings, OnlinePayWayListActivity.class);

        View channels = screen.findViewById(R.id.content_lv);
        waitFor(() -> channels.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.create_merchant_ll).getVisibility());
        screen.findViewById(R.id.create_merchant_tv).performClick();

        Intent page = started(screen);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("extra.url").contains("cmbc/regist.jsp?bindId=bind-" + LocalStore.BOOK_ID + "&"));
    }
}
