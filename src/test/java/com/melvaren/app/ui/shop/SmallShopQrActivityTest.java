package com.melvaren.app.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.melvaren.app.ui.ScreenRun.signIn;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melvaren.app.generated.res.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.useragent.LocalStore;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Online shop: once the store's shop is opened on the mall server, the shop screen shows its name
 * and its QR code; before that, the open form takes the business hours picked in its time picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SmallShopQrActivityTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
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

    @Test
    public void openFormTakesThePickedHours() throws Exception {
        MainActivity main = ScreenRun.mainScreen(RuntimeEnvironment.getApplication());

        SmallShopQrActivity.launch(main);
        SmallShopQrActivity qr = Screens.next(main, SmallShopQrActivity.class);
        // no shop opened yet: the QR screen sends the user to enable one
        waitFor(() -> shadowOf(qr).peekNextStartedActivity() != null);
        EnableSmallShopActivity enable = Screens.next(qr, EnableSmallShopActivity.class);
        enable.findViewById(R.id.enable_small_shop_tv).performClick();
        OpenSmallShopActivity form = Screens.next(enable, OpenSmallShopActivity.class);
        form.findViewById(R.id.shopChooseTimeTv).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        List<View> pickers = new ArrayList<>();
        collectPickers(picker.getWindow().getDecorView(), pickers);
        ((TimePicker) pickers.get(0)).setHour(8);
        ((TimePicker) pickers.get(0)).setMinute(0);
        ((TimePicker) pickers.get(1)).setHour(22);
        ((TimePicker) pickers.get(1)).setMinute(30);
        Screens.key(picker.getWindow().getDecorView(), picker.getContext().getString(android.R.string.ok)).performClick();

        // the hours the form sends with the shop
        assertEquals("08:00至22:30", ((TextView) form.findViewById(R.id.shopChooseTimeTv)).getText().toString());
    }

    private static void collectPickers(View view, List<View> pickers) {
        if (view instanceof TimePicker) {
            pickers.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPickers(((ViewGroup) view).getChildAt(i), pickers);
            }
        }
    }
}
