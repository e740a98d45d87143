package com.melvaren.app.ui.storedcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.CardDiscount;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The stored-value card settings save one discount for every recharge above a minimum.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StoredCardDiscountActivityTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void uniteDiscountIsSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalStore.prepare(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        StoredCardDiscountActivity screen = Robolectric.buildActivity(StoredCardDiscountActivity.class,
                new Intent(app, StoredCardDiscountActivity.class)).setup().get();
        idle();
        ((EditText) screen.findViewById(R.id.unite_min_recharge_et)).setText("100");
        ((EditText) screen.findViewById(R.id.unite_discount_et)).setText("9");
        shadowOf(screen).clickMenuItem(R.id.menu_item_save);
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            idle();
        }

        assertTrue(screen.isFinishing());
        CardDiscount[] discounts = store.getCardDiscountService().queryCardDiscounts();
        assertEquals(1, discounts.length);
        assertEquals(0.9, discounts[0].discount, 1e-9);
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }
}
