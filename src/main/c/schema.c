/* The schema of every database (store book and user profile share one), its default rows and
 * the reset. Column names are the Java model field names. */
#include "modcore.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ROLE_RIGHTS \
    "canAddPurchaseManifest INT DEFAULT 0, canAddShipmentManifest INT DEFAULT 0, canReturnManifest INT DEFAULT 0," \
    "canDeleteManifest INT DEFAULT 0, displayCostPrice INT DEFAULT 0, displayThisMonthPurchase INT DEFAULT 0," \
    "displayInventory INT DEFAULT 0, displayThisMonthShipment INT DEFAULT 0, canTransferManifest INT DEFAULT 0," \
    "canAssemblingManifest INT DEFAULT 0, canDismountManifest INT DEFAULT 0, canCountManifest INT DEFAULT 0," \
    "displayPurchaseAnalysis INT DEFAULT 0, displayShipmentAnalysis INT DEFAULT 0, displayProfitAnalysis INT DEFAULT 0," \
    "displayInventoryAnalysis INT DEFAULT 0, displayCustomerAnalysis INT DEFAULT 0, displayCashAccount INT DEFAULT 0," \
    "displayEWalletAccount INT DEFAULT 0, displayDebitAccount INT DEFAULT 0, displayCreditAccount INT DEFAULT 0," \
    "displayCustomer INT DEFAULT 0, displaySupplier INT DEFAULT 0, displayBookMember INT DEFAULT 0," \
    "canModifyCategory INT DEFAULT 0, canModifyGoods INT DEFAULT 0, canModifyUnit INT DEFAULT 0, canUsePrinter INT DEFAULT 0," \
    "canModifySKU INT DEFAULT 0, canModifySettlementSrv INT DEFAULT 0, canModifyStoredCard INT DEFAULT 0," \
    "canModifyWarehouse INT DEFAULT 0, canModifyCashRegister INT DEFAULT 0, canModifyRole INT DEFAULT 0"

static const char *SCHEMA =
    "CREATE TABLE IF NOT EXISTS t_meta(key TEXT PRIMARY KEY, value TEXT);"
    /* profile database */
    "CREATE TABLE IF NOT EXISTS t_user_info(id INTEGER PRIMARY KEY CHECK(id=1), userId TEXT, token TEXT, nickname TEXT,"
    " phone TEXT, email TEXT, avatarUrl TEXT, city TEXT, job TEXT);"
    "CREATE TABLE IF NOT EXISTS t_account_books(accountBooksId TEXT PRIMARY KEY, accountBooksUri TEXT DEFAULT '',"
    " roleUUID TEXT DEFAULT '', status INT DEFAULT 0, interHost TEXT DEFAULT '', isChain INT DEFAULT 0, connected INT DEFAULT 0);"
    /* book, staff and roles */
    "CREATE TABLE IF NOT EXISTS t_book_info(id INTEGER PRIMARY KEY CHECK(id=1), bookName TEXT DEFAULT '', bookAddress TEXT DEFAULT '',"
    " bookType TEXT DEFAULT '', enableNegativeInventory INT DEFAULT 0, shopImageName TEXT DEFAULT '', alertHighInventory INT DEFAULT 0,"
    " alertLowInventory INT DEFAULT 0, highInventoryValue REAL DEFAULT 0, lowInventoryValue REAL DEFAULT 0, bookStatus INT DEFAULT 0,"
    " telephone TEXT DEFAULT '', announcement TEXT DEFAULT '', bizHours TEXT DEFAULT '', shopMode INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_return_reason(id INTEGER PRIMARY KEY AUTOINCREMENT, reason TEXT);"
    "CREATE TABLE IF NOT EXISTS t_role(roleUUID TEXT PRIMARY KEY, roleName TEXT, roleKind INT DEFAULT 0, " ROLE_RIGHTS ");"
    "CREATE TABLE IF NOT EXISTS t_book_member(userId TEXT PRIMARY KEY, avatarUrl TEXT DEFAULT '', nickname TEXT DEFAULT '',"
    " roleUUID TEXT DEFAULT '', phone TEXT DEFAULT '', province TEXT DEFAULT '', city TEXT DEFAULT '', region TEXT DEFAULT '',"
    " street TEXT DEFAULT '', signature TEXT DEFAULT '', remarks TEXT DEFAULT '', post TEXT DEFAULT '', star INT DEFAULT 0,"
    " email TEXT DEFAULT '', extensionPhone TEXT DEFAULT '', weixin TEXT DEFAULT '', qq TEXT DEFAULT '', type INT DEFAULT 0,"
    " commissionRate INT DEFAULT 0, salary REAL DEFAULT 0, disable INT DEFAULT 0, deleted INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_log(id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, time INT, desc TEXT);"
    /* goods */
    "CREATE TABLE IF NOT EXISTS t_unit(uuid TEXT PRIMARY KEY, name TEXT, memo TEXT DEFAULT '', property TEXT DEFAULT '',"
    " decimalDigits INT DEFAULT 0, sortIndex INT DEFAULT 0, deleted INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_category(uuid TEXT PRIMARY KEY, name TEXT, memo TEXT DEFAULT '', property TEXT DEFAULT '',"
    " sortIndex INT DEFAULT 0, deleted INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_sku_type(skuTypeUUID TEXT PRIMARY KEY, skuTypeName TEXT, skuSortIndex INT DEFAULT 0, deleted INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_sku_value(skuValueUUID TEXT PRIMARY KEY, skuTypeUUID TEXT, skuValue TEXT, deleted INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_goods_sku(goodsUUID TEXT, skuValueUUID TEXT, PRIMARY KEY(goodsUUID, skuValueUUID));"
    "CREATE TABLE IF NOT EXISTS t_sku_combo(goodsSkuUUID TEXT PRIMARY KEY, goodsUUID TEXT, skuUUIDs TEXT);"
    "CREATE TABLE IF NOT EXISTS t_product(uuid TEXT PRIMARY KEY, domain TEXT DEFAULT '', name TEXT DEFAULT '', type TEXT DEFAULT '',"
    " memo TEXT DEFAULT '', property TEXT DEFAULT '', imageName TEXT DEFAULT '', imageName2 TEXT DEFAULT '', imageName3 TEXT DEFAULT '',"
    " imageName4 TEXT DEFAULT '', imageName5 TEXT DEFAULT '', unit TEXT DEFAULT '', code TEXT DEFAULT '', categoryPath TEXT DEFAULT '',"
    " sellPrice REAL DEFAULT 0, lastPurchasePrice REAL DEFAULT 0, currency TEXT DEFAULT '', unitDigit INT DEFAULT 0,"
    " isGoodsHidden INT DEFAULT 0, isSKUHidden INT DEFAULT 0, isMultiUnitEnable INT DEFAULT 0, hasSoldOut INT DEFAULT 0,"
    " unitUUID TEXT DEFAULT '', categoryUUID TEXT DEFAULT '', skuUUID TEXT DEFAULT '', productBarCode TEXT DEFAULT '',"
    " productMerchantCode TEXT DEFAULT '', sortIndex INT DEFAULT 0, forSale INT DEFAULT 0, cuisineProperty TEXT DEFAULT '',"
    " deleted INT DEFAULT 0, createTime INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_product_unit(goodsUUID TEXT, unitUUID TEXT, ratio REAL DEFAULT 1, PRIMARY KEY(goodsUUID, unitUUID));"
    "CREATE TABLE IF NOT EXISTS t_product_item(itemId INTEGER PRIMARY KEY AUTOINCREMENT, goodsUUID TEXT, unitUUID TEXT DEFAULT '',"
    " goodsSkuUUID TEXT DEFAULT '', skuUUIDs TEXT DEFAULT '', imageName1 TEXT DEFAULT '', imageName2 TEXT DEFAULT '',"
    " imageName3 TEXT DEFAULT '', imageName4 TEXT DEFAULT '', imageName5 TEXT DEFAULT '', itemPrice REAL DEFAULT 0,"
    " itemBarCode TEXT DEFAULT '', hasSoldOut INT DEFAULT 0, warningThreshold REAL DEFAULT 0, deleted INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_bom(goodsItemID INTEGER PRIMARY KEY, productUUID TEXT, unitUUID TEXT, skuValueUUIDList TEXT DEFAULT '');"
    "CREATE TABLE IF NOT EXISTS t_bom_item(goodsItemID INT, materialID INT, materialCount REAL);"
    "CREATE TABLE IF NOT EXISTS t_warehouse(warehouseID INTEGER PRIMARY KEY AUTOINCREMENT, warehouseName TEXT DEFAULT '',"
    " warehouseAddr TEXT DEFAULT '', contactUUID TEXT DEFAULT '', warehouseRemarks TEXT DEFAULT '', warehouseStatus INT DEFAULT 0,"
    " deleted INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_contacts(uuid TEXT PRIMARY KEY, name TEXT DEFAULT '', phone TEXT DEFAULT '', memo TEXT DEFAULT '',"
    " address TEXT DEFAULT '', company TEXT DEFAULT '', companyAddress TEXT DEFAULT '', avatar TEXT DEFAULT '', birthday INT DEFAULT 0,"
    " gender INT DEFAULT 0, relationships TEXT DEFAULT '', password TEXT DEFAULT '', cardID TEXT DEFAULT '', cardInternalID INT DEFAULT 0,"
    " cardDiscount REAL DEFAULT 0, isWebMember INT DEFAULT 0, isDefault INT DEFAULT 0, deleted INT DEFAULT 0, createTime INT DEFAULT 0);"
    /* money and bills */
    "CREATE TABLE IF NOT EXISTS t_account(uuid TEXT PRIMARY KEY, accountDomain TEXT DEFAULT '', accountName TEXT DEFAULT '',"
    " accountType TEXT DEFAULT '', accountMemo TEXT DEFAULT '', accountProperty TEXT DEFAULT '', accountCode TEXT DEFAULT '',"
    " accountCategoryPath TEXT DEFAULT '', bindGoodsSchema INT DEFAULT 0, bindGoodsDomain TEXT DEFAULT '', bindGoodsName TEXT DEFAULT '',"
    " bindGoodsType TEXT DEFAULT '', bindGoodsUnit TEXT DEFAULT '', bindGoodsCode TEXT DEFAULT '', balanceGoodsAmount REAL DEFAULT 0,"
    " balanceGoodsPrice REAL DEFAULT 0, balanceTime INT DEFAULT 0, balanceGoodsCurrency TEXT DEFAULT '', accountMark INT DEFAULT 0,"
    " accountCurrency INT DEFAULT 0, accountParentUUID TEXT DEFAULT '', wellKnown INT DEFAULT -1, deleted INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_manifest(id TEXT PRIMARY KEY, type INT, status INT DEFAULT 0, dateInSecond INT DEFAULT 0,"
    " manifestRemark TEXT DEFAULT '', thirdPartOrderId TEXT DEFAULT '', thirdPartType INT DEFAULT 0, expressCompany TEXT DEFAULT '',"
    " expressNumber TEXT DEFAULT '', consigneeName TEXT DEFAULT '', consigneePhone TEXT DEFAULT '', consigneeAddress TEXT DEFAULT '',"
    " buyerUUID TEXT DEFAULT '', sellerUUID TEXT DEFAULT '', amount REAL DEFAULT 0, discount REAL DEFAULT 0, eraseAmount REAL DEFAULT 0,"
    " operatorId INT DEFAULT 0, operateTime INT DEFAULT 0, sourceWarehouseID INT DEFAULT 0, targetWarehouseID INT DEFAULT 0,"
    " grossCollection REAL DEFAULT 0, grossPayment REAL DEFAULT 0, arapAmount REAL DEFAULT 0, originId TEXT DEFAULT '',"
    " draft INT DEFAULT 0, errorMessage TEXT DEFAULT '', transactionString TEXT DEFAULT '', payDate TEXT DEFAULT '',"
    " deleted INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_manifest_item(transactionUUID TEXT PRIMARY KEY, manifestId TEXT, seq INT DEFAULT 0,"
    " productUUID TEXT DEFAULT '', productUnitUUID TEXT DEFAULT '', productSKUUUID TEXT DEFAULT '', skuUUIDs TEXT DEFAULT '',"
    " warehouseID INT DEFAULT 0, productCount REAL DEFAULT 0, productDiscount REAL DEFAULT 0, productPrice REAL DEFAULT 0,"
    " productRealPrice REAL DEFAULT 0, baseCount REAL DEFAULT 0, costAmount REAL DEFAULT 0, operatorID INT DEFAULT 0,"
    " operateTimestamp INT DEFAULT 0, transTime INT DEFAULT 0, property TEXT DEFAULT '', countBefore REAL DEFAULT 0,"
    " priceBefore REAL DEFAULT 0, hidden INT DEFAULT 0);"
    "CREATE INDEX IF NOT EXISTS i_manifest_item ON t_manifest_item(manifestId);"
    "CREATE INDEX IF NOT EXISTS i_manifest_item_goods ON t_manifest_item(productUUID, productSKUUUID);"
    "CREATE VIEW IF NOT EXISTS v_stock AS SELECT mi.manifestId AS id, mi.productUUID, mi.productSKUUUID, mi.productUnitUUID,"
    " mi.warehouseID, mi.baseCount, mi.costAmount, m.type, m.dateInSecond FROM t_manifest_item mi JOIN t_manifest m"
    " ON m.id=mi.manifestId WHERE m.deleted=0 AND m.draft=0;"
    "CREATE TABLE IF NOT EXISTS t_transaction(id INTEGER PRIMARY KEY AUTOINCREMENT, manifestId TEXT DEFAULT '',"
    " accountUUID TEXT, amount REAL DEFAULT 0, counterPartyUUID TEXT DEFAULT '', time INT DEFAULT 0, memo TEXT DEFAULT '',"
    " operatorID INT DEFAULT 0, paymentCode TEXT DEFAULT '', paymentName TEXT DEFAULT '', kind INT DEFAULT 0);"
    "CREATE INDEX IF NOT EXISTS i_transaction ON t_transaction(manifestId);"
    "CREATE TABLE IF NOT EXISTS t_pre_transaction(id INTEGER PRIMARY KEY AUTOINCREMENT, manifestId TEXT, accountUUID TEXT,"
    " amount REAL DEFAULT 0, accountName TEXT DEFAULT '');"
    "CREATE TABLE IF NOT EXISTS t_card_discount(UUID TEXT PRIMARY KEY, status INT DEFAULT 0, amountUpper REAL DEFAULT 0,"
    " amountLower REAL DEFAULT 0, discount REAL DEFAULT 0, createOperatorID INT DEFAULT 0, modifyOperatorID INT DEFAULT 0,"
    " createTime INT DEFAULT 0, modifyTime INT DEFAULT 0, deleted INT DEFAULT 0);"
    /* catering, queue, printers */
    "CREATE TABLE IF NOT EXISTS t_table_region(regionID INTEGER PRIMARY KEY AUTOINCREMENT, regionName TEXT DEFAULT '', sortIndex INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_table_type(typeID INTEGER PRIMARY KEY AUTOINCREMENT, deskType TEXT DEFAULT '', sortIndex INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_dining_table(tableID INTEGER PRIMARY KEY AUTOINCREMENT, tableName TEXT DEFAULT '', memo TEXT DEFAULT '',"
    " typeID INT DEFAULT 0, sortIndex INT DEFAULT 0, regionID INT DEFAULT 0, deleted INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_table_usage(tableID INTEGER PRIMARY KEY, orderID TEXT DEFAULT '', numOfCustomer INT DEFAULT 0,"
    " operatorID INT DEFAULT 0, diningBeginTime INT DEFAULT 0, diningEndTime INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_queue(id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT DEFAULT '', queueNumber TEXT DEFAULT '',"
    " customerNumber INT DEFAULT 0, tableId INT DEFAULT 0, queueTime INT DEFAULT 0, callCount INT DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS t_printer(mac TEXT PRIMARY KEY, model TEXT DEFAULT '', name TEXT DEFAULT '', bindID TEXT DEFAULT '',"
    " ip TEXT DEFAULT '', port INT DEFAULT 0, paperSize INT DEFAULT 0, printerType INT DEFAULT 0, templates TEXT DEFAULT '',"
    " categoryUUIDs TEXT DEFAULT '', status INT DEFAULT 0);";

int mc_schema(sqlite3 *db) {
    char *err = NULL;
    if (sqlite3_exec(db, SCHEMA, NULL, NULL, &err) != SQLITE_OK) {
        fprintf(stderr, "modcore schema: %s\n", err ? err : "?");
        sqlite3_free(err);
        return E_BIZ;
    }
    return mc_sync_triggers(db);
}

/* Well-known accounts: their uuids are fixed so that every copy of a book agrees on them. */
static const struct { const char *uuid, *name, *code, *type; } ACCOUNTS[] = {
    [ACC_CASH] = { "27F795B4-3BC2-40F8-990A-5A34497AF08B", "现金", "1001", "cash" },
    [ACC_CASH_BOX] = { "0EA03B3C-0889-11E7-9041-F5787E85AE31", "钱箱", "1001", "cash" },
    [ACC_BANK_CARD] = { "5EC5AF1C-7021-11E6-9991-7D570080C521", "银行卡", "1002001", "bank" },
    [ACC_WEIXIN] = { "C42EC79A-30CE-11E6-95F3-DF75CF7438C4", "微信", "1012001", "weixin" },
    [ACC_WEIXIN_SCAN] = { "F9B8AFCD-4C24-42DE-83AD-1A80964B1EC7", "微信", "1012001", "weixin" },
    [ACC_ALIPAY] = { "E597DF08-701F-11E6-B96D-C556B6A5C1D5", "支付宝", "1012002", "alipay" },
    [ACC_ALIPAY_RECEIVE] = { "669BE506-D17B-11E6-9340-A19064C3770E", "支付宝", "1012002", "alipay" },
    [ACC_WEIXIN_CMBC] = { "F1FAF402-2FEA-11E7-906A-1FB504DB3698", "微信民生账户", "1012003", "weixin_cmbc" },
    [ACC_ALIPAY_CMBC] = { "F96FF930-2FEA-11E7-906A-1FB504DB3698", "支付宝民生账户", "1012004", "alipay_cmbc" },
    [ACC_AR] = { "551C25F2-8DC2-44F1-89ED-852BF7DB8A6C", "应收账款", "1122001", "ar" },
    [ACC_AP] = { "FA6313F9-C0F3-4D3A-B55B-FCB8167C6FB8", "应付账款", "2202001", "ap" },
    [ACC_ADVANCE] = { "64E17934-8165-11E7-8E01-CDF416F2D40F", "预付款", "2202002", "advance" },
    [ACC_STORED_CARD] = { "E064DDCC-E13A-4D27-8B31-61E6DA3B00DA", "储值卡", "2203", "card" },
    [ACC_COUPON] = { "00000000-0000-0000-0001-000000002000", "优惠券", "2000", "coupon" },
    [ACC_BOX_FEE] = { "00000000-0000-0000-0001-000000006001", "箱费", "6051001", "fee" },
    [ACC_SHIPPING_FEE] = { "00000000-0000-0000-0001-000000006002", "运费", "6051002", "fee" },
    [ACC_SERVICE_FEE] = { "F0927FBE-588F-11E6-B31F-01E295731657", "服务费", "6051003", "fee" },
    [ACC_COMMISSION] = { "90DDE03F-F1A3-4E19-BD12-1858E8AB7CAC", "佣金", "6601001", "expense" },
    [ACC_GOODS_PAYMENT] = { "F6ACFB48-D17C-11E6-A280-9D908BF579D4", "货款", "1122001", "ar" },
    [ACC_INCOME] = { "00000000-0000-0000-0001-000000006301", "其他收入", "6301", "income" },
    [ACC_EXPENSE] = { "00000000-0000-0000-0001-000000006711", "其他支出", "6711", "expense" },
};

const char *mc_account_uuid(int which) { return ACCOUNTS[which].uuid; }

/* creates a well-known account row (name may be given by the caller) */
int mc_add_well_known(sqlite3 *db, int which, const char *name) {
    return mc_exec(db, "INSERT OR IGNORE INTO t_account(uuid,accountName,accountCode,accountType,wellKnown,balanceTime)"
                       " VALUES(?,?,?,?,?,?)", "ssssil", ACCOUNTS[which].uuid, name ? name : ACCOUNTS[which].name,
                   ACCOUNTS[which].code, ACCOUNTS[which].type, which, mc_now());
}

int mc_defaults(sqlite3 *db) {
    /* the WeChat/Alipay accounts are created when a shop binds them; advance accounts (2202002) are each
       a clerk's own, named "<label> <userId>" as the advance screens read them, so none is made here */
    static const int accs[] = { ACC_CASH, ACC_CASH_BOX, ACC_BANK_CARD, ACC_AR, ACC_AP, ACC_STORED_CARD, ACC_COUPON,
                                ACC_BOX_FEE, ACC_SHIPPING_FEE, ACC_SERVICE_FEE, ACC_COMMISSION, ACC_GOODS_PAYMENT, ACC_INCOME,
                                ACC_EXPENSE, -1 };
    int i, rc = 0;
    rc |= mc_exec(db, "INSERT OR IGNORE INTO t_book_info(id) VALUES(1)", "");
    rc |= mc_exec(db, "INSERT OR IGNORE INTO t_warehouse(warehouseID,warehouseName) VALUES(1,'默认仓库')", "");
    rc |= mc_exec(db, "INSERT OR IGNORE INTO t_contacts(uuid,name,relationships,isDefault) VALUES(?,'默认客户','客户',1)", "s", DEFAULT_CUSTOMER);
    rc |= mc_exec(db, "INSERT OR IGNORE INTO t_contacts(uuid,name,relationships,isDefault) VALUES(?,'默认供应商','供应商',2)", "s", DEFAULT_SUPPLIER);
    for (i = 0; accs[i] >= 0; i++) rc |= mc_add_well_known(db, accs[i], NULL);
    if (rc) return E_BIZ;
    /* the built-in roles: see permission.c */
    if (!mc_int(db, "SELECT COUNT(*) FROM t_role WHERE roleKind=1", "")) {
        char u[37];
        if (mc_add_role(db, 0, u)) return E_BIZ;
    }
    return 0;
}

/* Empties the store's business data and puts the default rows back; staff and roles stay. */
int mc_clear(sqlite3 *db) {
    static const char *tables[] = { "t_unit", "t_category", "t_sku_type", "t_sku_value", "t_goods_sku", "t_sku_combo",
        "t_product", "t_product_unit", "t_product_item", "t_bom", "t_bom_item", "t_warehouse", "t_contacts", "t_account",
        "t_manifest", "t_manifest_item", "t_transaction", "t_pre_transaction", "t_card_discount", "t_table_region",
        "t_table_type", "t_dining_table", "t_table_usage", "t_queue", "t_log", NULL };
    char sql[64];
    int i;
    for (i = 0; tables[i]; i++) {
        snprintf(sql, sizeof sql, "DELETE FROM %s", tables[i]);
        if (mc_exec(db, sql, "")) return E_BIZ;
    }
    return mc_defaults(db);
}
