package com.melvaren.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ModCoreDatabase;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.request.BookRequest;
import com.melvaren.useragent.request.UserRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** A store pushed by one device through the stand-in sync relay is pulled whole by another. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SyncAgentTest {

    @Rule
    public final TestRule server = new StubServerRule();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static class Store implements SyncAgent.SyncServiceProvider {
        private final ServiceManager manager;

        Store(ServiceManager manager) {
            this.manager = manager;
        }

        @Override
        public ServiceManager acquireManager() {
            return manager;
        }

        @Override
        public void releaseManager() {
        }

        @Override
        public ServiceManager acquireDatabaseManager() {
            return manager;
        }

        @Override
        public void releaseDatabaseManager() {
        }
    }

    /** The book's database on one device: <device>/<bookId>/book.bdb. */
    private ServiceManager open(String device, String bookId) {
        File dir = new File(folder.getRoot(), device + File.separator + bookId);
        dir.mkdirs();
        return ServiceManager.openServiceManager(new File(dir, "book.bdb").getPath(), 0);
    }

    private static HttpClient params(String token) {
        HttpClient params = new RequestFactory().createParams();
        params.putString("token", token);
        return params;
    }

    @Test
    public void storePushedByOneDeviceIsPulledByAnother() throws Exception {
        new UserRequest().registerByName(null, "13800000005", "secret");
        UserInfo user = new UserRequest().login("13800000005", "secret", false).getUserInfo();
        AccountBooksInfo book = new BookRequest().createBook(user.getToken());
        // the profile's row of the book gives the stores their sync settings
        ModCoreDatabase profile = ModCoreDatabase.open(new File(folder.getRoot(), "accountinfo.mdb").getPath());
        assertEquals(0, profile.getUserDataOpService().insertAccountBooksInfo(book));
        ServiceManager.setCurrentUserId(user.getUserId());
        ServiceManager first = open("first", book.getAccountBooksId());
        ServiceManager second = open("second", book.getAccountBooksId());
        Unit box = new Unit();
        box.setName("Box");
        assertEquals(0, first.getUnitService().insertUnit(box));

        int pushed = new SyncAgent(new Store(first), folder.newFolder("sync-first").getPath()).push(params(user.getToken()), true);
        int pulled = new SyncAgent(new Store(second), folder.newFolder("sync-second").getPath()).pull(params(user.getToken()), 0);

        assertEquals(1, pushed);
        assertEquals(1, pulled);
        boolean found = false;
        for (Unit unit : second.getUnitService().getUnits()) {
            found |= "Box".equals(unit.getName());
        }
        assertTrue(found);
    }
}
