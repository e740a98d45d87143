package com.melvaren.app.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.melvaren.app.ui.ScreenRun.signIn;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.TextView;

import com.melvaren.app.receiver.XiaoMiPushReceiver;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.takeout.BookApi;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Takeout: the shop state screen reads the stopped shop from the takeout server and opens it, and an
 * order status pushed through the push receiver reaches the order pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BookOperateActivityTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void opensTheShopAndHandlesAPushedOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        String token = signIn(context);
        assertTrue(new BookApi().registerBook(token, LocalStore.BOOK_ID, "小店", "路1号", "30.1", "120.2", "13800000000"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        BookOperateActivity.start(host);
        BookOperateActivity screen = Robolectric.buildActivity(BookOperateActivity.class, started(host)).setup().get();
        TextView status = (TextView) screen.findViewById(AppResources.IdRes.status_title_tv);
        waitFor(() -> status.getText().length() > 0);
        ((Button) screen.findViewById(AppResources.IdRes.change_bt)).performClick();
        assertEquals("已停止营业", status.getText().toString());
        waitFor(screen::isFinishing);
        assertEquals(1, new BookApi().queryBook(token, LocalStore.BOOK_ID).openStatus);

        Intent[] update = new Intent[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                update[0] = intent;
            }
        }, new android.content.IntentFilter("action.takeoutOrderUpdate"));
        MiPushMessage message = new MiPushMessage();
        message.getExtra().put("method", "orderStatus");
        message.getExtra().put("resource", "1");
        message.getExtra().put("oldClientStatus", "0");
        message.getExtra().put("clientStatus", "1");
        message.getExtra().put("orderId", "88");
        new XiaoMiPushReceiver().onReceive(context, new Intent().putExtra("message", message));
        waitFor(() -> update[0] != null);
        assertEquals("88", update[0].getStringExtra("key.orderId"));
        assertEquals(true, update[0].getBooleanExtra("key.needPrint", false));
    }
}
