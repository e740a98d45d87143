package com.melvaren.lib.modcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modcore.model.Warehouse;

import com.melvaren.lib.modcore.utils.BusinessUtils;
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
 * The store database of the native core (part 1), used through the Java services as the app does:
 * a new store, its goods, warehouses, contacts, roles and members, and the refusals callers rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StoreDatabaseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceManager store;
    private Unit piece;

    @Before
    public void setUp() throws Exception {
        store = ServiceManager.openServiceManager(new File(folder.getRoot(), "book.bdb").getPath(), 0);
        piece = new Unit();
        piece.setName("个");
        assertEquals(0, store.getUnitService().insertUnit(piece));
    }

    private Product addProduct(String name, String barCode, double beginningCount, long warehouseId) {
        Product product = new Product();
        product.name = name;
        product.unitUUID = piece.getUuid();
        product.sellPrice = 5;
        product.productBarCode = barCode;
        ArrayList<BeginningInventoryInfo> beginning = new ArrayList<>();
        if (beginningCount > 0) {
            BeginningInventoryInfo info = new BeginningInventoryInfo();
            info.warehouseId = warehouseId;
            info.unitUUID = piece.getUuid();
            info.beginningCount = beginningCount;
            info.beginningPrice = 2;
            beginning.add(info);
        }
        assertEquals(0, store.getProductService().insertProductWithBeginningInfos(product, beginning));
        return product;
    }

    @Test
    public void newStoreHasItsDefaultRows() {
        PermissionService permissions = store.getPermissionService();
        Role owner = permissions.findRole(permissions.createDefaultManagerRole());
        Role clerk = permissions.findRole(permissions.getDefaultRoleUuid());
        assertEquals(10, permissions.listRoles().length);
        assertEquals("10A2AC84-F430-11E6-A00D-33E1647AF413", owner.roleUUID);
        assertTrue(owner.canModifyRole);
        assertEquals("05AC9D96-99B7-11E5-A26A-6D60D60F6875", clerk.roleUUID);
        assertFalse(clerk.canModifyRole);
        assertEquals(1, store.getWarehouseService().getWarehouses().length);
        assertEquals(2, store.getContactsService().searchContacts(0, 10, "", "").length);
        assertNotNull(store.getBookInfoService().getBookInfo());
    }

    @Test
    public void profileKeepsTheUserAndTheConnectedBook() {
        ModCoreDatabase profile = ModCoreDatabase.open(new File(folder.getRoot(), "accountinfo.mdb").getPath());
        UserDataOpService users = profile.getUserDataOpService();
        UserInfo user = new UserInfo();
        user.setUserId("42");
        user.setJob("cook");
        assertEquals(0, users.saveUserInfo(user));
        AccountBooksInfo book = new AccountBooksInfo();
        book.setAccountBooksId("b1");
        book.setStatus(AccountBooksInfo.STATUS_CONNECTED);
        assertEquals(0, users.insertAccountBooksInfo(book));
        assertEquals(0, users.setConnected("b1"));

        assertEquals("cook", users.getUserInfo().getJob());
        assertEquals("b1", users.getConnectedAccountBooks()[0].getAccountBooksId());
    }

    @Test
    public void productComesBackWithItsStockUnitsAndSkus() {
        Product product = addProduct("Cola", "690", 10, 1);
        ProductUnit box = new ProductUnit();
        Unit boxUnit = new Unit();
        boxUnit.setName("箱");
        store.getUnitService().insertUnit(boxUnit);
        box.goodsUUID = product.uuid;
        box.unitUUID = boxUnit.getUuid();
        box.ratio = 12;
        assertEquals(0, store.getProductService().insertProductUnit(box));
        SKUType color = new SKUType();
        color.setSkuTypeName("Color");
        store.getSkuService().insertSkuType(color);
        SKUValue red = new SKUValue();
        red.setSkuTypeUUID(color.getSkuTypeUUID());
        red.setSkuValue("Red");
        store.getSkuService().insertSkuValue(red);
        // a product's SKU values are kept under its SKU key, which the product editor makes before saving
        product.skuUUID = BusinessUtils.generateUUID();
        assertEquals(0, store.getSkuService().insertGoodsSku(product.skuUUID, red.getSkuValueUUID()));
        assertEquals("Red", store.getSkuService().findGoodsSku(product.skuUUID).getSkuValues()[0].getSkuValue());
        ProductItem item = new ProductItem();
        item.goodsUUID = product.uuid;
        item.unitUUID = piece.getUuid();
        item.skuUUIDs = new String[]{red.getSkuValueUUID()};
        item.itemPrice = 6;
        assertEquals(0, store.getProductService().saveProductItem(item));
        product.name = "Cola Zero";
        assertEquals(0, store.getProductService().saveProduct(product));

        Product found = store.getProductService().findProduct(product.uuid);
        assertEquals("Cola Zero", found.name);
        assertEquals(10, found.getInventoryCount(), 1e-9);
        assertEquals(2, store.getProductService().listProductUnits(product.uuid).length);
        String skuUuid = "";
        for (ProductItem i : found.productItems) {
            if (i.goodsSkuUUID.length() > 0) {
                skuUuid = i.goodsSkuUUID;
            }
        }
        assertEquals("Red", store.getSkuService().findGoodsSku(skuUuid).getSkuValues()[0].getSkuValue());
    }

    @Test
    public void duplicateBarCodeIsRefused() {
        addProduct("Cola", "690", 0, 1);
        Product other = new Product();
        other.name = "Fake";
        other.unitUUID = piece.getUuid();
        other.productBarCode = "690";
        assertEquals(-26, store.getProductService().insertProductWithBeginningInfos(other, Collections.<BeginningInventoryInfo>emptyList()));
    }

    @Test
    public void usedUnitCategoryAndWarehouseStay() {
        Category drinks = new Category();
        drinks.name = "Drinks";
        assertEquals(0, store.getCategoryService().insertCategory(drinks));
        Warehouse north = new Warehouse();
        north.warehouseName = "North";
        store.getWarehouseService().insertWarehouse(north);
        long northId = store.getWarehouseService().getWarehouses()[1].warehouseID;
        Product product = addProduct("Cola", "", 3, northId);
        product.categoryUUID = drinks.uuid;
        store.getProductService().saveProduct(product);

        assertEquals(-17, store.getUnitService().removeUnit(piece.getUuid()));
        assertEquals(-17, store.getCategoryService().removeCategory(drinks.uuid));
        assertEquals(-17, store.getWarehouseService().removeWarehouse(northId));
        assertEquals(-17, store.getWarehouseService().removeWarehouse(1));
        assertEquals(0, store.getProductService().removeProduct(product.uuid));
        assertEquals(0, store.getCategoryService().removeCategory(drinks.uuid));
        assertEquals(0, store.getWarehouseService().removeWarehouse(northId));
    }

    @Test
    public void contactsAreAddedFoundAndRemovedButTheDefaultsStay() {
        Contacts ann = new Contacts();
        ann.name = "Ann";
        ann.phone = "13800000000";
        ann.relationships = new String[]{"客户"};
        assertEquals(0, store.getContactsService().insertContacts(ann));

        assertEquals(1, store.getContactsService().searchContacts(0, 10, "Ann", "客户").length);
        assertEquals(0, store.getContactsService().searchContacts(0, 10, "Ann", "供应商").length);
        Contacts[] defaults = store.getContactsService().searchContacts(0, 10, "默认", "");
        assertEquals(-17, store.getContactsService().removeContacts(defaults[0].getUuid()));
        assertEquals(0, store.getContactsService().removeContacts(ann.getUuid()));
        assertEquals(2, store.getContactsService().searchContacts(0, 10, "", "").length);
    }

    @Test
    public void roleRightsAndMembershipDecideThePermissionCheck() {
        PermissionService permissions = store.getPermissionService();
        Role clerk = permissions.findRole(permissions.getDefaultRoleUuid());
        clerk.canDeleteManifest = true;
        assertEquals(0, permissions.saveRole(clerk));
        BookMember member = new BookMember();
        member.setUserId("7");
        member.setRoleUUID(clerk.roleUUID);
        assertEquals(0, permissions.addMember(member));

        assertEquals(0, permissions.checkPermission("7", ""));
        assertTrue(permissions.findRoleByUserId("7").canDeleteManifest);
        assertTrue(permissions.checkPermission("8", "") != 0);
        assertEquals(0, permissions.removeMember("7"));
        assertTrue(permissions.checkPermission("7", "") != 0);
    }
}
