package com.melvaren.lib.modcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.melvaren.app.ui.ScreenRun;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modcore.model.QueueItem;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modcore.model.Unit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Reports, tables, queue, printers and sync of the native core (part 3), through the Java services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReportsTablesSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceManager store;
    private Product cola;
    private String sale;

    @Before
    public void setUp() throws Exception {
        store = ServiceManager.openServiceManager(new File(folder.getRoot(), "book.bdb").getPath(), 0);
        ServiceManager.setCurrentUserId("42");
        Unit piece = new Unit();
        piece.setName("个");
        store.getUnitService().insertUnit(piece);
        cola = new Product();
        cola.name = "Cola";
        cola.unitUUID = piece.getUuid();
        store.getProductService().insertProductWithBeginningInfos(cola, Collections.<BeginningInventoryInfo>emptyList());
        ScreenRun.bill(store, cola, 0, 10, 2);
        sale = ScreenRun.bill(store, cola, 1, 4, 5);
    }

    @Test
    public void reportsGiveTheFiguresOfTheBills() {
        FinanceCalculateService figures = store.getFinanceCalculateService();
        long now = System.currentTimeMillis() / 1000;

        assertEquals(1, figures.getTodayShipmentManifestCount());
        assertEquals(20, figures.getThisMonthShipmentAmount(), 1e-9);
        assertEquals(20, figures.getThisMonthPurchaseAmount(), 1e-9);
        assertEquals(12, figures.getThisMonthGrossProfit(), 1e-9);
        ProfitReport profit = figures.getProfitReportData(now - 86400, now + 86400);
        assertEquals(12, profit.getTotalProfitValue(), 1e-9);
        assertEquals(0.6, profit.getTotalProfitRate(), 1e-9);
        ArrayList<Double> amounts = new ArrayList<>();
        ArrayList<Product> products = new ArrayList<>();
        figures.getTodaySaleTop3(amounts, products);
        assertEquals("Cola", products.get(0).name);
        assertEquals(4, amounts.get(0), 1e-9);
        assertEquals(12, figures.getCurrentInventoryReport().getTotalInventoryAmount(), 1e-9);
        Double today = new Double(0);
        figures.getTodayShipmentAmount(today, new Integer(0));
        assertEquals(20, today, 1e-9);
    }

    @Test
    public void tableIsLockedChangedAndReleased() {
        DiningTableService tables = store.getDiningTableService();
        TableRegion hall = new TableRegion();
        hall.regionName = "Hall";
        assertEquals(0, tables.saveTableRegion(hall));
        DiningTable a1 = new DiningTable();
        a1.tableName = "A1";
        a1.regionID = hall.regionID;
        DiningTable a2 = new DiningTable();
        a2.tableName = "A2";
        a2.regionID = hall.regionID;
        tables.insertDiningTable(a1);
        tables.insertDiningTable(a2);
        TableUsageService usage = store.getTableUsageService();
        TableUsage dinner = new TableUsage();
        dinner.tableID = a1.tableID;
        dinner.numOfCustomer = 3;

        assertEquals(0, usage.lockTable(dinner));
        assertEquals(-21, usage.lockTable(dinner));
        assertEquals(0, usage.changeTableUsage(a1.tableID, a2.tableID));
        assertEquals("A2", usage.listCurrentTableUsage()[0].tableName);
        assertEquals(0, usage.releaseTableLock(a2.tableID));
        assertEquals(0, usage.listCurrentTableUsage().length);
    }

    @Test
    public void queueItemIsAddedAndRemoved() {
        QueueService queue = store.getQueueService();
        QueueItem item = new QueueItem();
        item.queueNumber = "A001";
        item.customerNumber = 2;
        assertEquals(0, queue.enqueue(item));
        assertEquals("A001", queue.listQueueItems()[0].queueNumber);
        assertEquals(0, queue.removeQueueItem("A001", 0));
        assertEquals(0, queue.listQueueItems().length);
    }

    @Test
    public void printerIsSavedWithItsTemplates() {
        PrinterInfo printer = new PrinterInfo();
        printer.mac = "00:11:22:33:44:55";
        printer.name = "Kitchen";
        printer.templates = new int[]{1, 3};
        assertEquals(0, store.getPrinterInfoService().savePrinter(printer));
        PrinterInfo saved = store.getPrinterInfoService().listPrinters()[0];
        assertEquals("Kitchen", saved.name);
        assertEquals(3, saved.templates[1]);
    }

    @Test
    public void syncSettingsComeFromTheProfilesRowOfTheBook() {
        File books = new File(folder.getRoot(), "books/b1");
        books.mkdirs();
        ModCoreDatabase profile = ModCoreDatabase.open(new File(folder.getRoot(), "accountinfo.mdb").getPath());
        AccountBooksInfo info = new AccountBooksInfo();
        info.setAccountBooksId("b1");
        info.setInterHost("http://127.0.0.1:8080/sync");
        profile.getUserDataOpService().insertAccountBooksInfo(info);
        SyncDataOpService sync = ServiceManager.openServiceManager(new File(books, "book.bdb").getPath(), 0).getSyncDataOpService();

        assertEquals("b1", sync.readSyncParam("book.uri"));
        assertEquals("http://127.0.0.1:8080/sync/push", sync.readSyncParam("book.server.relay.push"));
        String node = sync.readSyncParam("book.node");
        assertEquals(36, node.length());
        assertEquals(node, sync.readSyncParam("book.node"));
        assertEquals("", store.getSyncDataOpService().readSyncParam("book.server"));
    }

    @Test
    public void pushedStoreIsPulledWholeIntoAnEmptyDatabase() {
        String push = new File(folder.getRoot(), "pushupload.suhb").getPath();
        SyncDataOpService source = store.getSyncDataOpService();
        assertEquals(1, source.startPushData(push));
        assertEquals(1, source.finishPush(push));
        assertEquals(2, source.startPushData(new File(folder.getRoot(), "again.suhb").getPath()));

        ServiceManager other = ServiceManager.openServiceManager(new File(folder.getRoot(), "other.bdb").getPath(), 0);
        SyncDataOpService target = other.getSyncDataOpService();
        assertEquals(1, target.startPullData(new File(folder.getRoot(), "pullupload.sulb").getPath(), 0));
        assertEquals(1, target.finishPull(push));
        assertEquals(3, target.finishPull(push));
        assertEquals(6, other.getFinanceCalculateService().getSingleProductInventoryInfo(cola.uuid, "", 1).currentTotalCount, 1e-9);
        assertNotNull(other.getManifestService().getManifest(sale));
    }
}
