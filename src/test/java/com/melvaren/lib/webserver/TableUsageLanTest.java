package com.melvaren.lib.webserver;

import static org.junit.Assert.assertEquals;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.content.Context;

import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.service.TableUsageOpService;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

/**
 * Tables: a register locks a table, moves the guests to another table and releases it through
 * TableUsageOpService, which goes to the main register recorded in the store (127.0.0.1 here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TableUsageLanTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    private ApiServer mainRegister;

    @After
    public void tearDown() {
        mainRegister.stop();
        UserManager.release();
    }

    @Test
    public void locksChangesAndReleasesATable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        DiningTable a1 = table(store, "A1");
        DiningTable a2 = table(store, "A2");
        try (ServerSocket socket = new ServerSocket(0)) {
            ApiServer.port = socket.getLocalPort();
        }
        mainRegister = new ApiServer(context);
        mainRegister.start();
        store.getBookInfoService().setLocalServerHost("http://127.0.0.1:" + ApiServer.port);

        TableUsage usage = new TableUsage();
        usage.tableID = a1.tableID;
        usage.numOfCustomer = 3;
        TableUsageOpService.startTryLockTableRemote(context, usage);
        waitFor(() -> inUse(store) == a1.tableID);
        TableUsageOpService.startChangeTableRemote(context, a2.tableID, a1.tableID, "", false);
        waitFor(() -> inUse(store) == a2.tableID);
        TableUsageOpService.startReleaseTableRemote(context, a2.tableID, null);
        waitFor(() -> inUse(store) == 0);

        assertEquals(0, store.getTableUsageService().listCurrentTableUsage().length);
    }

    private static DiningTable table(ServiceManager store, String name) {
        DiningTable table = new DiningTable();
        table.tableName = name;
        assertEquals(0, store.getDiningTableService().insertDiningTable(table));
        return table;
    }

    /** The table in use, 0 for none. */
    private static long inUse(ServiceManager store) {
        TableUsage[] usages = store.getTableUsageService().listCurrentTableUsage();
        return usages == null || usages.length == 0 ? 0 : usages[0].tableID;
    }
}
