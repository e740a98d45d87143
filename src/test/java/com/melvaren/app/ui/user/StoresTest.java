package com.melvaren.app.ui.user;

import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The stores of the signed-in user: a second store made by the guide pages again, both listed on
 * the choose-store screen, and the picked one becomes the current store before the main screen
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StoresTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void guideMakesASecondStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenRun.mainScreen(context);
        String first = UserManager.getInstance(context).getCurrentSession().getCurrentBookId();

        ScreenRun.guideStore("小李水果店");

        AccountBookAgent user = UserManager.getInstance(context).getCurrentSession();
        assertEquals(2, user.listBookIds().size());
        assertNotEquals(first, user.getCurrentBookId());
        assertEquals("小李水果店", user.getCurrentServiceManager().getBookInfoService().getBookInfo().bookName);
    }

    @Test
    public void pickedStoreIsTheCurrentStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenRun.mainScreen(context);
        String first = UserManager.getInstance(context).getCurrentSession().getCurrentBookId();
        ScreenRun.guideStore("小李水果店");
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();

        ChooseStoreActivity.start(login);
        ChooseStoreActivity screen = Robolectric.buildActivity(ChooseStoreActivity.class, started(login))
                .setup().visible().get();
        RecyclerView list = screen.findViewById(R.id.clerk_choose_store_rv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < 2; i++) {
            View store = list.findViewHolderForAdapterPosition(i).itemView;
            if (Screens.key(store, "小王便利店") != null) {
                store.performClick();
            }
        }

        waitFor(screen::isFinishing);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(first, UserManager.getInstance(context).getCurrentSession().getCurrentBookId());
    }
}
