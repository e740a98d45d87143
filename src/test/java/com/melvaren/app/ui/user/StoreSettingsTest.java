package com.melvaren.app.ui.user;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvaren.app.application.MmrPrefs;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.devices.PersonalSettingActivity;
import com.melvaren.lib.modcore.BookInfoService;
import com.melvaren.lib.modcore.model.BookInfo;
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
 * Store settings: the store's cover picked from the covers, and the personal settings, whose
 * negative-stock switch is a setting of the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StoreSettingsTest {

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void pickedCoverIsTheStoresCover() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        Activity bookInfo = Robolectric.buildActivity(Activity.class).setup().get();

        ChangeStoreBgActivity.start(bookInfo);
        ChangeStoreBgActivity covers = next(bookInfo, ChangeStoreBgActivity.class);
        ListView list = covers.findViewById(R.id.change_store_bg_lv);
        shadowOf(list).performItemClick(2);

        assertTrue(covers.isFinishing());
        assertEquals(2, (int) (Integer) new MmrPrefs(context).getStoreBgPref().get(LocalStore.BOOK_ID));
        ChangeStoreBgActivity.start(bookInfo);
        ListView again = next(bookInfo, ChangeStoreBgActivity.class).findViewById(R.id.change_store_bg_lv);
        ImageView tick = again.getAdapter().getView(2, null, again).findViewById(R.id.item_store_bg_checkbox);
        assertEquals(R.drawable.checkbox_circle_red_checked, shadowOf(tick.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void negativeStockSwitchIsSavedInTheStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        BookInfoService store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager()
                .getBookInfoService();
        BookInfo info = store.getBookInfo();
        info.enableNegativeInventory = true;
        assertEquals(0, store.modifyBookInfo(info));
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();

        PersonalSettingActivity.start(settings);
        PersonalSettingActivity personal = next(settings, PersonalSettingActivity.class);
        CheckBox negative = personal.findViewById(R.id.inventory_setting_negative_ship_cb);
        await(negative::isChecked);
        // the loaded value, set on the switch, is first written back as it is
        Thread.sleep(300);
        shadowOf(personal.getMainLooper()).idle();
        negative.performClick();

        await(() -> !store.getBookInfo().enableNegativeInventory);
    }
}
