package com.melvaren.app.ui.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.receiver.XiaoMiPushReceiver;
import com.melvaren.app.ui.MoreSettingActivity;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.analysis.AnalysisCustomDetailActivity;
import com.melvaren.app.ui.analysis.CustomerBillProfitTest;
import com.melvaren.app.ui.devices.PersonalSettingActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.manifest.ManifestDetailActivity;
import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestConfig;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.takeout.BookApi;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A takeout order of 2 牛肉面 at 18 with delivery 3 (39), of which the customer paid 36, delivered
 * on the platform and pushed to the app with the order saving turned on (个性化): it is saved as a
 * sale of 36 (2 × 18 + 3 less the platform's commission of 3), not of 72 nor of 42, and its detail
 * names the commission (佣金).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TakeoutBillTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    /** The platform's side (the shoppers' and riders'), which the app does not have. */
    private static class Platform extends RequestFactory {
        RequestConfig post(String path, String... kv) {
            HttpClient http = createParams();
            for (int i = 0; i < kv.length; i += 2) {
                http.putString(kv[i], kv[i + 1]);
            }
            return http.post(ServerConfig.proxyProviderUrl + path);
        }
    }

    @Test
    public void pushedOrderIsSavedAtItsTotal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = ScreenRun.mainScreen(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        Product noodles = ScreenRun.cola(store, ScreenRun.unit(store, "份"), ScreenRun.category(store, "面食"));
        ScreenRun.cashPay(ScreenRun.homeBill(main, R.id.main_purchase_btn, "5", "8"));
        AccountBookAgent agent = UserManager.getInstance(app).getCurrentSession();
        String token = agent.getUserInfo().getToken();
        String bookId = agent.getCurrentBookId();
        new BookApi().registerBook(token, bookId, "小馆", "路1号", "30.1", "120.2", "13800000000");

        main.findViewById(R.id.tab_settings_rb).performClick();
        main.findViewById(R.id.setting_fragment_more_base_settings_btn).performClick();
        MoreSettingActivity more = open(main, MoreSettingActivity.class);
        GridView grid = more.findViewById(R.id.more_setting_gv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_service_name_tv);
            if (name != null && "个性化".contentEquals(name.getText())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        PersonalSettingActivity personal = open(more, PersonalSettingActivity.class);
        ((CheckBox) personal.findViewById(R.id.save_takeout_order_cb)).performClick();

        String order = "{\"resource\":1,\"recipientName\":\"李雷(先生)\",\"recipientPhone\":\"13900000001\",\"recipientAddress\":\"北山路2号\","
                + "\"payType\":\"1\",\"total\":\"36\",\"originalPrice\":\"39\",\"shippingFee\":\"3\",\"packageFee\":\"0\",\"detail\":["
                + "{\"foodId\":\"" + noodles.uuid + "\",\"foodName\":\"牛肉面\",\"price\":\"18\",\"quantity\":\"2\",\"skuId\":\"\",\"unit\":\"份\","
                + "\"foodDiscount\":\"1\",\"foodProperty\":\"\"}]}";
        Platform platform = new Platform();
        String id = new JSONObject(platform.post("order/place", "bid", bookId, "order", order).getData()).getString("orderId");
        platform.post("order/deliveringFinish", "bid", bookId, "token", token, "orderId", id);
        MiPushMessage push = new MiPushMessage();
        push.getExtra().put("method", "orderStatus");
        push.getExtra().put("resource", "1");
        push.getExtra().put("oldClientStatus", "3");
        push.getExtra().put("clientStatus", "4");
        push.getExtra().put("operateStatus", "1");
        push.getExtra().put("orderId", id);
        new XiaoMiPushReceiver().onReceive(app, new Intent().putExtra("message", push));

        ManifestCondition sales = new ManifestCondition();
        sales.manifestTypes = new int[]{1};
        sales.thirdPartTypes = new int[]{0, 1, 2, 3};
        Manifest[][] saved = new Manifest[1][];
        // the bill once saved whole: its payment is the last of it written
        ScreenRun.waitFor(() -> (saved[0] = store.getManifestService().getAllManifests(0, 10, sales)).length > 0
                && saved[0][0].payments.length > 0);
        assertEquals(1, saved[0].length);
        assertEquals(36, saved[0][0].calculateFinalAmount(), 1e-9);

        AnalysisCustomDetailActivity customer = CustomerBillProfitTest.firstCustomer(main); // 李雷, the order's customer
        ListView[] bills = new ListView[1];
        ScreenRun.waitFor(() -> {
            ScreenRun.layout(customer);
            bills[0] = customer.findViewById(R.id.analysis_gird_pager_listView);
            return bills[0] != null && bills[0].getChildCount() > 0;
        });
        bills[0].performItemClick(bills[0].getChildAt(0), 0, 0);
        ManifestDetailActivity detail = open(customer, ManifestDetailActivity.class);
        TextView[] commission = new TextView[1];
        ScreenRun.waitFor(() -> {
            ScreenRun.layout(detail);
            commission[0] = detail.findViewById(R.id.detail_manifest_less_desc_tv);
            return commission[0] != null && commission[0].isShown();
        });
        assertEquals("佣金", commission[0].getText().toString());
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        ScreenRun.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Screens.next(from, screen);
    }
}
