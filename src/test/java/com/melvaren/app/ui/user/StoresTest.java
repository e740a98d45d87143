package com.melvaren.app.ui.user;

import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.ownerStore;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The stores of the signed-in user: listed on the choose-store screen, and the picked one becomes
 * the current store before the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StoresTest {

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void pickedStoreIsTheCurrentStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();

        ChooseStoreActivity.start(login);
        ChooseStoreActivity screen = Robolectric.buildActivity(ChooseStoreActivity.class, started(login))
                .setup().visible().get();
        RecyclerView list = screen.findViewById(R.id.clerk_choose_store_rv);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(UserManager.getInstance(context).getCurrentSession().listBookIds().size(),
                list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        waitFor(screen::isFinishing);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(LocalStore.BOOK_ID, UserManager.getInstance(context).getCurrentSession().getCurrentBookId());
    }
}
