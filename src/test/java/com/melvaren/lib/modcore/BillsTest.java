package com.melvaren.lib.modcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.CounterPartyARAP;
import com.melvaren.lib.modcore.model.CounterPartyARAPReport;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestARAP;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.PartReturnProduct;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modcore.model.Warehouse;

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
import java.util.List;

/**
 * Bills, stock and the money ledger of the native core (part 2), through ManifestService as
 * ManifestDraft and the other callers pass their arguments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BillsTest {

    private static final String CREDIT_SALE = "551C25F2-8DC2-44F1-89ED-852BF7DB8A6C";
    private static final String STORED_CARD = "E064DDCC-E13A-4D27-8B31-61E6DA3B00DA";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceManager store;
    private ManifestService bills;
    private FinanceCalculateService figures;
    private Product cola;
    private Contacts ann;

    @Before
    public void setUp() throws Exception {
        store = ServiceManager.openServiceManager(new File(folder.getRoot(), "book.bdb").getPath(), 0);
        ServiceManager.setCurrentUserId("42");
        bills = store.getManifestService();
        figures = store.getFinanceCalculateService();
        Unit piece = new Unit();
        piece.setName("个");
        store.getUnitService().insertUnit(piece);
        cola = product("Cola");
        ann = new Contacts();
        ann.name = "Ann";
        store.getContactsService().insertContacts(ann);
    }

    private Product product(String name) {
        Product product = new Product();
        product.name = name;
        product.unitUUID = store.getUnitService().getUnits()[0].getUuid();
        store.getProductService().insertProductWithBeginningInfos(product, Collections.<BeginningInventoryInfo>emptyList());
        return product;
    }

    private static Manifest.ManifestTransaction line(Product product, double count, double price, long warehouseId) {
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.setProductUUID(product.uuid);
        line.setProductUnitUUID(product.unitUUID);
        line.setProductCount(count);
        line.setProductPrice(price);
        line.setProductDiscount(1);
        line.warehouseID = warehouseId;
        return line;
    }

    private static List<Payment> pay(String account, double amount) {
        Payment payment = new Payment();
        payment.paymentUUID = account;
        payment.amount = amount;
        List<Payment> payments = new ArrayList<>();
        payments.add(payment);
        return payments;
    }

    private String bill(int type, Product product, double count, double price, String contact, List<Payment> payments, int expected) {
        ManifestInfo info = new ManifestInfo();
        info.type = type;
        info.id = bills.generateManifestId(type);
        assertEquals(expected, bills.insertManifestWithPayments(info, new Manifest.ManifestTransaction[]{line(product, count, price, 1)},
                1, 0, contact, payments, null));
        return info.id;
    }

    private double stock(Product product, long warehouseId) {
        return figures.getSingleProductInventoryInfo(product.uuid, "", warehouseId).currentTotalCount;
    }

    private double cash() {
        for (AccountBalance balance : figures.getAccountBalances()) {
            if (balance.getAccountUUID().equals(bills.getDefaultCashAccountUuid())) {
                return balance.getBalance();
            }
        }
        return Double.NaN;
    }

    @Test
    public void purchaseRaisesStockAndAverageCost() {
        String cashAccount = bills.getDefaultCashAccountUuid();
        bill(0, cola, 10, 2, "", pay(cashAccount, 20), 0);
        bill(0, cola, 10, 3, "", pay(cashAccount, 30), 0);

        assertEquals(20, stock(cola, 1), 1e-9);
        assertEquals(2.5, figures.getSingleProductInventoryInfo(cola.uuid, "", -1).getAverageCostPrice(), 1e-9);
        assertEquals(-50, cash(), 1e-9);
    }

    @Test
    public void creditSaleLowersStockAndBooksTheReceivableUntilSettled() {
        bill(0, cola, 10, 2, "", pay(bills.getDefaultCashAccountUuid(), 20), 0);
        String sale = bill(1, cola, 4, 5, ann.getUuid(), pay(CREDIT_SALE, 20), 0);

        assertEquals(6, stock(cola, 1), 1e-9);
        CounterPartyARAPReport report = new CounterPartyARAPReport();
        List<CounterPartyARAP> receivable = new ArrayList<>();
        bills.getCounterPartyAR(report, receivable);
        assertEquals(20, report.getTotalARAmount(), 1e-9);
        assertEquals(ann.getUuid(), receivable.get(0).counterPartyUUID);

        ManifestARAP settle = new ManifestARAP();
        settle.setManifestID(sale);
        settle.manifestARAPAmount = 20;
        assertEquals(0, bills.manifestARAP2(ann.getUuid(), bills.getDefaultCashAccountUuid(), "42", new ManifestARAP[]{settle}));
        receivable.clear();
        bills.getCounterPartyAR(report, receivable);
        assertEquals(0, receivable.size());
        assertTrue(bills.isManifestAlreadyARAP2(sale, 1));
        assertEquals(0, cash(), 1e-9);
    }

    @Test
    public void saleBeyondStockIsRefusedUnlessTheBookAllowsNegativeStock() {
        bill(1, cola, 1, 5, "", pay(bills.getDefaultCashAccountUuid(), 5), -15);
        BookInfo book = store.getBookInfoService().getBookInfo();
        book.enableNegativeInventory = true;
        store.getBookInfoService().modifyBookInfo(book);
        bill(1, cola, 1, 5, "", pay(bills.getDefaultCashAccountUuid(), 5), 0);
        assertEquals(-1, stock(cola, 1), 1e-9);
    }

    @Test
    public void partReturnGivesBackGoodsAndMoneyButNotMoreThanTheBill() {
        bill(0, cola, 10, 2, "", pay(bills.getDefaultCashAccountUuid(), 20), 0);
        String sale = bill(1, cola, 2, 5, "", pay(bills.getDefaultCashAccountUuid(), 10), 0);
        PartReturnProduct one = new PartReturnProduct();
        one.productUUID = cola.uuid;
        one.productUnitUUID = cola.unitUUID;
        one.productSKUUUID = "";
        one.productCount = 1;

        int now = (int) (System.currentTimeMillis() / 1000);
        String cashAccount = bills.getDefaultCashAccountUuid();
        assertEquals(0, bills.returnPartOfManifest(1, sale, bills.generateReturnManifestId(), now, 5, new PartReturnProduct[]{one}, 42, "", cashAccount));
        assertEquals(9, stock(cola, 1), 1e-9);
        assertEquals(-15, cash(), 1e-9);
        assertTrue(bills.returnPartOfManifest(1, sale, bills.generateReturnManifestId(), now, 50, new PartReturnProduct[]{one}, 42, "", cashAccount) != 0);
        assertTrue(bills.getManifest(sale).isReturned());
    }

    @Test
    public void wholeReturnOfAPurchaseTakesTheGoodsBack() {
        String purchase = bill(0, cola, 10, 2, "", pay(bills.getDefaultCashAccountUuid(), 20), 0);
        assertEquals(0, bills.returnManifestWithNewId(0, purchase));
        assertEquals(0, stock(cola, 1), 1e-9);
        assertEquals(0, cash(), 1e-9);
        assertEquals(-24, bills.returnManifestWithNewId(0, purchase));
    }

    @Test
    public void transferMovesStockBetweenWarehouses() {
        bill(0, cola, 5, 2, "", pay(bills.getDefaultCashAccountUuid(), 10), 0);
        Warehouse north = new Warehouse();
        north.warehouseName = "North";
        store.getWarehouseService().insertWarehouse(north);
        long northId = store.getWarehouseService().getWarehouses()[1].warehouseID;

        long now = System.currentTimeMillis() / 1000;
        assertEquals(0, bills.transferManifest2(now, bills.generateManifestId(6), 1, northId,
                new Manifest.ManifestTransaction[]{line(cola, 3, 0, 1)}, ""));
        assertEquals(2, stock(cola, 1), 1e-9);
        assertEquals(3, stock(cola, northId), 1e-9);
        assertEquals(-15, bills.transferManifest2(now, bills.generateManifestId(6), 1, northId,
                new Manifest.ManifestTransaction[]{line(cola, 3, 0, 1)}, ""));
    }

    @Test
    public void stockCountSetsTheCountAndLocksEarlierBills() {
        String purchase = bill(0, cola, 5, 2, "", pay(bills.getDefaultCashAccountUuid(), 10), 0);
        CountingTransaction counted = new CountingTransaction();
        counted.productUUID = cola.uuid;
        counted.unitUUID = cola.unitUUID;
        counted.productCountAfter = 4;
        String count = bills.generateManifestId(8);

        assertEquals(0, bills.countingManifest2(count, System.currentTimeMillis() / 1000, 1, new CountingTransaction[]{counted}, "", 42));
        assertEquals(4, stock(cola, 1), 1e-9);
        assertEquals(5, bills.getCountManifest(count).countingTransactions[0].productCountBefore, 1e-9);
        assertEquals(-25, bills.deleteManifest2(0, purchase));
    }

    /** Assembly packs a product's main units into its assist unit, dismount opens them; each only what that unit holds. */
    @Test
    public void assemblyAndDismountMoveOnlyWhatTheUnitHolds() {
        bill(0, cola, 30, 2, "", pay(bills.getDefaultCashAccountUuid(), 60), 0);
        Unit box = new Unit();
        box.setName("箱");
        store.getUnitService().insertUnit(box);
        ProductUnit cases = new ProductUnit();
        cases.goodsUUID = cola.uuid;
        cases.unitUUID = box.getUuid();
        cases.ratio = 12;
        assertEquals(0, store.getProductService().insertProductUnit(cases));
        Manifest.ManifestTransaction[] two = {line(cola, 2, 0, 1)};
        two[0].setProductUnitUUID(box.getUuid());

        assertEquals(0, bills.assemblingManifest2(bills.generateManifestId(9), 42, two, 1, ""));
        assertEquals(-15, bills.assemblingManifest2(bills.generateManifestId(9), 42, two, 1, ""));
        two[0].setProductCount(3);
        assertEquals(-15, bills.dismountManifest(bills.generateManifestId(7), 1, two, 42, ""));
        assertEquals(2, figures.getSingleProductInventoryInfo(cola.uuid, box.getUuid(), 1).currentTotalCount, 1e-9);
        assertEquals(6, stock(cola, 1), 1e-9);
    }

    @Test
    public void incomeRaisesTheAccountItIsBookedTo() {
        assertEquals(0, bills.addIncomeExpenses(21, 50, 0, "", bills.getDefaultCashAccountUuid(), 42, "tip"));
        assertEquals(50, cash(), 1e-9);
        assertTrue(bills.addIncomeExpenses(21, -1, 0, "", bills.getDefaultCashAccountUuid(), 42, "") != 0);
    }

    @Test
    public void cardRechargeThenCardPayment() {
        bill(0, cola, 5, 2, "", pay(bills.getDefaultCashAccountUuid(), 10), 0);
        assertEquals(0, bills.rechargeStoredValueCard2("", ann.getUuid(), bills.getDefaultCashAccountUuid(), 100, 120));
        assertEquals(120, bills.getStoredValueCardBalance(ann.getUuid()), 1e-9);

        bill(1, cola, 1, 5, ann.getUuid(), pay(STORED_CARD, 5), 0);
        assertEquals(115, bills.getStoredValueCardBalance(ann.getUuid()), 1e-9);
        assertEquals(90, cash(), 1e-9);
        assertEquals(-15, bills.refundStoredValueCard2(ann.getUuid(), bills.getDefaultCashAccountUuid(), 500));
    }
}
