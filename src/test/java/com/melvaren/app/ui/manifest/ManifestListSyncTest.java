package com.melvaren.app.ui.manifest;

import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.main.SettingFragment;
import com.melvaren.app.ui.user.ChooseStoreActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.path.BookPathHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The main screen's menu 数据同步 pushes the store to the stand-in server: a fresh install where
 * the same user logs in and picks the store gets it as it stands, with no sync of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ManifestListSyncTest {

    @Rule
    public final StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void syncFromTheMainScreenReachesAFreshInstall() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = ScreenRun.mainScreen(context);
        ScreenRun.addProduct(ScreenRun.productList(main), "可乐", "10");
        ScreenRun.cashPay(ScreenRun.homeBill(main, R.id.main_sale_btn, "3", null));

        ScreenRun.sync(main);

        // a fresh install: the device forgets the user's stores, the same user logs in again
        Screens.closeStore();
        deleteAll(new BookPathHelper(context).getUserRootDir());
        assertTrue(UserManager.getInstance(context).login(context, "13800000001", "secret").isSuccess());
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        ChooseStoreActivity.start(login);
        ChooseStoreActivity choose = Screens.next(login, ChooseStoreActivity.class);
        RecyclerView stores = choose.findViewById(R.id.clerk_choose_store_rv);
        waitFor(() -> stores.getAdapter() != null && stores.getAdapter().getItemCount() == 1);
        stores.measure(0, 0);
        stores.layout(0, 0, 480, 800);
        stores.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(choose::isFinishing);
        MainActivity again = Screens.next(choose, MainActivity.class);
        waitFor(() -> !again.getSupportLoaderManager().hasRunningLoaders());
        // the owner's settings (the members' button a clerk lacks), the product, and the sale in the bills tab
        again.findViewById(R.id.tab_settings_rb).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ScreenRun.fragment(again, SettingFragment.class).getView().findViewById(R.id.setting_fragment_more_member_btn).isShown());
        assertEquals(1, UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager()
                .getProductService().listAllProducts().length);
        again.findViewById(R.id.tab_manifest_rb).performClick();
        ListView bills = again.findViewById(R.id.manifest_list_lv);
        waitFor(() -> bills.getAdapter() != null && bills.getAdapter().getCount() > 0);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
