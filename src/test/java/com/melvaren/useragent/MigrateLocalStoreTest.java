package com.melvaren.useragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ModCoreDatabase;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.sync.SyncAgent;
import com.melvaren.useragent.path.BookPathHelper;
import com.melvaren.useragent.request.BookRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/**
 * The store kept on the device before any login is enabled in the cloud once the user logs in:
 * the sync manager lists it, and another device pulls its data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MigrateLocalStoreTest {

    @Rule
    public final TestRule server = new StubServerRule();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void localStoreEnabledInCloudIsPulledByAnotherDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServiceManager local = ServiceManager.openServiceManager(
                new BookPathHelper(context).getLocalDatabasePath(), ServerConfig.getSourceType());
        Unit box = new Unit();
        box.setName("Box");
        assertEquals(0, local.getUnitService().insertUnit(box));
        local.closeDatabaseConnection();
        UserManager users = UserManager.getInstance(context);
        assertTrue(users.register("13800000009", "secret").isSuccess());
        assertTrue(users.login(context, "13800000009", "secret").isSuccess());
        AccountBookAgent agent = users.getCurrentSession();

        assertTrue(agent.migrateAccountBooks(context));

        String token = agent.getUserInfo().getToken();
        List<AccountBooksInfo> books = new BookRequest().getConnectedBooks(token);
        assertEquals(1, books.size());
        // another device's store of the book takes its sync settings from its profile's row
        ModCoreDatabase profile = ModCoreDatabase.open(new File(folder.getRoot(), "accountinfo.mdb").getPath());
        assertEquals(0, profile.getUserDataOpService().insertAccountBooksInfo(books.get(0)));
        File other = new File(folder.getRoot(), books.get(0).getAccountBooksId() + File.separator + "book.bdb");
        other.getParentFile().mkdirs();
        final ServiceManager pulled = ServiceManager.openServiceManager(other.getPath(), ServerConfig.getSourceType());
        HttpClient params = new RequestFactory().createParams();
        params.putString("token", token);
        SyncAgent.SyncServiceProvider store = new SyncAgent.SyncServiceProvider() {
            @Override
            public ServiceManager acquireManager() {
                return pulled;
            }

            @Override
            public void releaseManager() {
            }

            @Override
            public ServiceManager acquireDatabaseManager() {
                return pulled;
            }

            @Override
            public void releaseDatabaseManager() {
            }
        };
        assertEquals(1, new SyncAgent(store, folder.newFolder("sync").getPath()).pull(params, 0));
        boolean found = false;
        for (Unit unit : pulled.getUnitService().getUnits()) {
            found |= "Box".equals(unit.getName());
        }
        assertTrue(found);
    }
}
