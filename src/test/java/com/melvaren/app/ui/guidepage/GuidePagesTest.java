package com.melvaren.app.ui.guidepage;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static com.melvaren.app.ui.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.guidepage.adapter.StoreTypeAdapter;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.BookRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The guide pages after a login with no store: a manager creates the store (enabled in the cloud)
 * and gives its type, name and address before the main screen opens; a boss who is not a member
 * of the professional edition is sent to the upgrade page (also by the purchase dialog the
 * member config answer brings) and no store is created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GuidePagesTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    private AccountBookAgent user;
    private ChooseRoleActivity roles;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        user = ScreenRun.loggedIn(context);
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();

        ChooseRoleActivity.start(login);
        roles = next(login, ChooseRoleActivity.class);
        // the member config answer: not a member, so the purchase dialog sends the user to upgrade
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(roles.getMainLooper()).idle();
        next(roles, UpgradeProfessionalActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        Thread.sleep(300);
        UserManager.release();
    }

    @Test
    public void managerCreatesTheStore() throws Exception {
        roles.findViewById(R.id.guide_role_manager_iv).performClick();
        roles.findViewById(R.id.guide_role_next_bt).performClick();
        waitFor(() -> shadowOf(roles).peekNextStartedActivity() != null);
        ChooseStoreTypeActivity types = next(roles, ChooseStoreTypeActivity.class);
        // the store's info, loaded in the background, is what the chosen type is written into
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !types.getSupportLoaderManager().hasRunningLoaders());
        RecyclerView grid = types.findViewById(R.id.guide_choose_type_rv);
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        types.findViewById(R.id.guide_choose_type_next_bt).performClick();
        waitFor(() -> shadowOf(types).peekNextStartedActivity() != null);
        GuideStoreInfoActivity info = next(types, GuideStoreInfoActivity.class);
        // the user types once the store's info is loaded (the finish button saves that loaded copy)
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !info.getSupportLoaderManager().hasRunningLoaders());
        ((EditText) info.findViewById(R.id.guide_info_name_et)).setText("小王便利店");
        ((EditText) info.findViewById(R.id.guide_info_input_address_et)).setText("路1号");
        info.findViewById(R.id.guide_info_finish_bt).performClick();

        waitFor(info::isFinishing);
        assertEquals(MainActivity.class.getName(), started(info).getComponent().getClassName());
        String book = user.getCurrentBookId();
        List<AccountBooksInfo> cloud = new BookRequest().getConnectedBooks(user.getUserInfo().getToken());
        assertEquals(book, cloud.get(0).getAccountBooksId());
        BookInfo kept = user.getCurrentServiceManager().getBookInfoService().getBookInfo();
        assertEquals("小王便利店", kept.bookName);
        assertEquals("路1号", kept.bookAddress);
        assertEquals(((StoreTypeAdapter) grid.getAdapter()).getSelectedName(), kept.bookType);
    }

    @Test
    public void bossWhoIsNoMemberIsSentToUpgrade() throws Exception {
        roles.findViewById(R.id.guide_role_boss_iv).performClick();
        roles.findViewById(R.id.guide_role_next_bt).performClick();
        next(roles, UpgradeProfessionalActivity.class);
        assertTrue(new BookRequest().getConnectedBooks(user.getUserInfo().getToken()).isEmpty());
    }
}
