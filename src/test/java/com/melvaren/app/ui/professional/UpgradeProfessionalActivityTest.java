package com.melvaren.app.ui.professional;

import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.melvaren.app.jinchuhuo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The professional edition: its page sends the user to the purchase page; with no payment made,
 * no boss role is activated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UpgradeProfessionalActivityTest {

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void purchaseOpensThePurchasePageAndActivatesNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();

        UpgradeProfessionalActivity.start(settings);
        UpgradeProfessionalActivity upgrade = next(settings, UpgradeProfessionalActivity.class);
        upgrade.findViewById(R.id.purchase_service_btn).performClick();
        UpgradeWebViewActivity purchase = next(upgrade, UpgradeWebViewActivity.class);

        String page = shadowOf((WebView) purchase.findViewById(R.id.web_view_wv)).getLastLoadedUrl();
        assertTrue(page, page.contains("/home/serving/professional/selection?type="));
        assertEquals("购买服务", purchase.getIntent().getStringExtra("extra.title"));
        assertNull(shadowOf(purchase).getNextStartedActivity());
    }
}
