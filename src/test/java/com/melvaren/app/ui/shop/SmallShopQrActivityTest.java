package com.melvaren.app.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.melvaren.app.ui.ScreenRun.signIn;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.generated.res.R;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;
import com.melvaren.useragent.request.SmallShopApi;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Online shop: once the store's shop is opened on the mall server, the shop screen shows its name
 * and its QR code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SmallShopQrActivityTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void openedShopShowsItsQrCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        String token = signIn(context);
        OpenSmallShopParamBean shop = new OpenSmallShopParamBean("小店", "08:00", "22:00", "33", "浙江", "3301", "杭州",
                "330106", "西湖", "330106001", "北山", "1号", "店长", "13800000000");
        assertNotNull(new SmallShopApi().registerMerchant(shop, LocalStore.BOOK_ID, LocalStore.USER_ID, token));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        SmallShopQrActivity.launch(host);
        Activity screen = Robolectric.buildActivity(SmallShopQrActivity.class, started(host)).setup().get();

        TextView name = (TextView) screen.findViewById(R.id.shopNameTv);
        waitFor(() -> "小店".equals(name.getText().toString()));
        assertNotNull(((ImageView) screen.findViewById(R.id.shopQrIv)).getDrawable());
    }
}
