package com.melvaren.app.ui.user;

import static com.melvaren.app.ui.ScreenRun.waitFor;
import static com.melvaren.app.ui.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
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

import java.util.Collections;

/**
 * The settings screen's "initialise data" and "delete store" rows: each asks for the user's
 * password, checked on the user server, and then clears the store's data or deletes the store
 * (disabled in the cloud, gone from the device).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ClearDataTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    private AccountBookAgent owner;
    private SettingActivity settings;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        owner = ScreenRun.loggedIn(context);
        assertTrue(owner.migrateAccountBooks(context));
        // the phone the password is checked with, as the profile load of the main screens keeps it
        owner.refreshUserInfo();
        // the role check the main screens run: the store's creator is its owner
        RolePermissions.refreshRole(context);
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        SettingActivity.start(main, true);
        settings = next(main, SettingActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        Thread.sleep(300);
        UserManager.release();
    }

    private void confirmPassword(Activity screen) throws Exception {
        ((EditText) screen.findViewById(R.id.input_password_et)).setText("secret");
        shadowOf(screen).clickMenuItem(R.id.menu_item_finished);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void initialisingDataClearsTheStore() throws Exception {
        ServiceManager store = owner.getCurrentServiceManager();
        Unit piece = new Unit();
        piece.setName("个");
        store.getUnitService().insertUnit(piece);
        Product cola = new Product();
        cola.name = "Cola";
        cola.unitUUID = piece.getUuid();
        store.getProductService().insertProductWithBeginningInfos(cola, Collections.emptyList());
        assertEquals(1, store.getProductService().listAllProducts().length);

        settings.findViewById(R.id.activity_safe_center_init_data_ly).performClick();
        ClearDataActivity screen = next(settings, ClearDataActivity.class);
        confirmPassword(screen);

        waitFor(screen::isFinishing);
        assertEquals(0, owner.getCurrentServiceManager().getProductService().listAllProducts().length);
    }

    @Test
    public void deletingTheStoreRemovesItFromTheCloud() throws Exception {
        String book = owner.getCurrentBookId();
        String token = owner.getUserInfo().getToken();

        settings.findViewById(R.id.settings_delete_store_ll).performClick();
        ClearDataActivity screen = next(settings, ClearDataActivity.class);
        confirmPassword(screen);

        waitFor(() -> !owner.listBookIds().contains(book));
        AccountBooksInfo kept = new BookRequest().getConnectedBooks(token).get(0);
        assertEquals(book, kept.getAccountBooksId());
        assertEquals(AccountBooksInfo.STATUS_DISABLE, kept.getStatus());
    }
}
