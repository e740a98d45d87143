/* ProductService, SKUService, UnitService, CategoryService. */
#include "modcore.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PKG_DOMAIN "套餐商品"

#define PRODUCT_COLS \
    "SELECT p.uuid, p.domain, p.name, p.type, p.memo, p.property, p.imageName, p.imageName2, p.imageName3, p.imageName4," \
    " p.imageName5, COALESCE(NULLIF(p.unit,''), u.name, '') AS unit, p.code, p.categoryPath, p.sellPrice, p.lastPurchasePrice," \
    " p.currency, COALESCE(u.decimalDigits, p.unitDigit) AS unitDigit, p.isGoodsHidden, p.isSKUHidden, p.isMultiUnitEnable," \
    " p.hasSoldOut, p.unitUUID, p.categoryUUID, p.skuUUID, p.productBarCode, p.productMerchantCode, p.sortIndex, p.forSale," \
    " p.cuisineProperty, (SELECT COALESCE(SUM(s.baseCount),0) FROM v_stock s WHERE s.productUUID=p.uuid) AS inventoryCount," \
    " (SELECT CASE WHEN SUM(s.baseCount)>0 THEN SUM(s.costAmount)/SUM(s.baseCount) ELSE 0 END FROM v_stock s" \
    "  WHERE s.productUUID=p.uuid AND s.baseCount>0 AND s.type IN (0,100)) AS inventoryPrice" \
    " FROM t_product p LEFT JOIN t_unit u ON u.uuid=p.unitUUID"

#define ITEM_COLS \
    "SELECT i.itemId, i.goodsUUID, p.name AS goodsName, i.unitUUID, u.name AS unitName, COALESCE(u.decimalDigits,0) AS unitDigits," \
    " i.goodsSkuUUID, i.skuUUIDs, i.imageName1, i.imageName2, i.imageName3, i.imageName4, i.imageName5, i.itemPrice," \
    " COALESCE(pu.ratio,1) AS ratio, i.itemBarCode, i.hasSoldOut, i.warningThreshold, p.categoryUUID, c.name AS categoryName," \
    " (SELECT COALESCE(group_concat(v.skuValue,' '),'') FROM t_sku_value v WHERE instr(','||i.skuUUIDs||',', ','||v.skuValueUUID||',')>0) AS productSkuValue" \
    " FROM t_product_item i JOIN t_product p ON p.uuid=i.goodsUUID LEFT JOIN t_unit u ON u.uuid=i.unitUUID" \
    " LEFT JOIN t_product_unit pu ON pu.goodsUUID=i.goodsUUID AND pu.unitUUID=i.unitUUID LEFT JOIN t_category c ON c.uuid=p.categoryUUID"

#define UNIT_COLS "SELECT uuid, name, memo, property, decimalDigits, sortIndex FROM t_unit"
#define CATEGORY_COLS "SELECT uuid, name, memo, property, sortIndex FROM t_category"
#define SKUVALUE_COLS "SELECT v.skuTypeUUID, v.skuValueUUID, COALESCE(t.skuTypeName,'') AS skuType, v.skuValue FROM t_sku_value v LEFT JOIN t_sku_type t ON t.skuTypeUUID=v.skuTypeUUID"
#define PU_COLS "SELECT pu.goodsUUID, pu.unitUUID, pu.ratio, COALESCE(u.name,'') AS unitName, COALESCE(u.decimalDigits,0) AS unitDigits FROM t_product_unit pu LEFT JOIN t_unit u ON u.uuid=pu.unitUUID"

/* ---------- helpers shared with bills ---------- */

/* SKUValue[] for a comma-joined list of value uuids */
jobjectArray mc_sku_values(JNIEnv *env, sqlite3 *db, const char *joined) {
    return mc_arr(env, db, MODEL "SKUValue", SKUVALUE_COLS " WHERE instr(','||?||',', ','||v.skuValueUUID||',')>0 ORDER BY t.skuSortIndex, v.rowid", "s", joined ? joined : "");
}

/* the uuid of a product's SKU combination, created on first use; "" for no SKU */
void mc_sku_combo(sqlite3 *db, const char *goods, const char *skus, char out[37]) {
    char *sorted, *old;
    out[0] = 0;
    if (!skus || !*skus) return;
    sorted = mc_text(db, "WITH RECURSIVE s(v, rest) AS (SELECT '', ?||',' UNION ALL SELECT substr(rest,1,instr(rest,',')-1),"
                         " substr(rest,instr(rest,',')+1) FROM s WHERE rest<>'') SELECT group_concat(v, ',') FROM"
                         " (SELECT v FROM s WHERE v<>'' ORDER BY v)", "s", skus);
    if (!sorted) return;
    old = mc_text(db, "SELECT goodsSkuUUID FROM t_sku_combo WHERE goodsUUID=? AND skuUUIDs=?", "ss", goods, sorted);
    if (old) snprintf(out, 37, "%s", old);
    else {
        mc_uuid(out);
        mc_exec(db, "INSERT INTO t_sku_combo(goodsSkuUUID,goodsUUID,skuUUIDs) VALUES(?,?,?)", "sss", out, goods, sorted);
    }
    free(old);
    free(sorted);
}

static void fill_item_skus(JNIEnv *env, sqlite3 *db, jobjectArray items) {
    int i, n = items ? (*env)->GetArrayLength(env, items) : 0;
    for (i = 0; i < n; i++) {
        jobject it = (*env)->GetObjectArrayElement(env, items, i);
        char *skus = mc_gs(env, it, "skuUUIDs");
        jobjectArray v = mc_sku_values(env, db, skus);
        mc_so(env, it, "skuValues", "[L" MODEL "SKUValue;", v);
        (*env)->DeleteLocalRef(env, v);
        (*env)->DeleteLocalRef(env, it);
        free(skus);
    }
}

jobjectArray mc_items_of(JNIEnv *env, sqlite3 *db, const char *where, const char *arg) {
    char sql[4096];
    jobjectArray items;
    snprintf(sql, sizeof sql, ITEM_COLS " WHERE i.deleted=0 AND %s ORDER BY i.itemId", where);
    items = mc_arr(env, db, MODEL "ProductItem", sql, "s", arg);
    fill_item_skus(env, db, items);
    return items;
}

/* the price last paid for the product in each of its units, keyed by unit uuid */
static void fill_last_prices(JNIEnv *env, sqlite3 *db, jobject p, const char *goods) {
    jobject map = mc_go(env, p, "lastPurchasePriceMap", "Ljava/util/HashMap;");
    jclass mc, dc;
    jmethodID put, valueOf;
    sqlite3_stmt *st;
    if (!map) return;
    mc = (*env)->GetObjectClass(env, map);
    put = (*env)->GetMethodID(env, mc, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    dc = (*env)->FindClass(env, "java/lang/Double");
    valueOf = (*env)->GetStaticMethodID(env, dc, "valueOf", "(D)Ljava/lang/Double;");
    st = mc_prep(db, "SELECT mi.productUnitUUID, mi.productRealPrice FROM t_manifest_item mi JOIN t_manifest m ON m.id=mi.manifestId"
                     " WHERE mi.productUUID=? AND m.type=0 AND m.deleted=0 AND m.draft=0 ORDER BY m.dateInSecond, mi.rowid", "s", goods);
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        jstring k = (*env)->NewStringUTF(env, (const char *) sqlite3_column_text(st, 0));
        jobject v = (*env)->CallStaticObjectMethod(env, dc, valueOf, sqlite3_column_double(st, 1));
        jobject old = (*env)->CallObjectMethod(env, map, put, k, v);
        (*env)->DeleteLocalRef(env, old);
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
    }
    sqlite3_finalize(st);
    (*env)->DeleteLocalRef(env, dc);
    (*env)->DeleteLocalRef(env, mc);
    (*env)->DeleteLocalRef(env, map);
}

static void fill_products(JNIEnv *env, sqlite3 *db, jobjectArray arr) {
    int i, n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    for (i = 0; i < n; i++) {
        jobject p = (*env)->GetObjectArrayElement(env, arr, i);
        char *uuid = mc_gs(env, p, "uuid");
        jobjectArray items = mc_items_of(env, db, "i.goodsUUID=?", uuid);
        mc_so(env, p, "productItems", "[L" MODEL "ProductItem;", items);
        fill_last_prices(env, db, p, uuid);
        (*env)->DeleteLocalRef(env, items);
        (*env)->DeleteLocalRef(env, p);
        free(uuid);
    }
}

static int barcode_used(sqlite3 *db, const char *code, const char *goods) {
    if (!code || !*code) return 0;
    return mc_int(db, "SELECT (SELECT COUNT(*) FROM t_product WHERE deleted=0 AND productBarCode=? AND uuid<>?)"
                      " + (SELECT COUNT(*) FROM t_product_item i JOIN t_product p ON p.uuid=i.goodsUUID"
                      "    WHERE i.deleted=0 AND p.deleted=0 AND i.itemBarCode=? AND i.goodsUUID<>?)", "ssss", code, goods, code, goods) > 0;
}

static int product_used(sqlite3 *db, const char *goods) {
    return mc_int(db, "SELECT COUNT(*) FROM v_stock WHERE productUUID=? AND type<>100", "s", goods) > 0
        || mc_int(db, "SELECT COUNT(*) FROM t_bom_item b JOIN t_product_item i ON i.itemId=b.materialID WHERE i.goodsUUID=?", "s", goods) > 0;
}

/* inserts or updates the item of (goods, unit, SKU combination) */
static int save_item(sqlite3 *db, const char *goods, const char *unit, const char *goodsSku, const char *skus,
                     const char **img, double price, const char *barcode, long long *out) {
    char combo[37];
    long long id;
    int rc;
    if (barcode_used(db, barcode, goods)) return E_BAR_CODE_DUPLICATED;
    if (goodsSku && *goodsSku) snprintf(combo, sizeof combo, "%s", goodsSku);
    else mc_sku_combo(db, goods, skus, combo);
    if (!*skus && *combo) {
        char *s = mc_text(db, "SELECT skuUUIDs FROM t_sku_combo WHERE goodsSkuUUID=?", "s", combo);
        if (s) {
            rc = save_item(db, goods, unit, combo, s, img, price, barcode, out);
            free(s);
            return rc;
        }
    }
    if (*unit && !mc_int(db, "SELECT COUNT(*) FROM t_product_unit WHERE goodsUUID=? AND unitUUID=?", "ss", goods, unit))
        mc_exec(db, "INSERT INTO t_product_unit(goodsUUID,unitUUID,ratio) VALUES(?,?,1)", "ss", goods, unit);
    id = mc_int(db, "SELECT itemId FROM t_product_item WHERE goodsUUID=? AND unitUUID=? AND goodsSkuUUID=? AND deleted=0", "sss", goods, unit, combo);
    if (out) *out = id;
    if (id)
        return mc_exec(db, "UPDATE t_product_item SET imageName1=?, imageName2=?, imageName3=?, imageName4=?, imageName5=?,"
                           " itemPrice=?, itemBarCode=? WHERE itemId=?", "sssssdsl",
                       img[0], img[1], img[2], img[3], img[4], price, barcode, id);
    rc = mc_exec(db, "INSERT INTO t_product_item(goodsUUID,unitUUID,goodsSkuUUID,skuUUIDs,imageName1,imageName2,imageName3,"
                       "imageName4,imageName5,itemPrice,itemBarCode) VALUES(?,?,?,(SELECT COALESCE((SELECT skuUUIDs FROM t_sku_combo"
                       " WHERE goodsSkuUUID=?),'')),?,?,?,?,?,?,?)", "sssssssssds",
                   goods, unit, combo, combo, img[0], img[1], img[2], img[3], img[4], price, barcode);
    if (out) *out = sqlite3_last_insert_rowid(db);
    return rc;
}

static int save_item_obj(JNIEnv *env, sqlite3 *db, const char *goods, const char *defUnit, jobject it) {
    char *unit = mc_gs(env, it, "unitUUID"), *gs = mc_gs(env, it, "goodsSkuUUID"), *skus = mc_gs(env, it, "skuUUIDs"),
         *bc = mc_gs(env, it, "itemBarCode"), *im[5];
    const char *img[5];
    int i, rc;
    for (i = 0; i < 5; i++) {
        char n[16];
        snprintf(n, sizeof n, "imageName%d", i + 1);
        im[i] = mc_gs(env, it, n);
        img[i] = im[i];
    }
    long long id = 0;
    rc = save_item(db, goods, *unit ? unit : defUnit, gs, skus, img, mc_gd(env, it, "itemPrice"), bc, &id);
    if (rc == 0)
        rc = mc_exec(db, "UPDATE t_product_item SET hasSoldOut=?, warningThreshold=? WHERE itemId=?", "idl",
                     (int) mc_gi(env, it, "hasSoldOut"), mc_gd(env, it, "warningThreshold"), id);
    if (rc == 0) mc_si(env, it, "itemId", id);
    for (i = 0; i < 5; i++) free(im[i]);
    free(unit); free(gs); free(skus); free(bc);
    return rc;
}

#define PRODUCT_FIELDS "domain,name,type,memo,property,imageName,imageName2,imageName3,imageName4,imageName5,unit,code," \
    "categoryPath,sellPrice,lastPurchasePrice,currency,unitDigit,isGoodsHidden,isSKUHidden,isMultiUnitEnable,hasSoldOut," \
    "unitUUID,categoryUUID,skuUUID,productBarCode,productMerchantCode,sortIndex,forSale,cuisineProperty"
#define PRODUCT_PARAMS ":domain,:name,:type,:memo,:property,:imageName,:imageName2,:imageName3,:imageName4,:imageName5,:unit," \
    ":code,:categoryPath,:sellPrice,:lastPurchasePrice,:currency,:unitDigit,:isGoodsHidden,:isSKUHidden,:isMultiUnitEnable," \
    ":hasSoldOut,:unitUUID,:categoryUUID,:skuUUID,:productBarCode,:productMerchantCode,:sortIndex,:forSale,:cuisineProperty"

/* inserts a product with its units and items; its uuid is written back into the object */
static int insert_product(JNIEnv *env, sqlite3 *db, jobject product, const char *domain) {
    char *uuid = mc_gs(env, product, "uuid"), *unit, *bc, u[37];
    jobjectArray items;
    int rc, i, n;
    if (!*uuid) { mc_uuid(u); free(uuid); uuid = strdup(u); mc_ss(env, product, "uuid", uuid); }
    if (domain) mc_ss(env, product, "domain", domain);
    if (mc_int(db, "SELECT COUNT(*) FROM t_product WHERE uuid=? AND deleted=0", "s", uuid)) { free(uuid); return E_ALREADY_EXIST; }
    bc = mc_gs(env, product, "productBarCode");
    if (barcode_used(db, bc, uuid)) { free(uuid); free(bc); return E_BAR_CODE_DUPLICATED; }
    mc_exec(db, "DELETE FROM t_product WHERE uuid=?", "s", uuid);
    rc = mc_exec_obj(env, db, "INSERT INTO t_product(uuid," PRODUCT_FIELDS ",createTime) VALUES(:uuid," PRODUCT_PARAMS ",strftime('%s','now'))", product);
    unit = mc_gs(env, product, "unitUUID");
    if (rc == 0 && *unit) rc = mc_exec(db, "INSERT OR REPLACE INTO t_product_unit(goodsUUID,unitUUID,ratio) VALUES(?,?,1)", "ss", uuid, unit);
    items = mc_go(env, product, "productItems", "[L" MODEL "ProductItem;");
    n = items ? (*env)->GetArrayLength(env, items) : 0;
    for (i = 0; i < n && rc == 0; i++) {
        jobject it = (*env)->GetObjectArrayElement(env, items, i);
        rc = save_item_obj(env, db, uuid, unit, it);
        (*env)->DeleteLocalRef(env, it);
    }
    if (rc == 0 && !mc_int(db, "SELECT COUNT(*) FROM t_product_item WHERE goodsUUID=? AND deleted=0", "s", uuid)) {
        const char *img[5] = { "", "", "", "", "" };
        char *im = mc_gs(env, product, "imageName");
        img[0] = im;
        rc = save_item(db, uuid, unit, "", "", img, mc_gd(env, product, "sellPrice"), bc, NULL);
        free(im);
    }
    free(uuid); free(unit); free(bc);
    return rc;
}

/* beginning stock is kept as lines of one bill of internal type 100 per product */
static int add_beginning(JNIEnv *env, sqlite3 *db, const char *goods, jobject info) {
    char mid[64], tu[37], combo[37];
    char *unit = mc_gs(env, info, "unitUUID"), *skus = mc_gs(env, info, "skuUUIDs");
    double count = mc_gd(env, info, "beginningCount"), price = mc_gd(env, info, "beginningPrice");
    double ratio;
    long long wh = mc_gi(env, info, "warehouseId");
    int rc;
    if (!*unit) { free(unit); unit = mc_text(db, "SELECT unitUUID FROM t_product WHERE uuid=?", "s", goods); if (!unit) unit = strdup(""); }
    ratio = mc_dbl(db, "SELECT COALESCE((SELECT ratio FROM t_product_unit WHERE goodsUUID=? AND unitUUID=?),1)", "ss", goods, unit);
    if (wh <= 0) wh = 1;
    snprintf(mid, sizeof mid, "BEGIN-%s", goods);
    mc_sku_combo(db, goods, skus, combo);
    mc_exec(db, "INSERT OR IGNORE INTO t_manifest(id,type,dateInSecond,operatorId,sourceWarehouseID) VALUES(?,100,?,?,?)",
            "slsl", mid, mc_now(), mc_user(), wh);
    mc_uuid(tu);
    rc = mc_exec(db, "INSERT INTO t_manifest_item(transactionUUID,manifestId,productUUID,productUnitUUID,productSKUUUID,skuUUIDs,"
                     "warehouseID,productCount,productPrice,productRealPrice,baseCount,costAmount,operatorID,operateTimestamp,transTime)"
                     " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", "ssssssldddddsll",
                 tu, mid, goods, unit, combo, skus, wh, count, price, price, count * ratio, count * price, mc_user(), mc_now(), mc_now());
    free(unit); free(skus);
    return rc;
}

/* ---------- ProductService ---------- */

#define DB_OR(v) sqlite3 *db = mc_db(env, databasePath); if (!db) return v

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ProductService_queryProduct1(JNIEnv *env, jobject thiz, jstring databasePath, jboolean hiddenWithNoPurchase, jboolean hiddenWithNoStock, jobject productCondition) {
    char *text = mc_gs(env, productCondition, "searchText"), *cat = mc_gs(env, productCondition, "categoryUUID"),
         *unit = mc_gs(env, productCondition, "unitUUID");
    int multi = productCondition ? (int) mc_gi(env, productCondition, "multiUnitFlag") : -1,
        sku = productCondition ? (int) mc_gi(env, productCondition, "skuFlag") : -1,
        sale = productCondition ? (int) mc_gi(env, productCondition, "saleFlag") : -1;
    jobjectArray arr;
    char sql[8192];
    DB_OR(NULL);
    snprintf(sql, sizeof sql, "SELECT * FROM (" PRODUCT_COLS " WHERE p.deleted=0 AND p.domain<>'" PKG_DOMAIN "'"
             " AND (?1='' OR p.name LIKE '%%'||?1||'%%' OR p.productBarCode LIKE '%%'||?1||'%%' OR p.code LIKE '%%'||?1||'%%'"
             "  OR p.productMerchantCode LIKE '%%'||?1||'%%' OR EXISTS(SELECT 1 FROM t_product_item i WHERE i.goodsUUID=p.uuid"
             "  AND i.deleted=0 AND i.itemBarCode=?1))"
             " AND (?2='' OR p.categoryUUID=?2) AND (?3='' OR p.unitUUID=?3 OR EXISTS(SELECT 1 FROM t_product_unit pu"
             "  WHERE pu.goodsUUID=p.uuid AND pu.unitUUID=?3))"
             " AND (?4<0 OR p.isMultiUnitEnable=?4) AND (?5<0 OR (EXISTS(SELECT 1 FROM t_goods_sku g WHERE g.goodsUUID IN (p.uuid, p.skuUUID)))=?5)"
             " AND (?6<0 OR p.forSale=?6) AND (?7=0 OR p.isGoodsHidden=0)) WHERE (?8=0 OR inventoryCount>0)"
             " ORDER BY sortIndex, rowid");
    arr = mc_arr(env, db, MODEL "Product", sql, "sssiiiii", text, cat, unit, multi, sku, sale, hiddenWithNoPurchase ? 1 : 0, hiddenWithNoStock ? 1 : 0);
    fill_products(env, db, arr);
    free(text); free(cat); free(unit);
    return arr;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_updateProduct(JNIEnv *env, jobject thiz, jstring databasePath, jobject product) {
    char *uuid, *bc, *unit;
    jobjectArray items;
    int rc, i, n;
    DB_OR(E_BIZ);
    if (!product) return E_NULL_PARAM;
    uuid = mc_gs(env, product, "uuid");
    bc = mc_gs(env, product, "productBarCode");
    unit = mc_gs(env, product, "unitUUID");
    if (!mc_int(db, "SELECT COUNT(*) FROM t_product WHERE uuid=? AND deleted=0", "s", uuid)) rc = E_NO_SUCH_PRODUCT;
    else if (barcode_used(db, bc, uuid)) rc = E_BAR_CODE_DUPLICATED;
    else {
        mc_begin(db);
        rc = mc_exec_obj(env, db, "UPDATE t_product SET domain=:domain, name=:name, type=:type, memo=:memo, property=:property,"
                                  " imageName=:imageName, imageName2=:imageName2, imageName3=:imageName3, imageName4=:imageName4,"
                                  " imageName5=:imageName5, unit=:unit, code=:code, categoryPath=:categoryPath, sellPrice=:sellPrice,"
                                  " lastPurchasePrice=:lastPurchasePrice, currency=:currency, unitDigit=:unitDigit,"
                                  " isGoodsHidden=:isGoodsHidden, isSKUHidden=:isSKUHidden, isMultiUnitEnable=:isMultiUnitEnable,"
                                  " hasSoldOut=:hasSoldOut, unitUUID=:unitUUID, categoryUUID=:categoryUUID, skuUUID=:skuUUID,"
                                  " productBarCode=:productBarCode, productMerchantCode=:productMerchantCode, sortIndex=:sortIndex,"
                                  " forSale=:forSale, cuisineProperty=:cuisineProperty WHERE uuid=:uuid", product);
        if (rc == 0 && *unit) rc = mc_exec(db, "INSERT OR IGNORE INTO t_product_unit(goodsUUID,unitUUID,ratio) VALUES(?,?,1)", "ss", uuid, unit);
        items = mc_go(env, product, "productItems", "[L" MODEL "ProductItem;");
        n = items ? (*env)->GetArrayLength(env, items) : 0;
        for (i = 0; i < n && rc == 0; i++) {
            jobject it = (*env)->GetObjectArrayElement(env, items, i);
            rc = save_item_obj(env, db, uuid, unit, it);
            (*env)->DeleteLocalRef(env, it);
        }
        /* the base item follows the product's own price and bar code */
        if (rc == 0 && n == 0)
            rc = mc_exec(db, "UPDATE t_product_item SET itemPrice=?, itemBarCode=? WHERE goodsUUID=? AND unitUUID=? AND goodsSkuUUID=''"
                             " AND deleted=0", "dsss", mc_gd(env, product, "sellPrice"), bc, uuid, unit);
        rc = mc_end(db, rc);
    }
    free(uuid); free(bc); free(unit);
    return rc;
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_ProductService_queryProductByUUID(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID) {
    char *g = mc_str(env, goodsUUID);
    jobject p;
    DB_OR(NULL);
    p = mc_one(env, db, MODEL "Product", PRODUCT_COLS " WHERE p.uuid=? AND p.deleted=0", "s", g);
    if (p) {
        jobjectArray items = mc_items_of(env, db, "i.goodsUUID=?", g);
        mc_so(env, p, "productItems", "[L" MODEL "ProductItem;", items);
        fill_last_prices(env, db, p, g);
    }
    free(g);
    return p;
}

static int update_goods(JNIEnv *env, jstring path, const char *sql, jstring goods, const char *fmt2, const char *s, int i) {
    sqlite3 *db = mc_db(env, path);
    char *g = mc_str(env, goods);
    int rc;
    if (!db) rc = E_BIZ;
    else if (!mc_int(db, "SELECT COUNT(*) FROM t_product WHERE uuid=? AND deleted=0", "s", g)) rc = E_NO_SUCH_PRODUCT;
    else if (fmt2[0] == 's') rc = mc_exec(db, sql, "ss", s, g);
    else rc = mc_exec(db, sql, "is", i, g);
    free(g);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_updateProductSortIndex(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID, jint sortIndex) {
    return update_goods(env, databasePath, "UPDATE t_product SET sortIndex=? WHERE uuid=?", goodsUUID, "i", NULL, sortIndex);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_updateProductImageName(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID, jstring imageName) {
    char *n = mc_str(env, imageName);
    int rc = update_goods(env, databasePath, "UPDATE t_product SET imageName=? WHERE uuid=?", goodsUUID, "s", n, 0);
    free(n);
    return rc;
}

/* an uploaded picture: every product and product item naming the local file takes the uploaded name */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_updateImageName(JNIEnv *env, jobject thiz, jstring databasePath, jstring oldName, jstring newName) {
    static const char *sql[] = {
        "UPDATE t_product SET imageName=?2 WHERE imageName=?1", "UPDATE t_product SET imageName2=?2 WHERE imageName2=?1",
        "UPDATE t_product SET imageName3=?2 WHERE imageName3=?1", "UPDATE t_product SET imageName4=?2 WHERE imageName4=?1",
        "UPDATE t_product SET imageName5=?2 WHERE imageName5=?1", "UPDATE t_product_item SET imageName1=?2 WHERE imageName1=?1",
        "UPDATE t_product_item SET imageName2=?2 WHERE imageName2=?1", "UPDATE t_product_item SET imageName3=?2 WHERE imageName3=?1",
        "UPDATE t_product_item SET imageName4=?2 WHERE imageName4=?1", "UPDATE t_product_item SET imageName5=?2 WHERE imageName5=?1"
    };
    DB_OR(E_BIZ);
    char *o = mc_str(env, oldName), *n = mc_str(env, newName);
    int rc = 0;
    size_t i;
    mc_begin(db);
    for (i = 0; !rc && i < sizeof sql / sizeof sql[0]; i++) rc = mc_exec(db, sql[i], "ss", o, n);
    rc = mc_end(db, rc);
    free(o); free(n);
    return rc;
}

JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_ProductService_isProductCanBeDeleted(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID) {
    char *g = mc_str(env, goodsUUID);
    int ok;
    DB_OR(JNI_FALSE);
    ok = !product_used(db, g);
    free(g);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_deleteProduct(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID) {
    char *g = mc_str(env, goodsUUID), mid[64];
    int rc;
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_product WHERE uuid=? AND deleted=0", "s", g)) rc = E_NO_SUCH_PRODUCT;
    else if (product_used(db, g)) rc = E_CANT_DELETE;
    else {
        snprintf(mid, sizeof mid, "BEGIN-%s", g);
        mc_begin(db);
        rc = mc_exec(db, "UPDATE t_product SET deleted=1 WHERE uuid=?", "s", g);
        if (!rc) rc = mc_exec(db, "UPDATE t_product_item SET deleted=1 WHERE goodsUUID=?", "s", g);
        if (!rc) rc = mc_exec(db, "DELETE FROM t_manifest_item WHERE manifestId=?", "s", mid);
        if (!rc) rc = mc_exec(db, "DELETE FROM t_manifest WHERE id=?", "s", mid);
        if (!rc) rc = mc_exec(db, "DELETE FROM t_bom_item WHERE goodsItemID IN (SELECT itemId FROM t_product_item WHERE goodsUUID=?)", "s", g);
        rc = mc_end(db, rc);
    }
    free(g);
    return rc;
}

static int save_bom(JNIEnv *env, sqlite3 *db, jobject bom) {
    long long id = mc_gi(env, bom, "goodsItemID");
    char *goods = mc_gs(env, bom, "productUUID"), *unit = mc_gs(env, bom, "unitUUID"), *skus = mc_gs(env, bom, "skuValueUUIDList");
    jlongArray mids = mc_go(env, bom, "materialIDs", "[J");
    jdoubleArray counts = mc_go(env, bom, "materialCounts", "[D");
    jobjectArray mats = mc_go(env, bom, "materials", "[L" MODEL "ProductItem;");
    int i, n, rc = 0;
    char combo[37];
    if (!id) {
        mc_sku_combo(db, goods, skus, combo);
        id = mc_int(db, "SELECT itemId FROM t_product_item WHERE goodsUUID=? AND (?='' OR unitUUID=?) AND goodsSkuUUID=? AND deleted=0"
                        " ORDER BY itemId LIMIT 1", "ssss", goods, unit, unit, combo);
    }
    if (!id) { free(goods); free(unit); free(skus); return E_NO_SUCH_ITEM; }
    rc = mc_exec(db, "INSERT OR REPLACE INTO t_bom(goodsItemID,productUUID,unitUUID,skuValueUUIDList) VALUES(?,?,?,?)", "lsss", id, goods, unit, skus);
    if (!rc) rc = mc_exec(db, "DELETE FROM t_bom_item WHERE goodsItemID=?", "l", id);
    n = counts ? (*env)->GetArrayLength(env, counts) : 0;
    for (i = 0; i < n && rc == 0; i++) {
        jdouble c;
        jlong m = 0;
        (*env)->GetDoubleArrayRegion(env, counts, i, 1, &c);
        if (mids && i < (*env)->GetArrayLength(env, mids)) (*env)->GetLongArrayRegion(env, mids, i, 1, &m);
        if (!m && mats && i < (*env)->GetArrayLength(env, mats)) {
            jobject it = (*env)->GetObjectArrayElement(env, mats, i);
            m = mc_gi(env, it, "itemId");
            if (!m) {
                char *g = mc_gs(env, it, "goodsUUID"), *u = mc_gs(env, it, "unitUUID"), *gs = mc_gs(env, it, "goodsSkuUUID");
                m = mc_int(db, "SELECT itemId FROM t_product_item WHERE goodsUUID=? AND (?='' OR unitUUID=?) AND goodsSkuUUID=?"
                               " AND deleted=0 ORDER BY itemId LIMIT 1", "ssss", g, u, u, gs);
                free(g); free(u); free(gs);
            }
            (*env)->DeleteLocalRef(env, it);
        }
        if (m) rc = mc_exec(db, "INSERT INTO t_bom_item(goodsItemID,materialID,materialCount) VALUES(?,?,?)", "lld", id, (long long) m, c);
    }
    mc_si(env, bom, "goodsItemID", id);
    free(goods); free(unit); free(skus);
    return rc;
}

jobject mc_bom(JNIEnv *env, sqlite3 *db, long long id) {
    jobject bom = mc_one(env, db, MODEL "Bom", "SELECT goodsItemID, productUUID, unitUUID, skuValueUUIDList FROM t_bom WHERE goodsItemID=?", "l", id);
    sqlite3_stmt *st;
    int n = 0, i = 0;
    jlongArray mids;
    jdoubleArray counts;
    char idbuf[32];
    jobjectArray mats;
    if (!bom) return NULL;
    n = (int) mc_int(db, "SELECT COUNT(*) FROM t_bom_item WHERE goodsItemID=?", "l", id);
    mids = (*env)->NewLongArray(env, n);
    counts = (*env)->NewDoubleArray(env, n);
    st = mc_prep(db, "SELECT materialID, materialCount FROM t_bom_item WHERE goodsItemID=? ORDER BY rowid", "l", id);
    while (st && sqlite3_step(st) == SQLITE_ROW && i < n) {
        jlong m = sqlite3_column_int64(st, 0);
        jdouble c = sqlite3_column_double(st, 1);
        (*env)->SetLongArrayRegion(env, mids, i, 1, &m);
        (*env)->SetDoubleArrayRegion(env, counts, i, 1, &c);
        i++;
    }
    sqlite3_finalize(st);
    mc_so(env, bom, "materialIDs", "[J", mids);
    mc_so(env, bom, "materialCounts", "[D", counts);
    snprintf(idbuf, sizeof idbuf, "%lld", id);
    mats = mc_items_of(env, db, "i.itemId IN (SELECT materialID FROM t_bom_item WHERE goodsItemID=CAST(? AS INTEGER))", idbuf);
    mc_so(env, bom, "materials", "[L" MODEL "ProductItem;", mats);
    return bom;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_addPackageProduct(JNIEnv *env, jobject thiz, jstring databasePath, jobject product, jobject bom) {
    int rc;
    char *uuid;
    DB_OR(E_BIZ);
    if (!product) return E_NULL_PARAM;
    mc_begin(db);
    rc = insert_product(env, db, product, PKG_DOMAIN);
    if (rc == 0 && bom) {
        uuid = mc_gs(env, product, "uuid");
        mc_ss(env, bom, "productUUID", uuid);
        free(uuid);
        rc = save_bom(env, db, bom);
    }
    return mc_end(db, rc);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_deleteGoodsAllUnit(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID) {
    char *g = mc_str(env, goodsUUID);
    int rc;
    DB_OR(E_BIZ);
    mc_begin(db);
    rc = mc_exec(db, "UPDATE t_product_item SET deleted=1 WHERE goodsUUID=?1 AND unitUUID<>(SELECT unitUUID FROM t_product WHERE uuid=?1)", "s", g);
    if (!rc) rc = mc_exec(db, "DELETE FROM t_product_unit WHERE goodsUUID=?1 AND unitUUID<>(SELECT unitUUID FROM t_product WHERE uuid=?1)", "s", g);
    free(g);
    return mc_end(db, rc);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_deleteGoodsItem(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID, jstring unitUUID, jstring goodsSkuUUID) {
    char *g = mc_str(env, goodsUUID), *u = mc_str(env, unitUUID), *s = mc_str(env, goodsSkuUUID);
    int rc;
    DB_OR(E_BIZ);
    if (mc_int(db, "SELECT COUNT(*) FROM v_stock WHERE productUUID=? AND (?='' OR productSKUUUID=?) AND type<>100", "sss", g, s, s) && *s)
        rc = E_CANT_DELETE;
    else rc = mc_exec(db, "UPDATE t_product_item SET deleted=1 WHERE goodsUUID=? AND (?='' OR unitUUID=?) AND (?='' OR goodsSkuUUID=?)",
                      "sssss", g, u, u, s, s);
    free(g); free(u); free(s);
    return rc;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ProductService_queryPackageProduct(JNIEnv *env, jobject thiz, jstring databasePath) {
    jobjectArray arr;
    int i, n;
    DB_OR(NULL);
    arr = mc_arr(env, db, MODEL "Product", PRODUCT_COLS " WHERE p.deleted=0 AND p.domain='" PKG_DOMAIN "' ORDER BY p.sortIndex, p.rowid", "");
    fill_products(env, db, arr);
    n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    for (i = 0; i < n; i++) {
        jobject p = (*env)->GetObjectArrayElement(env, arr, i);
        char *g = mc_gs(env, p, "uuid");
        long long id = mc_int(db, "SELECT goodsItemID FROM t_bom WHERE productUUID=? ORDER BY rowid LIMIT 1", "s", g);
        jobject bom = id ? mc_bom(env, db, id) : NULL;
        mc_so(env, p, "bom", "L" MODEL "Bom;", bom);
        free(g);
    }
    return arr;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_addProductWithBeginningInfos(JNIEnv *env, jobject thiz, jstring databasePath, jobject product, jobjectArray boms) {
    int rc, i, n;
    char *uuid;
    DB_OR(E_BIZ);
    if (!product) return E_NULL_PARAM;
    mc_begin(db);
    rc = insert_product(env, db, product, NULL);
    uuid = mc_gs(env, product, "uuid");
    n = boms ? (*env)->GetArrayLength(env, boms) : 0;
    for (i = 0; i < n && rc == 0; i++) {
        jobject b = (*env)->GetObjectArrayElement(env, boms, i);
        if (b && mc_gd(env, b, "beginningCount") != 0) rc = add_beginning(env, db, uuid, b);
        (*env)->DeleteLocalRef(env, b);
    }
    free(uuid);
    return mc_end(db, rc);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_deleteGoodsUnitByUUID(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID, jstring unitUUID) {
    char *g = mc_str(env, goodsUUID), *u = mc_str(env, unitUUID);
    int rc;
    DB_OR(E_BIZ);
    if (mc_int(db, "SELECT COUNT(*) FROM t_manifest_item mi JOIN t_manifest m ON m.id=mi.manifestId WHERE mi.productUUID=? AND"
                   " mi.productUnitUUID=? AND m.deleted=0 AND m.type<>100", "ss", g, u)
        || mc_int(db, "SELECT COUNT(*) FROM t_product WHERE uuid=? AND unitUUID=?", "ss", g, u))
        rc = E_CANT_DELETE;
    else {
        mc_begin(db);
        rc = mc_exec(db, "DELETE FROM t_product_unit WHERE goodsUUID=? AND unitUUID=?", "ss", g, u);
        if (!rc) rc = mc_exec(db, "UPDATE t_product_item SET deleted=1 WHERE goodsUUID=? AND unitUUID=?", "ss", g, u);
        rc = mc_end(db, rc);
    }
    free(g); free(u);
    return rc;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ProductService_queryBom(JNIEnv *env, jobject thiz, jstring databasePath, jlongArray bomUuid) {
    int i, n, k = 0;
    jobject *items;
    jobjectArray arr;
    DB_OR(NULL);
    n = bomUuid ? (*env)->GetArrayLength(env, bomUuid) : 0;
    items = calloc(n + 1, sizeof *items);
    for (i = 0; i < n; i++) {
        jlong id;
        jobject b;
        (*env)->GetLongArrayRegion(env, bomUuid, i, 1, &id);
        if ((b = mc_bom(env, db, id))) items[k++] = b;
    }
    arr = mc_list_arr(env, MODEL "Bom", items, k);
    free(items);
    return arr;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_addOrUpdateBom(JNIEnv *env, jobject thiz, jstring databasePath, jobjectArray boms) {
    int i, n, rc = 0;
    DB_OR(E_BIZ);
    if (!boms) return E_NULL_PARAM;
    n = (*env)->GetArrayLength(env, boms);
    mc_begin(db);
    for (i = 0; i < n && rc == 0; i++) {
        jobject b = (*env)->GetObjectArrayElement(env, boms, i);
        rc = save_bom(env, db, b);
        (*env)->DeleteLocalRef(env, b);
    }
    return mc_end(db, rc);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_updateProductUnit(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID, jstring unitUUID, jdouble ratio) {
    char *g = mc_str(env, goodsUUID), *u = mc_str(env, unitUUID);
    int rc;
    DB_OR(E_BIZ);
    if (ratio <= 0) rc = E_WRONG_PARAM;
    else if (!mc_int(db, "SELECT COUNT(*) FROM t_product_unit WHERE goodsUUID=? AND unitUUID=?", "ss", g, u)) rc = E_NO_SUCH_ITEM;
    else rc = mc_exec(db, "UPDATE t_product_unit SET ratio=? WHERE goodsUUID=? AND unitUUID=?", "dss", ratio, g, u);
    free(g); free(u);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_addOrUpdateProductItem(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID, jstring unitUUID, jstring goodsSKUUUID, jobjectArray skuValueList, jstring image1, jstring image2, jstring image3, jstring image4, jstring image5, jdouble itemPrice, jstring itemBarCode) {
    char *g = mc_str(env, goodsUUID), *u = mc_str(env, unitUUID), *gs = mc_str(env, goodsSKUUUID), *skus = mc_join(env, skuValueList),
         *bc = mc_str(env, itemBarCode), *im[5];
    jstring imgs[5] = { image1, image2, image3, image4, image5 };
    const char *img[5];
    int i, rc;
    DB_OR(E_BIZ);
    for (i = 0; i < 5; i++) { im[i] = mc_str(env, imgs[i]); img[i] = im[i]; }
    if (!mc_int(db, "SELECT COUNT(*) FROM t_product WHERE uuid=? AND deleted=0", "s", g)) rc = E_NO_SUCH_PRODUCT;
    else {
        if (!*u) { char *pu = mc_text(db, "SELECT unitUUID FROM t_product WHERE uuid=?", "s", g); free(u); u = pu ? pu : strdup(""); }
        mc_begin(db);
        rc = mc_end(db, save_item(db, g, u, gs, skus, img, itemPrice, bc, NULL));
    }
    for (i = 0; i < 5; i++) free(im[i]);
    free(g); free(u); free(gs); free(skus); free(bc);
    return rc;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ProductService_querySkuProductItem(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID) {
    char *g = mc_str(env, goodsUUID);
    jobjectArray a;
    DB_OR(NULL);
    a = mc_items_of(env, db, "i.goodsUUID=?", g);
    free(g);
    return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ProductService_queryUnitProductItem(JNIEnv *env, jobject thiz, jstring databasePath, jstring unitUUID) {
    char *u = mc_str(env, unitUUID);
    jobjectArray a;
    DB_OR(NULL);
    a = mc_items_of(env, db, "p.deleted=0 AND i.unitUUID=?", u);
    free(u);
    return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ProductService_queryProductUnitsByUUID(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID) {
    char *g = mc_str(env, goodsUUID);
    jobjectArray a;
    DB_OR(NULL);
    a = mc_arr(env, db, MODEL "ProductUnit", PU_COLS " WHERE pu.goodsUUID=? ORDER BY pu.ratio, pu.rowid", "s", g);
    free(g);
    return a;
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_ProductService_queryProductUnitByUUID(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID, jstring unitUUID) {
    char *g = mc_str(env, goodsUUID), *u = mc_str(env, unitUUID);
    jobject o;
    DB_OR(NULL);
    o = mc_one(env, db, MODEL "ProductUnit", PU_COLS " WHERE pu.goodsUUID=? AND pu.unitUUID=?", "ss", g, u);
    free(g); free(u);
    return o;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ProductService_queryAllProductUnit(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "ProductUnit", PU_COLS " LEFT JOIN t_product p ON p.uuid=pu.goodsUUID WHERE p.uuid IS NULL OR p.deleted=0 AND pu.unitUUID<>p.unitUUID ORDER BY pu.rowid", "");
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_addProductUnit(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID, jstring unitUUID, jdouble ratio) {
    char *g = mc_str(env, goodsUUID), *u = mc_str(env, unitUUID);
    int rc;
    DB_OR(E_BIZ);
    /* a new product's assist units are added under its uuid before the product is saved: the row is kept
     * for insert_product, which finds the unit's ratio there */
    if (ratio <= 0 || !*u) rc = E_WRONG_PARAM;
    else if (mc_int(db, "SELECT COUNT(*) FROM t_product_unit WHERE goodsUUID=? AND unitUUID=?", "ss", g, u)) rc = E_ALREADY_EXIST;
    else {
        mc_begin(db);
        rc = mc_exec(db, "INSERT INTO t_product_unit(goodsUUID,unitUUID,ratio) VALUES(?,?,?)", "ssd", g, u, ratio);
        /* the new unit sells at the base price times its ratio until priced */
        if (!rc) rc = mc_exec(db, "INSERT INTO t_product_item(goodsUUID,unitUUID,goodsSkuUUID,skuUUIDs,itemPrice) SELECT goodsUUID, ?,"
                                  " goodsSkuUUID, skuUUIDs, itemPrice*? FROM t_product_item WHERE goodsUUID=? AND deleted=0 AND"
                                  " unitUUID=(SELECT unitUUID FROM t_product WHERE uuid=?)", "sdss", u, ratio, g, g);
        if (!rc) rc = mc_exec(db, "UPDATE t_product SET isMultiUnitEnable=1 WHERE uuid=?", "s", g);
        rc = mc_end(db, rc);
    }
    free(g); free(u);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_setProductItemSoldOutFlag(JNIEnv *env, jobject thiz, jstring databasePath, jobjectArray productItems, jboolean isSoldOut) {
    int i, n, rc = 0;
    DB_OR(E_BIZ);
    if (!productItems) return E_NULL_PARAM;
    n = (*env)->GetArrayLength(env, productItems);
    mc_begin(db);
    for (i = 0; i < n && rc == 0; i++) {
        jobject it = (*env)->GetObjectArrayElement(env, productItems, i);
        long long id = mc_gi(env, it, "itemId");
        char *g = mc_gs(env, it, "goodsUUID"), *u = mc_gs(env, it, "unitUUID"), *s = mc_gs(env, it, "goodsSkuUUID");
        if (id) rc = mc_exec(db, "UPDATE t_product_item SET hasSoldOut=? WHERE itemId=?", "il", isSoldOut ? 1 : 0, id);
        else rc = mc_exec(db, "UPDATE t_product_item SET hasSoldOut=? WHERE goodsUUID=? AND (?='' OR unitUUID=?) AND (?='' OR goodsSkuUUID=?)",
                          "isssss", isSoldOut ? 1 : 0, g, u, u, s, s);
        if (!rc) rc = mc_exec(db, "UPDATE t_product SET hasSoldOut=NOT EXISTS(SELECT 1 FROM t_product_item WHERE goodsUUID=?1"
                                  " AND deleted=0 AND hasSoldOut=0) WHERE uuid=?1", "s", g);
        mc_si(env, it, "hasSoldOut", isSoldOut ? 1 : 0);
        free(g); free(u); free(s);
        (*env)->DeleteLocalRef(env, it);
    }
    return mc_end(db, rc);
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_ProductService_queryBomByProductId(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID, jstring unitUUID, jstring goodsSkuUUID) {
    char *g = mc_str(env, goodsUUID), *u = mc_str(env, unitUUID), *s = mc_str(env, goodsSkuUUID);
    long long id;
    DB_OR(NULL);
    id = mc_int(db, "SELECT b.goodsItemID FROM t_bom b JOIN t_product_item i ON i.itemId=b.goodsItemID WHERE i.goodsUUID=?"
                    " AND (?='' OR i.unitUUID=?) AND i.goodsSkuUUID=? AND i.deleted=0 ORDER BY i.itemId LIMIT 1", "ssss", g, u, u, s);
    free(g); free(u); free(s);
    return id ? mc_bom(env, db, id) : NULL;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_queryProductInitInventoryInfo(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID, jobject list) {
    char *g = mc_str(env, goodsUUID), mid[64];
    jobjectArray a;
    int i, n;
    DB_OR(E_BIZ);
    snprintf(mid, sizeof mid, "BEGIN-%s", g);
    a = mc_arr(env, db, MODEL "BeginningInventoryInfo",
               "SELECT mi.warehouseID AS warehouseId, mi.productUnitUUID AS unitUUID, COALESCE(u.name,'') AS unitName, mi.skuUUIDs,"
               " mi.productPrice AS beginningPrice, mi.productCount AS beginningCount FROM t_manifest_item mi"
               " LEFT JOIN t_unit u ON u.uuid=mi.productUnitUUID WHERE mi.manifestId=? ORDER BY mi.rowid", "s", mid);
    n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, a, i);
        mc_list_add(env, list, o);
        (*env)->DeleteLocalRef(env, o);
    }
    free(g);
    return 0;
}

/* cuisines are products of type 2 (Product.TYPE_CUISINE) with a cuisine property */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_addCuisine(JNIEnv *env, jobject thiz, jstring databasePath, jobject cuisine) {
    DB_OR(E_BIZ);
    if (!cuisine) return E_NULL_PARAM;
    mc_ss(env, cuisine, "type", "2");
    mc_begin(db);
    return mc_end(db, insert_product(env, db, cuisine, NULL));
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_ProductService_queryCuisine__Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject thiz, jstring databasePath, jstring cuisineUuid) {
    char *g = mc_str(env, cuisineUuid);
    jobject p;
    DB_OR(NULL);
    p = mc_one(env, db, MODEL "Cuisine", PRODUCT_COLS " WHERE p.uuid=?", "s", g);
    if (p) {
        jobjectArray items = mc_items_of(env, db, "i.goodsUUID=?", g);
        mc_so(env, p, "productItems", "[L" MODEL "ProductItem;", items);
    }
    free(g);
    return p;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_updateCuisine(JNIEnv *env, jobject thiz, jstring databasePath, jobject cuisine) {
    return Java_com_melvaren_lib_modcore_ProductService_updateProduct(env, thiz, databasePath, cuisine);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ProductService_deleteCuisine(JNIEnv *env, jobject thiz, jstring databasePath, jstring cuisineUuid) {
    return Java_com_melvaren_lib_modcore_ProductService_deleteProduct(env, thiz, databasePath, cuisineUuid);
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ProductService_queryCuisine__Ljava_lang_String_2ZZLcom_melvaren_lib_modcore_model_ProductCondition_2(JNIEnv *env, jobject thiz, jstring databasePath, jboolean containDeletedItem, jboolean containSoldOutItem, jobject productCondition) {
    char *text = mc_gs(env, productCondition, "searchText"), *cat = mc_gs(env, productCondition, "categoryUUID");
    jobjectArray arr;
    DB_OR(NULL);
    arr = mc_arr(env, db, MODEL "Cuisine", PRODUCT_COLS " WHERE p.type='2' AND (?1 OR p.deleted=0) AND (?2 OR p.hasSoldOut=0)"
                 " AND (?3='' OR p.name LIKE '%'||?3||'%') AND (?4='' OR p.categoryUUID=?4) ORDER BY p.sortIndex, p.rowid",
                 "iiss", containDeletedItem ? 1 : 0, containSoldOutItem ? 1 : 0, text, cat);
    fill_products(env, db, arr);
    free(text); free(cat);
    return arr;
}

/* ---------- SKUService ---------- */

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SKUService_addSKUType(JNIEnv *env, jobject thiz, jstring databasePath, jobject skuType) {
    char *u, nu[37], *name;
    int rc;
    DB_OR(E_BIZ);
    if (!skuType) return E_NULL_PARAM;
    u = mc_gs(env, skuType, "skuTypeUUID");
    name = mc_gs(env, skuType, "skuTypeName");
    if (!*u) { mc_uuid(nu); mc_ss(env, skuType, "skuTypeUUID", nu); }
    if (mc_int(db, "SELECT COUNT(*) FROM t_sku_type WHERE skuTypeName=? AND deleted=0", "s", name)) rc = E_ALREADY_EXIST;
    else rc = mc_exec_obj(env, db, "INSERT OR REPLACE INTO t_sku_type(skuTypeUUID,skuTypeName,skuSortIndex) VALUES(:skuTypeUUID,:skuTypeName,:skuSortIndex)", skuType);
    free(u); free(name);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SKUService_updateSKUType(JNIEnv *env, jobject thiz, jstring databasePath, jstring skuTypeUUID, jstring skuTypeName, jint skuSortIndex) {
    char *u = mc_str(env, skuTypeUUID), *n = mc_str(env, skuTypeName);
    int rc;
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_sku_type WHERE skuTypeUUID=? AND deleted=0", "s", u)) rc = E_NO_SUCH_ITEM;
    else rc = mc_exec(db, "UPDATE t_sku_type SET skuTypeName=?, skuSortIndex=? WHERE skuTypeUUID=?", "sis", n, skuSortIndex, u);
    free(u); free(n);
    return rc;
}

static int sku_type_used(sqlite3 *db, const char *u) {
    return mc_int(db, "SELECT COUNT(*) FROM t_goods_sku g JOIN t_sku_value v ON v.skuValueUUID=g.skuValueUUID JOIN t_product p"
                      " ON g.goodsUUID IN (p.uuid, p.skuUUID) WHERE v.skuTypeUUID=? AND p.deleted=0", "s", u) > 0;
}

static int sku_value_used(sqlite3 *db, const char *u) {
    return mc_int(db, "SELECT COUNT(*) FROM t_goods_sku g JOIN t_product p ON g.goodsUUID IN (p.uuid, p.skuUUID) WHERE g.skuValueUUID=? AND p.deleted=0", "s", u) > 0
        || mc_int(db, "SELECT COUNT(*) FROM t_manifest_item WHERE instr(','||skuUUIDs||',', ','||?||',')>0", "s", u) > 0;
}

JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_SKUService_isSKUTypeCanBeDeleted(JNIEnv *env, jobject thiz, jstring databasePath, jstring skuTypeUUID) {
    char *u = mc_str(env, skuTypeUUID);
    int ok;
    DB_OR(JNI_FALSE);
    ok = !sku_type_used(db, u);
    free(u);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SKUService_deleteSKUType(JNIEnv *env, jobject thiz, jstring databasePath, jstring skuTypeUUID) {
    char *u = mc_str(env, skuTypeUUID);
    int rc;
    DB_OR(E_BIZ);
    if (sku_type_used(db, u)) rc = E_CANT_DELETE;
    else {
        mc_begin(db);
        rc = mc_exec(db, "UPDATE t_sku_type SET deleted=1 WHERE skuTypeUUID=?", "s", u);
        if (!rc) rc = mc_exec(db, "UPDATE t_sku_value SET deleted=1 WHERE skuTypeUUID=?", "s", u);
        rc = mc_end(db, rc);
    }
    free(u);
    return rc;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_SKUService_queryAllSKUType(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "SKUType", "SELECT skuTypeUUID, skuTypeName, skuSortIndex FROM t_sku_type WHERE deleted=0 ORDER BY skuSortIndex, rowid", "");
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SKUService_addSKUValue(JNIEnv *env, jobject thiz, jstring databasePath, jobject skuValue) {
    char *u, nu[37], *t, *v;
    int rc;
    DB_OR(E_BIZ);
    if (!skuValue) return E_NULL_PARAM;
    u = mc_gs(env, skuValue, "skuValueUUID");
    t = mc_gs(env, skuValue, "skuTypeUUID");
    v = mc_gs(env, skuValue, "skuValue");
    if (!*u) { mc_uuid(nu); mc_ss(env, skuValue, "skuValueUUID", nu); }
    if (!mc_int(db, "SELECT COUNT(*) FROM t_sku_type WHERE skuTypeUUID=? AND deleted=0", "s", t)) rc = E_NO_SUCH_ITEM;
    else if (mc_int(db, "SELECT COUNT(*) FROM t_sku_value WHERE skuTypeUUID=? AND skuValue=? AND deleted=0", "ss", t, v)) rc = E_ALREADY_EXIST;
    else rc = mc_exec_obj(env, db, "INSERT OR REPLACE INTO t_sku_value(skuValueUUID,skuTypeUUID,skuValue) VALUES(:skuValueUUID,:skuTypeUUID,:skuValue)", skuValue);
    free(u); free(t); free(v);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SKUService_updateSKUValue(JNIEnv *env, jobject thiz, jstring databasePath, jstring skuTypeUUID, jstring skuValueUUID, jstring skuType, jstring skuValue) {
    char *t = mc_str(env, skuTypeUUID), *u = mc_str(env, skuValueUUID), *v = mc_str(env, skuValue);
    int rc;
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_sku_value WHERE skuValueUUID=? AND deleted=0", "s", u)) rc = E_NO_SUCH_ITEM;
    else rc = mc_exec(db, "UPDATE t_sku_value SET skuValue=?, skuTypeUUID=CASE WHEN ?='' THEN skuTypeUUID ELSE ? END WHERE skuValueUUID=?",
                      "ssss", v, t, t, u);
    free(t); free(u); free(v);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SKUService_deleteSKUValue(JNIEnv *env, jobject thiz, jstring databasePath, jstring skuValueUUID) {
    char *u = mc_str(env, skuValueUUID);
    int rc;
    DB_OR(E_BIZ);
    rc = sku_value_used(db, u) ? E_CANT_DELETE : mc_exec(db, "UPDATE t_sku_value SET deleted=1 WHERE skuValueUUID=?", "s", u);
    free(u);
    return rc;
}

JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_SKUService_isSKUValueCanBeDeleted(JNIEnv *env, jobject thiz, jstring databasePath, jstring skuValueUUID) {
    char *u = mc_str(env, skuValueUUID);
    int ok;
    DB_OR(JNI_FALSE);
    ok = !sku_value_used(db, u);
    free(u);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* "" = the values of every type */
JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_SKUService_querySKUWithType(JNIEnv *env, jobject thiz, jstring databasePath, jstring skuTypeUUID) {
    char *t = mc_str(env, skuTypeUUID);
    jobjectArray a;
    DB_OR(NULL);
    a = mc_arr(env, db, MODEL "SKUValue", SKUVALUE_COLS " WHERE v.deleted=0 AND (?1='' OR v.skuTypeUUID=?1) ORDER BY t.skuSortIndex, v.rowid", "s", t);
    free(t);
    return a;
}

/* the SKU values of one goods-SKU combination; never null, so callers can read its values */
JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_SKUService_queryGoodsSKU(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID) {
    char *g = mc_str(env, goodsUUID), *skus;
    jobject o = mc_new(env, MODEL "ProductSKU");
    jobjectArray v;
    DB_OR(o);
    skus = mc_text(db, "SELECT skuUUIDs FROM t_sku_combo WHERE goodsSkuUUID=?", "s", g);
    if (!skus) skus = mc_text(db, "SELECT group_concat(skuValueUUID) FROM t_goods_sku WHERE goodsUUID=?", "s", g);
    mc_ss(env, o, "goodsSKUUUID", g);
    v = mc_sku_values(env, db, skus ? skus : "");
    mc_so(env, o, "skuValues", "[L" MODEL "SKUValue;", v);
    free(g); free(skus);
    return o;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SKUService_addGoodsSKU(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID, jstring skuValueUUID) {
    char *g = mc_str(env, goodsUUID), *v = mc_str(env, skuValueUUID);
    int rc;
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_sku_value WHERE skuValueUUID=? AND deleted=0", "s", v)) rc = E_NO_SUCH_ITEM;
    else rc = mc_exec(db, "INSERT OR IGNORE INTO t_goods_sku(goodsUUID,skuValueUUID) VALUES(?,?)", "ss", g, v);
    free(g); free(v);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SKUService_deleteGoodsSKU(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsUUID, jstring skuValueUUID) {
    char *g = mc_str(env, goodsUUID), *v = mc_str(env, skuValueUUID);
    int rc;
    DB_OR(E_BIZ);
    if (mc_int(db, "SELECT COUNT(*) FROM v_stock s JOIN t_manifest_item mi ON mi.manifestId=s.id AND mi.productUUID=s.productUUID"
                   " WHERE s.productUUID IN (SELECT uuid FROM t_product WHERE uuid=?1 OR skuUUID=?1) AND s.type<>100"
                   " AND instr(','||mi.skuUUIDs||',', ','||?2||',')>0", "ss", g, v))
        rc = E_CANT_DELETE;
    else {
        mc_begin(db);
        rc = mc_exec(db, "DELETE FROM t_goods_sku WHERE goodsUUID=? AND skuValueUUID=?", "ss", g, v);
        if (!rc) rc = mc_exec(db, "UPDATE t_product_item SET deleted=1 WHERE goodsUUID IN (SELECT uuid FROM t_product WHERE uuid=?1 OR skuUUID=?1)"
                                 " AND instr(','||skuUUIDs||',', ','||?2||',')>0", "ss", g, v);
        rc = mc_end(db, rc);
    }
    free(g); free(v);
    return rc;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_SKUService_queryAllGoodsSKU(JNIEnv *env, jobject thiz, jstring databasePath) {
    jobjectArray a;
    int i, n;
    DB_OR(NULL);
    a = mc_arr(env, db, MODEL "ProductSKU", "SELECT c.goodsSkuUUID AS goodsSKUUUID, c.skuUUIDs AS _skus FROM t_sku_combo c JOIN t_product p"
               " ON p.uuid=c.goodsUUID WHERE p.deleted=0 ORDER BY c.rowid", "");
    n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, a, i);
        char *g = mc_gs(env, o, "goodsSKUUUID");
        char *skus = mc_text(db, "SELECT skuUUIDs FROM t_sku_combo WHERE goodsSkuUUID=?", "s", g);
        jobjectArray v = mc_sku_values(env, db, skus ? skus : "");
        mc_so(env, o, "skuValues", "[L" MODEL "SKUValue;", v);
        (*env)->DeleteLocalRef(env, v);
        (*env)->DeleteLocalRef(env, o);
        free(g); free(skus);
    }
    return a;
}

/* ProductSkuPresenter passes (product uuid, SKU value uuid) */
JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_SKUService_isSKUValueUsedInManifestNative(JNIEnv *env, jobject thiz, jstring databasePath, jstring goodsSKUValueUUID, jstring manifestUUID) {
    char *a = mc_str(env, goodsSKUValueUUID), *b = mc_str(env, manifestUUID);
    int used;
    DB_OR(JNI_FALSE);
    used = mc_int(db, "SELECT COUNT(*) FROM t_manifest_item mi JOIN t_manifest m ON m.id=mi.manifestId WHERE m.deleted=0 AND m.type<>100"
                      " AND ((mi.productUUID=?1 AND instr(','||mi.skuUUIDs||',', ','||?2||',')>0)"
                      "  OR (mi.productUUID=?2 AND instr(','||mi.skuUUIDs||',', ','||?1||',')>0))", "ss", a, b) > 0;
    free(a); free(b);
    return used ? JNI_TRUE : JNI_FALSE;
}

/* ---------- UnitService ---------- */

static int add_unit(JNIEnv *env, sqlite3 *db, jobject unit) {
    char *u, nu[37], *name;
    int rc;
    if (!unit) return E_NULL_PARAM;
    u = mc_gs(env, unit, "uuid");
    name = mc_gs(env, unit, "name");
    if (!*u) { mc_uuid(nu); mc_ss(env, unit, "uuid", nu); }
    if (!mc_gi(env, unit, "sortIndex")) mc_si(env, unit, "sortIndex", mc_int(db, "SELECT COALESCE(MAX(sortIndex),0)+1 FROM t_unit", ""));
    if (mc_int(db, "SELECT COUNT(*) FROM t_unit WHERE name=? AND deleted=0 AND uuid<>?", "ss", name, *u ? u : nu)) rc = E_ALREADY_EXIST;
    else rc = mc_exec_obj(env, db, "INSERT OR REPLACE INTO t_unit(uuid,name,memo,property,decimalDigits,sortIndex)"
                                   " VALUES(:uuid,:name,:memo,:property,:decimalDigits,:sortIndex)", unit);
    free(u); free(name);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_UnitService_addUnit__Ljava_lang_String_2Lcom_melvaren_lib_modcore_model_Unit_2(JNIEnv *env, jobject thiz, jstring path, jobject unit) {
    sqlite3 *db = mc_db(env, path);
    return db ? add_unit(env, db, unit) : E_BIZ;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_UnitService_addUnit__Ljava_lang_String_2_3Lcom_melvaren_lib_modcore_model_Unit_2(JNIEnv *env, jobject thiz, jstring path, jobjectArray units) {
    sqlite3 *db = mc_db(env, path);
    int i, n, rc = 0;
    if (!db) return E_BIZ;
    if (!units) return E_NULL_PARAM;
    n = (*env)->GetArrayLength(env, units);
    mc_begin(db);
    for (i = 0; i < n && rc == 0; i++) {
        jobject u = (*env)->GetObjectArrayElement(env, units, i);
        rc = add_unit(env, db, u);
        (*env)->DeleteLocalRef(env, u);
    }
    return mc_end(db, rc);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_UnitService_deleteUnit(JNIEnv *env, jobject thiz, jstring path, jstring uuid) {
    sqlite3 *db = mc_db(env, path);
    char *u = mc_str(env, uuid);
    int rc;
    if (!db) rc = E_BIZ;
    else if (mc_int(db, "SELECT (SELECT COUNT(*) FROM t_product WHERE deleted=0 AND unitUUID=?1) + (SELECT COUNT(*) FROM t_product_unit pu"
                        " JOIN t_product p ON p.uuid=pu.goodsUUID WHERE p.deleted=0 AND pu.unitUUID=?1)", "s", u))
        rc = E_CANT_DELETE;
    else rc = mc_exec(db, "UPDATE t_unit SET deleted=1 WHERE uuid=?", "s", u);
    free(u);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_UnitService_updateUnit(JNIEnv *env, jobject thiz, jstring path, jstring uuid, jint decimalDigits, jstring name, jstring memo, jstring property, jint sortIndex) {
    sqlite3 *db = mc_db(env, path);
    char *u = mc_str(env, uuid), *n = mc_str(env, name), *m = mc_str(env, memo), *p = mc_str(env, property);
    int rc;
    if (!db) rc = E_BIZ;
    else if (!mc_int(db, "SELECT COUNT(*) FROM t_unit WHERE uuid=? AND deleted=0", "s", u)) rc = E_NO_SUCH_ITEM;
    else if (mc_int(db, "SELECT COUNT(*) FROM t_unit WHERE name=? AND deleted=0 AND uuid<>?", "ss", n, u)) rc = E_ALREADY_EXIST;
    else rc = mc_exec(db, "UPDATE t_unit SET decimalDigits=?, name=?, memo=?, property=?, sortIndex=? WHERE uuid=?", "isssis",
                      decimalDigits, n, m, p, sortIndex, u);
    free(u); free(n); free(m); free(p);
    return rc;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_UnitService_queryUnit(JNIEnv *env, jobject thiz, jstring path) {
    sqlite3 *db = mc_db(env, path);
    return db ? mc_arr(env, db, MODEL "Unit", UNIT_COLS " WHERE deleted=0 ORDER BY sortIndex, rowid", "") : NULL;
}

/* ---------- CategoryService ---------- */

static int add_category(JNIEnv *env, sqlite3 *db, jobject cat) {
    char *u, nu[37], *name;
    int rc;
    if (!cat) return E_NULL_PARAM;
    u = mc_gs(env, cat, "uuid");
    name = mc_gs(env, cat, "name");
    if (!*u) { mc_uuid(nu); mc_ss(env, cat, "uuid", nu); }
    if (!mc_gi(env, cat, "sortIndex")) mc_si(env, cat, "sortIndex", mc_int(db, "SELECT COALESCE(MAX(sortIndex),0)+1 FROM t_category", ""));
    if (mc_int(db, "SELECT COUNT(*) FROM t_category WHERE name=? AND deleted=0 AND uuid<>?", "ss", name, *u ? u : nu)) rc = E_ALREADY_EXIST;
    else rc = mc_exec_obj(env, db, "INSERT OR REPLACE INTO t_category(uuid,name,memo,property,sortIndex) VALUES(:uuid,:name,:memo,:property,:sortIndex)", cat);
    free(u); free(name);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_CategoryService_addCategory__Ljava_lang_String_2Lcom_melvaren_lib_modcore_model_Category_2(JNIEnv *env, jobject thiz, jstring databasePath, jobject category) {
    DB_OR(E_BIZ);
    return add_category(env, db, category);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_CategoryService_addCategory__Ljava_lang_String_2_3Lcom_melvaren_lib_modcore_model_Category_2(JNIEnv *env, jobject thiz, jstring databasePath, jobjectArray category) {
    int i, n, rc = 0;
    DB_OR(E_BIZ);
    if (!category) return E_NULL_PARAM;
    n = (*env)->GetArrayLength(env, category);
    mc_begin(db);
    for (i = 0; i < n && rc == 0; i++) {
        jobject c = (*env)->GetObjectArrayElement(env, category, i);
        rc = add_category(env, db, c);
        (*env)->DeleteLocalRef(env, c);
    }
    return mc_end(db, rc);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_CategoryService_deleteCategory(JNIEnv *env, jobject thiz, jstring databasePath, jstring uuid) {
    char *u = mc_str(env, uuid);
    int rc;
    DB_OR(E_BIZ);
    if (mc_int(db, "SELECT COUNT(*) FROM t_product WHERE deleted=0 AND categoryUUID=?", "s", u)) rc = E_CANT_DELETE;
    else rc = mc_exec(db, "UPDATE t_category SET deleted=1 WHERE uuid=?", "s", u);
    free(u);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_CategoryService_updateCategory(JNIEnv *env, jobject thiz, jstring databasePath, jobject category) {
    char *u, *n;
    int rc;
    DB_OR(E_BIZ);
    if (!category) return E_NULL_PARAM;
    u = mc_gs(env, category, "uuid");
    n = mc_gs(env, category, "name");
    if (!mc_int(db, "SELECT COUNT(*) FROM t_category WHERE uuid=? AND deleted=0", "s", u)) rc = E_NO_SUCH_ITEM;
    else if (mc_int(db, "SELECT COUNT(*) FROM t_category WHERE name=? AND deleted=0 AND uuid<>?", "ss", n, u)) rc = E_ALREADY_EXIST;
    else rc = mc_exec_obj(env, db, "UPDATE t_category SET name=:name, memo=:memo, property=:property, sortIndex=:sortIndex WHERE uuid=:uuid", category);
    free(u); free(n);
    return rc;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_CategoryService_queryCategory(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "Category", CATEGORY_COLS " WHERE deleted=0 ORDER BY sortIndex, rowid", "");
}

JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_CategoryService_isCategoryCanBeDeleted(JNIEnv *env, jobject thiz, jstring databasePath, jstring uuid) {
    char *u = mc_str(env, uuid);
    int ok;
    DB_OR(JNI_FALSE);
    ok = !mc_int(db, "SELECT COUNT(*) FROM t_product WHERE deleted=0 AND categoryUUID=?", "s", u);
    free(u);
    return ok ? JNI_TRUE : JNI_FALSE;
}
