package com.melvaren.lib.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.api.BookApi;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

import stubserver.StubServer;

/**
 * The main cash register's LAN server answers a sub register's heartbeat with its own user id and
 * locks a table of its store for the sub register (BookApi on both ends of the envelope).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ApiServerTest {

    private StubServer servers;
    private ApiServer apiServer;

    @Before
    public void setUp() throws Exception {
        servers = new StubServer(null, null).start(0);
        System.setProperty(ServerConfig.LOCAL_SERVER_PROPERTY, "127.0.0.1:" + servers.getPort());
        ServerConfig.setEnvironment(ServerConfig.ENV_ONLINE);
        try (ServerSocket socket = new ServerSocket(0)) {
            ApiServer.port = socket.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        if (apiServer != null) {
            apiServer.stop();
        }
        servers.stop();
        System.clearProperty(ServerConfig.LOCAL_SERVER_PROPERTY);
        UserManager.release();
    }

    @Test
    public void answersHeartbeatAndLocksTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        DiningTable table = new DiningTable();
        table.tableName = "A1";
        assertEquals(0, store.getDiningTableService().insertDiningTable(table));
        apiServer = new ApiServer(context);
        apiServer.start();
        String mainRegister = "http://127.0.0.1:" + ApiServer.port;
        BookApi api = new BookApi();

        assertEquals(LocalStore.USER_ID, api.sendHeartbeat(mainRegister, LocalStore.BOOK_ID, "3003"));
        assertTrue(RequestHandler.isRecentDevice("3003"));

        TableUsage usage = new TableUsage();
        usage.tableID = table.tableID;
        usage.orderID = "T-1";
        usage.numOfCustomer = 2;
        assertEquals("", api.lockTable(mainRegister, LocalStore.BOOK_ID, usage));
        TableUsage[] inUse = store.getTableUsageService().listCurrentTableUsage();
        assertEquals(1, inUse.length);
        assertEquals(table.tableID, inUse[0].tableID);
        assertEquals(2, inUse[0].numOfCustomer);
    }

    @Test
    public void refusesAnotherStoresRegister() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        DiningTable table = new DiningTable();
        table.tableName = "A1";
        assertEquals(0, store.getDiningTableService().insertDiningTable(table));
        apiServer = new ApiServer(context);
        apiServer.start();
        TableUsage usage = new TableUsage();
        usage.tableID = table.tableID;

        String refusal = new BookApi().lockTable("http://127.0.0.1:" + ApiServer.port, "9999", usage);

        assertEquals("收银机与店铺数据不匹配", refusal);
        assertEquals(0, store.getTableUsageService().listCurrentTableUsage().length);
    }
}
