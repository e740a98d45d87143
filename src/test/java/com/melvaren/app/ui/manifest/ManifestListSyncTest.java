package com.melvaren.app.ui.manifest;

import static com.melvaren.app.ui.ScreenRun.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ModCoreDatabase;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.sync.SyncAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.path.BookPathHelper;
import com.melvaren.useragent.request.BookRequest;
import com.melvaren.useragent.request.UserRequest;
import com.melvaren.useragent.storage.UserDirectories;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Pulling down the bill list syncs the cloud store with the stand-in server: what the store holds
 * is then on the server, and a fresh database pulls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ManifestListSyncTest {

    @Rule
    public final TestRule server = new StubServerRule();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        Thread.sleep(300);
        UserManager.release();
    }

    @Test
    public void pullToRefreshSyncsTheStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the session is read afresh from the profile below, whatever an earlier test left open
        UserManager.release();
        UserInfo user = new UserRequest().getCurrentUser();
        AccountBooksInfo book = new BookRequest().createBook(user.getToken());
        book.setStatus(AccountBooksInfo.STATUS_CONNECTED);
        BookPathHelper paths = new BookPathHelper(context);
        ModCoreDatabase profile = ModCoreDatabase.open(paths.getDatabasePath(user.getUserId()));
        assertEquals(0, profile.getUserDataOpService().saveUserInfo(user));
        assertEquals(0, profile.getUserDataOpService().insertAccountBooksInfo(book));
        profile.closeDatabaseConnection();
        UserDirectories.markActive(paths.getUserRootDir().getAbsolutePath(), user.getUserId());
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        PermissionService permissions = store.getPermissionService();
        BookMember owner = new BookMember();
        owner.setUserId(user.getUserId());
        owner.setRoleUUID(permissions.createDefaultManagerRole());
        assertEquals(0, permissions.addMember(owner));
        RolePermissions.refreshRole(context);
        Unit box = new Unit();
        box.setName("箱");
        assertEquals(0, store.getUnitService().insertUnit(box));
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ManifestActivity.start(home);
        ManifestActivity bills = Robolectric.buildActivity(ManifestActivity.class, started(home)).setup().get();
        ManifestListFragment list = (ManifestListFragment) bills.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("showFragment");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) bills.findViewById(R.id.manifest_refresh_srl);
        refresh.setRefreshing(true);

        list.onRefresh();
        Intent refreshBook;
        do {
            refreshBook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"action.refreshAccountBook".equals(refreshBook.getAction()));
        Robolectric.buildService(MMRDataService.class, refreshBook).create().startCommand(0, 1);

        ScreenRun.waitFor(() -> !refresh.isRefreshing());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        File dir = folder.newFolder("fresh", book.getAccountBooksId());
        ServiceManager fresh = ServiceManager.openServiceManager(new File(dir, "book.bdb").getPath(), 0);
        HttpClient params = new RequestFactory().createParams();
        params.putString("token", user.getToken());
        assertEquals(1, new SyncAgent(new SyncAgent.SyncServiceProvider() {
            @Override
            public ServiceManager acquireManager() {
                return fresh;
            }

            @Override
            public void releaseManager() {
            }

            @Override
            public ServiceManager acquireDatabaseManager() {
                return fresh;
            }

            @Override
            public void releaseDatabaseManager() {
            }
        }, folder.newFolder("sync").getPath()).pull(params, 0));
        boolean found = false;
        for (Unit unit : fresh.getUnitService().getUnits()) {
            found |= "箱".equals(unit.getName());
        }
        assertTrue(found);
        fresh.closeDatabaseConnection();
    }
}
