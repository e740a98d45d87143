/* AccountService, CardDiscountService and the stock and balance figures of FinanceCalculateService. */
#include "modcore.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DB_OR(v) sqlite3 *db = mc_db(env, databasePath); if (!db) return v
#define ACCOUNT_COLS "SELECT uuid, accountDomain, accountName, accountType, accountMemo, accountProperty, accountCode," \
    " accountCategoryPath, bindGoodsSchema, bindGoodsDomain, bindGoodsName, bindGoodsType, bindGoodsUnit, bindGoodsCode," \
    " balanceGoodsAmount, balanceGoodsPrice, balanceTime, balanceGoodsCurrency, accountMark, accountCurrency, accountParentUUID FROM t_account"

/* liabilities (codes 2...) keep their debt as a negative ledger sum */
#define BALANCE_OF(a) "(" a ".balanceGoodsAmount + CASE WHEN " a ".accountCode LIKE '2%' THEN -1 ELSE 1 END *" \
    " COALESCE((SELECT SUM(t.amount) FROM t_transaction t LEFT JOIN t_manifest m ON m.id=t.manifestId WHERE t.accountUUID=" a ".uuid" \
    " AND COALESCE(m.deleted,0)=0),0))"

/* ---------- AccountService ---------- */

static int account_write(JNIEnv *env, jstring databasePath, const char *uuid, jstring *s, int schema, double amount, double price,
                         int time, int mark, int currency) {
    char *v[13], nu[37];
    int i, rc;
    DB_OR(E_BIZ);
    for (i = 0; i < 13; i++) v[i] = mc_str(env, s[i]);
    if (!uuid) {
        mc_uuid(nu);
        rc = mc_exec(db, "INSERT INTO t_account(uuid, accountDomain, accountName, accountType, accountMemo, accountProperty, accountCode,"
                         " accountCategoryPath, bindGoodsDomain, bindGoodsName, bindGoodsType, bindGoodsUnit, bindGoodsCode,"
                         " balanceGoodsCurrency, accountParentUUID, bindGoodsSchema, balanceGoodsAmount, balanceGoodsPrice, balanceTime,"
                         " accountMark, accountCurrency) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", "sssssssssssssssiddiii",
                     nu, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], "", v[12], schema, amount, price,
                     time ? time : (int) mc_now(), mark, currency);
    } else if (!mc_int(db, "SELECT COUNT(*) FROM t_account WHERE uuid=? AND deleted=0", "s", uuid)) rc = E_NO_SUCH_ACCOUNT;
    else
        rc = mc_exec(db, "UPDATE t_account SET accountDomain=?, accountName=?, accountType=?, accountMemo=?, accountProperty=?,"
                         " accountCode=?, accountCategoryPath=?, bindGoodsDomain=?, bindGoodsName=?, bindGoodsType=?, bindGoodsUnit=?,"
                         " bindGoodsCode=?, accountParentUUID=?, bindGoodsSchema=?, balanceGoodsAmount=?, balanceGoodsPrice=?,"
                         " balanceTime=?, accountMark=?, accountCurrency=? WHERE uuid=?", "sssssssssssssiddiiis",
                     v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], schema, amount, price, time,
                     mark, currency, uuid);
    for (i = 0; i < 13; i++) free(v[i]);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_AccountService_addAccount(JNIEnv *env, jobject thiz, jstring databasePath, jstring accountDomain, jstring accountName, jstring accountType, jstring accountMemo, jstring accountProperty, jstring accountCode, jstring accountCategoryPath, jint bindGoodsSchema, jstring bindGoodsDomain, jstring bindGoodsName, jstring bindGoodsType, jstring bindGoodsUnit, jstring bindGoodsCode, jdouble balanceGoodsAmount, jdouble balanceGoodsPrice, jint balanceTime, jstring balanceGoodsCurrency, jint accountMark, jint accountCurrency, jstring accountParentUUID) {
    jstring s[13] = { accountDomain, accountName, accountType, accountMemo, accountProperty, accountCode, accountCategoryPath,
                      bindGoodsDomain, bindGoodsName, bindGoodsType, bindGoodsUnit, bindGoodsCode, accountParentUUID };
    int rc = account_write(env, databasePath, NULL, s, bindGoodsSchema, balanceGoodsAmount, balanceGoodsPrice, balanceTime, accountMark, accountCurrency);
    char *cur;
    sqlite3 *db;
    if (rc == 0 && balanceGoodsCurrency && (db = mc_db(env, databasePath))) {
        cur = mc_str(env, balanceGoodsCurrency);
        rc = mc_exec(db, "UPDATE t_account SET balanceGoodsCurrency=? WHERE rowid=last_insert_rowid()", "s", cur);
        free(cur);
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_AccountService_updateAccount(JNIEnv *env, jobject thiz, jstring databasePath, jstring accountDomain, jstring accountName, jstring accountType, jstring accountMemo, jstring accountProperty, jstring accountCode, jstring accountCategoryPath, jint bindGoodsSchema, jstring bindGoodsDomain, jstring bindGoodsName, jstring bindGoodsType, jstring bindGoodsUnit, jstring bindGoodsCode, jdouble balanceGoodsAmount, jdouble balanceGoodsPrice, jint balanceTime, jstring balanceGoodsCurrency, jstring accountUUID, jint accountMark, jint accountCurrency, jstring accountParentUUID) {
    jstring s[13] = { accountDomain, accountName, accountType, accountMemo, accountProperty, accountCode, accountCategoryPath,
                      bindGoodsDomain, bindGoodsName, bindGoodsType, bindGoodsUnit, bindGoodsCode, accountParentUUID };
    char *u = mc_str(env, accountUUID);
    int rc = account_write(env, databasePath, u, s, bindGoodsSchema, balanceGoodsAmount, balanceGoodsPrice, balanceTime, accountMark, accountCurrency);
    free(u);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_AccountService_deleteAccount(JNIEnv *env, jobject thiz, jstring databasePath, jstring accountUUID) {
    char *u = mc_str(env, accountUUID);
    int rc;
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_account WHERE uuid=? AND deleted=0", "s", u)) rc = E_NO_SUCH_ACCOUNT;
    else if (mc_int(db, "SELECT wellKnown FROM t_account WHERE uuid=?", "s", u) >= 0
             || mc_int(db, "SELECT COUNT(*) FROM t_transaction WHERE accountUUID=?", "s", u)
             || mc_int(db, "SELECT COUNT(*) FROM t_account WHERE accountParentUUID=? AND deleted=0", "s", u)) rc = E_CANT_DELETE;
    else rc = mc_exec(db, "UPDATE t_account SET deleted=1 WHERE uuid=?", "s", u);
    free(u);
    return rc;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_AccountService_queryAccountNative__Ljava_lang_String_2(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "Account", ACCOUNT_COLS " WHERE deleted=0 ORDER BY accountCode, rowid", "");
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_AccountService_queryAccountNative__Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject thiz, jstring databasePath, jstring accountUUID) {
    char *u = mc_str(env, accountUUID);
    jobject o;
    DB_OR(NULL);
    o = mc_one(env, db, MODEL "Account", ACCOUNT_COLS " WHERE uuid=?", "s", u);
    free(u);
    return o;
}

/* money moves from one account to another as a bill of its own */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_AccountService_transferAccount(JNIEnv *env, jobject thiz, jstring databasePath, jstring inAccountUUID, jstring outAccountUUID, jdouble transferAmount, jstring description) {
    char *in = mc_str(env, inAccountUUID), *out = mc_str(env, outAccountUUID), *d = mc_str(env, description), id[40];
    int rc;
    DB_OR(E_BIZ);
    if (transferAmount <= 0 || !strcmp(in, out)) rc = E_WRONG_PARAM;
    else if (!mc_int(db, "SELECT COUNT(*) FROM t_account WHERE uuid IN (?,?) AND deleted=0", "ss", in, out)) rc = E_NO_SUCH_ACCOUNT;
    else {
        mc_uuid(id);
        mc_begin(db);
        rc = mc_exec(db, "INSERT INTO t_manifest(id,type,dateInSecond,manifestRemark,amount,operatorId,operateTime) VALUES(?,20,?,?,?,?,?)",
                     "slsdsl", id, mc_now(), d, transferAmount, mc_user(), mc_now());
        if (!rc) rc = mc_exec(db, "INSERT INTO t_transaction(manifestId,accountUUID,amount,time,memo,operatorID) VALUES(?,?,?,?,?,?)",
                              "ssdlss", id, out, -transferAmount, mc_now(), d, mc_user());
        if (!rc) rc = mc_exec(db, "INSERT INTO t_transaction(manifestId,accountUUID,amount,time,memo,operatorID) VALUES(?,?,?,?,?,?)",
                              "ssdlss", id, in, transferAmount, mc_now(), d, mc_user());
        rc = mc_end(db, rc);
    }
    free(in); free(out); free(d);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_AccountService_modifyAccountBeginningBalance(JNIEnv *env, jobject thiz, jstring databasePath, jstring accountUUID, jdouble openingBalance, jstring memo) {
    char *u = mc_str(env, accountUUID), *m = mc_str(env, memo);
    int rc;
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_account WHERE uuid=? AND deleted=0", "s", u)) rc = E_NO_SUCH_ACCOUNT;
    else {
        /* AccountAdjustActivity gives the difference to the shown balance: it is booked as an adjustment
           bill (type 16) of its own, a row of the account's detail; a liability's balance counts the other way */
        char id[40];
        double a = mc_int(db, "SELECT COUNT(*) FROM t_account WHERE uuid=? AND accountCode LIKE '2%'", "s", u) ? -openingBalance : openingBalance;
        mc_uuid(id);
        mc_begin(db);
        rc = mc_exec(db, "INSERT INTO t_manifest(id,type,dateInSecond,manifestRemark,amount,operatorId,operateTime) VALUES(?,16,?,?,?,?,?)",
                     "slsdsl", id, mc_now(), m, openingBalance, mc_user(), mc_now());
        if (!rc) rc = mc_exec(db, "INSERT INTO t_transaction(manifestId,accountUUID,amount,time,memo,operatorID) VALUES(?,?,?,?,?,?)",
                              "ssdlss", id, u, a, mc_now(), m, mc_user());
        rc = mc_end(db, rc);
    }
    free(u); free(m);
    return rc;
}

/* true: the accounts other income is booked to; false: those of other expenses */
JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_AccountService_queryExtraIncomeExpenseAccount(JNIEnv *env, jobject thiz, jstring databasePath, jboolean incomeOrExpenditure) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "Account", ACCOUNT_COLS " WHERE deleted=0 AND (accountCode LIKE ? OR accountParentUUID=?) ORDER BY accountCode, rowid",
                  "ss", incomeOrExpenditure ? "6301%" : "6711%", mc_account_uuid(incomeOrExpenditure ? ACC_INCOME : ACC_EXPENSE));
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_AccountService_queryCouponAccountNative(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "Account", ACCOUNT_COLS " WHERE deleted=0 AND accountParentUUID=? ORDER BY rowid", "s", mc_account_uuid(ACC_COUPON));
}

static int sub_account(sqlite3 *db, int parent, const char *name, double opening) {
    char nu[37];
    if (!name || !*name) return E_NULL_PARAM;
    if (mc_int(db, "SELECT COUNT(*) FROM t_account WHERE accountParentUUID=? AND accountName=? AND deleted=0", "ss", mc_account_uuid(parent), name))
        return E_ALREADY_EXIST;
    mc_uuid(nu);
    return mc_exec(db, "INSERT INTO t_account(uuid,accountName,accountCode,accountType,accountParentUUID,balanceGoodsAmount,balanceTime)"
                       " SELECT ?,?,accountCode,accountType,uuid,?,? FROM t_account WHERE uuid=?", "ssdls", nu, name, opening, mc_now(),
                   mc_account_uuid(parent));
}

/* AccountProvider passes the new account's name */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_AccountService_addCouponSubAccount(JNIEnv *env, jobject thiz, jstring databasePath, jstring parentUuid) {
    char *n = mc_str(env, parentUuid);
    int rc;
    DB_OR(E_BIZ);
    rc = sub_account(db, ACC_COUPON, n, 0);
    free(n);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_AccountService_addCashSubAccount(JNIEnv *env, jobject thiz, jstring databasePath, jstring uuid, jdouble openingBalance) {
    char *n = mc_str(env, uuid);
    int rc;
    DB_OR(E_BIZ);
    rc = sub_account(db, ACC_CASH, n, openingBalance);
    free(n);
    return rc;
}

static jboolean has_acc(JNIEnv *env, jstring databasePath, int which) {
    DB_OR(JNI_FALSE);
    return mc_int(db, "SELECT COUNT(*) FROM t_account WHERE uuid=? AND deleted=0", "s", mc_account_uuid(which)) ? JNI_TRUE : JNI_FALSE;
}

static jboolean add_acc(JNIEnv *env, jstring databasePath, int which, jstring name) {
    char *n = mc_str(env, name);
    int rc;
    DB_OR(JNI_FALSE);
    rc = mc_add_well_known(db, which, *n ? n : NULL);
    if (!rc && *n) rc = mc_exec(db, "UPDATE t_account SET accountName=?, deleted=0 WHERE uuid=?", "ss", n, mc_account_uuid(which));
    free(n);
    return rc == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_AccountService_isWeiXinViaCMBCAccountExist(JNIEnv *env, jobject thiz, jstring databasePath) { return has_acc(env, databasePath, ACC_WEIXIN_CMBC); }
JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_AccountService_isAlipayViaCMBCAccountExist(JNIEnv *env, jobject thiz, jstring databasePath) { return has_acc(env, databasePath, ACC_ALIPAY_CMBC); }
JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_AccountService_addWeixinAccount(JNIEnv *env, jobject thiz, jstring databasePath, jstring accountName) { return add_acc(env, databasePath, ACC_WEIXIN, accountName); }
JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_AccountService_addWeiXinViaCMBCAccount(JNIEnv *env, jobject thiz, jstring databasePath, jstring accountName) { return add_acc(env, databasePath, ACC_WEIXIN_CMBC, accountName); }
JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_AccountService_addAlipayViaCMBCAccount(JNIEnv *env, jobject thiz, jstring databasePath, jstring accountName) { return add_acc(env, databasePath, ACC_ALIPAY_CMBC, accountName); }

/* ---------- CardDiscountService ---------- */

JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_CardDiscountService_addCardDiscount(JNIEnv *env, jobject thiz, jstring databasePath, jint status, jdouble amountUpper, jdouble amountLower, jdouble discount, jint createOperatorID, jint modifyOperatorID, jint createTime, jint modifyTime) {
    char u[37];
    DB_OR(NULL);
    if (discount <= 0 || amountUpper < amountLower) return mc_jstr(env, "");
    mc_uuid(u);
    if (mc_exec(db, "INSERT INTO t_card_discount(UUID,status,amountUpper,amountLower,discount,createOperatorID,modifyOperatorID,createTime,modifyTime)"
                    " VALUES(?,?,?,?,?,?,?,?,?)", "sidddiiii", u, status, amountUpper, amountLower, discount, createOperatorID, modifyOperatorID,
                createTime, modifyTime))
        return mc_jstr(env, "");
    return mc_jstr(env, u);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_CardDiscountService_deleteCardDiscount(JNIEnv *env, jobject thiz, jstring databasePath, jstring uuid) {
    char *u = mc_str(env, uuid);
    int rc;
    DB_OR(E_BIZ);
    rc = mc_int(db, "SELECT COUNT(*) FROM t_card_discount WHERE UUID=? AND deleted=0", "s", u)
         ? mc_exec(db, "UPDATE t_card_discount SET deleted=1 WHERE UUID=?", "s", u) : E_NO_SUCH_ITEM;
    free(u);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_CardDiscountService_updateCardDiscount(JNIEnv *env, jobject thiz, jstring databasePath, jstring UUID, jint status, jdouble amountUpper, jdouble amountLower, jdouble discount, jint createOperatorID, jint modifyOperatorID, jint createTime, jint modifyTime) {
    char *u = mc_str(env, UUID);
    int rc;
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_card_discount WHERE UUID=? AND deleted=0", "s", u)) rc = E_NO_SUCH_ITEM;
    else if (discount <= 0 || amountUpper < amountLower) rc = E_WRONG_PARAM;
    else rc = mc_exec(db, "UPDATE t_card_discount SET status=?, amountUpper=?, amountLower=?, discount=?, createOperatorID=?,"
                          " modifyOperatorID=?, createTime=?, modifyTime=? WHERE UUID=?", "idddiiiis", status, amountUpper, amountLower,
                      discount, createOperatorID, modifyOperatorID, createTime, modifyTime, u);
    free(u);
    return rc;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_CardDiscountService_queryCardDiscount(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "CardDiscount", "SELECT UUID, status, amountUpper, amountLower, discount, createOperatorID, modifyOperatorID,"
                  " createTime, modifyTime FROM t_card_discount WHERE deleted=0 ORDER BY amountLower", "");
}

/* ---------- stock figures ---------- */

#define SKUINV_COLS "SELECT i.itemId, i.goodsSkuUUID AS productSKUUUID, i.unitUUID, COALESCE(u.name,'') AS unitName, i.skuUUIDs," \
    " i.itemPrice AS shipmentPrice, i.warningThreshold AS warningValue," \
    " (SELECT COALESCE(group_concat(v.skuValue,' '),'') FROM t_sku_value v WHERE instr(','||i.skuUUIDs||',', ','||v.skuValueUUID||',')>0) AS productSkuValue," \
    " COALESCE((SELECT SUM(baseCount) FROM v_stock s WHERE s.productUUID=i.goodsUUID AND s.productSKUUUID=i.goodsSkuUUID AND (?2<=0 OR s.warehouseID=?2)),0)/COALESCE(pu.ratio,1) AS currentTotalCount," \
    " COALESCE((SELECT SUM(baseCount) FROM v_stock s WHERE s.productUUID=i.goodsUUID AND s.productSKUUUID=i.goodsSkuUUID AND s.baseCount>0 AND s.type IN (0,100) AND (?2<=0 OR s.warehouseID=?2)),0)/COALESCE(pu.ratio,1) AS currentTotalPurchasesCount," \
    " -COALESCE((SELECT SUM(baseCount) FROM v_stock s WHERE s.productUUID=i.goodsUUID AND s.productSKUUUID=i.goodsSkuUUID AND s.type=1 AND (?2<=0 OR s.warehouseID=?2)),0)/COALESCE(pu.ratio,1) AS currentTotalShipmentCount" \
    " FROM t_product_item i LEFT JOIN t_unit u ON u.uuid=i.unitUUID LEFT JOIN t_product_unit pu ON pu.goodsUUID=i.goodsUUID AND pu.unitUUID=i.unitUUID"

/* the stock of one product held in the unit asked ("" = its own unit, which also holds what no other unit of
 * it does) in one warehouse (-1 or 0 = all); what came into and went out of that unit's stock are its purchases
 * and shipments, so that the detail screen's purchases - shipments is the stock the list shows */
#define HELD_IN_UNIT " AND (s.productUnitUUID=?2 OR (?2=p.unitUUID AND s.productUnitUUID NOT IN" \
    " (SELECT unitUUID FROM t_product_unit WHERE goodsUUID=p.uuid AND unitUUID<>p.unitUUID)))"
jobject mc_inventory_detail(JNIEnv *env, sqlite3 *db, const char *goods, const char *unit, long long wh) {
    jobject d;
    jobjectArray skus;
    char *u = unit && *unit ? strdup(unit) : mc_text(db, "SELECT unitUUID FROM t_product WHERE uuid=?", "s", goods);
    double ratio, avg;
    int i, n;
    if (!u) return NULL;
    ratio = mc_dbl(db, "SELECT COALESCE((SELECT ratio FROM t_product_unit WHERE goodsUUID=? AND unitUUID=?),1)", "ss", goods, u);
    if (ratio <= 0) ratio = 1;
    d = mc_one(env, db, MODEL "InventoryDetail", "SELECT p.uuid AS productUUID, p.name AS productName, COALESCE(c.name,'') AS productCategory,"
               " p.categoryUUID AS productCategoryUUID, COALESCE(u.name,'') AS productUnit, ?2 AS productUnitUUID, p.skuUUID AS productSKUUUID,"
               " p.imageName AS productImageName, p.memo AS productRemark, p.productBarCode, p.productMerchantCode,"
               " p.sellPrice*?3 AS shipmentPrice, p.lastPurchasePrice*?3 AS purchasesPrice, COALESCE(u.decimalDigits,0) AS unitDigitCount,"
               " (u.uuid IS NULL OR u.deleted=1) AS isUnitInvalid,"
               " COALESCE((SELECT SUM(baseCount) FROM v_stock s WHERE s.productUUID=p.uuid AND (?4<=0 OR s.warehouseID=?4)" HELD_IN_UNIT "),0)/?3 AS currentTotalCount,"
               " COALESCE((SELECT SUM(baseCount) FROM v_stock s WHERE s.productUUID=p.uuid AND s.baseCount>0 AND (?4<=0 OR s.warehouseID=?4)" HELD_IN_UNIT "),0)/?3 AS currentTotalPurchasesCount,"
               " -COALESCE((SELECT SUM(baseCount) FROM v_stock s WHERE s.productUUID=p.uuid AND s.baseCount<0 AND (?4<=0 OR s.warehouseID=?4)" HELD_IN_UNIT "),0)/?3 AS currentTotalShipmentCount,"
               " COALESCE((SELECT SUM(costAmount) FROM v_stock s WHERE s.productUUID=p.uuid AND (?4<=0 OR s.warehouseID=?4)),0) AS currentTotalPurchaseCost,"
               " COALESCE((SELECT MAX(dateInSecond) FROM v_stock s WHERE s.productUUID=p.uuid AND s.type=0),0) AS productLatestPurchaseTimeInSecond,"
               " COALESCE((SELECT MAX(dateInSecond) FROM v_stock s WHERE s.productUUID=p.uuid AND s.type=1),0) AS productLatestShipmentTimeInSecond"
               " FROM t_product p LEFT JOIN t_unit u ON u.uuid=?2 LEFT JOIN t_category c ON c.uuid=p.categoryUUID WHERE p.uuid=?1",
               "ssdl", goods, u, ratio, wh);
    if (!d) { free(u); return NULL; }
    avg = mc_avg_cost(db, goods, "") * ratio;
    if (mc_int(db, "SELECT COUNT(*) FROM t_goods_sku WHERE goodsUUID IN (?1, (SELECT skuUUID FROM t_product WHERE uuid=?1))", "s", goods)) avg = 0;
    mc_sd(env, d, "averageCostPrice", avg > 0 ? avg : mc_dbl(db, "SELECT CASE WHEN SUM(baseCount)>0 THEN SUM(costAmount)/SUM(baseCount)*? ELSE 0 END"
                                                              " FROM v_stock WHERE productUUID=?", "ds", ratio, goods));
    skus = mc_arr(env, db, MODEL "SKUInventory", SKUINV_COLS " WHERE i.goodsUUID=?1 AND i.deleted=0 AND (i.goodsSkuUUID<>'' OR i.unitUUID=?3)"
                  " ORDER BY i.itemId", "sls", goods, wh, u);
    n = skus ? (*env)->GetArrayLength(env, skus) : 0;
    for (i = 0; i < n; i++) {
        jobject s = (*env)->GetObjectArrayElement(env, skus, i);
        char *gs = mc_gs(env, s, "productSKUUUID"), *su = mc_gs(env, s, "unitUUID");
        double r = mc_dbl(db, "SELECT COALESCE((SELECT ratio FROM t_product_unit WHERE goodsUUID=? AND unitUUID=?),1)", "ss", goods, su);
        mc_sd(env, s, "averageCostPrice", mc_avg_cost(db, goods, gs) * r);
        free(gs); free(su);
        (*env)->DeleteLocalRef(env, s);
    }
    mc_so(env, d, "skuInventories", "[L" MODEL "SKUInventory;", skus);
    (*env)->DeleteLocalRef(env, skus);
    free(u);
    return d;
}

/* ClearDatabaseService and the stock screens pass a unit uuid (or "") as the second argument */
JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateSingleProductInventoryInfo(JNIEnv *env, jobject thiz, jstring databasePath, jstring productUuid, jstring skuUuid, jlong warehouseId) {
    char *g = mc_str(env, productUuid), *u = mc_str(env, skuUuid);
    jobject d;
    DB_OR(NULL);
    d = mc_inventory_detail(env, db, g, u, warehouseId);
    free(g); free(u);
    return d;
}

/* each product in its own unit; a multi-unit product's assist units hold their own stock, one row each */
#define INV_ROWS "SELECT uuid, '', sortIndex, rowid, 0 FROM t_product WHERE deleted=0 AND domain<>'套餐商品' UNION ALL" \
    " SELECT p.uuid, pu.unitUUID, p.sortIndex, p.rowid, pu.rowid FROM t_product p JOIN t_product_unit pu ON pu.goodsUUID=p.uuid" \
    " AND pu.unitUUID<>p.unitUUID WHERE p.deleted=0 AND p.domain<>'套餐商品' AND p.isMultiUnitEnable=1"

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_CalculateAllProductInventoryInfo(JNIEnv *env, jobject thiz, jstring databasePath, jlong warehouseId) {
    sqlite3_stmt *st;
    jobjectArray a;
    jclass c;
    int n = 0, total;
    DB_OR(NULL);
    total = (int) mc_int(db, "SELECT COUNT(*) FROM (" INV_ROWS ")", "");
    c = (*env)->FindClass(env, MODEL "InventoryDetail");
    a = (*env)->NewObjectArray(env, total, c, NULL);
    st = mc_prep(db, INV_ROWS " ORDER BY 3, 4, 5", "");
    while (st && sqlite3_step(st) == SQLITE_ROW && n < total) {
        jobject d = mc_inventory_detail(env, db, (const char *) sqlite3_column_text(st, 0), (const char *) sqlite3_column_text(st, 1), warehouseId);
        if (!d) continue;
        (*env)->SetObjectArrayElement(env, a, n++, d);
        (*env)->DeleteLocalRef(env, d);
    }
    sqlite3_finalize(st);
    (*env)->DeleteLocalRef(env, c);
    return a;
}

JNIEXPORT jdouble JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateTotalInventoryAmount(JNIEnv *env, jobject thiz, jstring databasePath, jlong _warehouseId) {
    DB_OR(0);
    return mc_dbl(db, "SELECT COALESCE(SUM(s.costAmount),0) FROM v_stock s JOIN t_product p ON p.uuid=s.productUUID WHERE p.deleted=0"
                      " AND (?1<=0 OR s.warehouseID=?1)", "l", (long long) _warehouseId);
}

/* every money account with its balance; receivable, payable and card debts are listed per account */
JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateAccountBalance(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "AccountBalance", "SELECT a.uuid AS accountUUID, a.accountName, a.accountCode, a.accountParentUUID,"
                  " COALESCE(p.accountName,'') AS accountParentName, " BALANCE_OF("a") " AS balance FROM t_account a LEFT JOIN t_account p"
                  " ON p.uuid=a.accountParentUUID WHERE a.deleted=0 AND (a.accountCode LIKE '1%' OR a.accountCode LIKE '2%')"
                  " ORDER BY a.accountCode, a.rowid", "");
}
