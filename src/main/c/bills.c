/* ManifestService: bills, stock movements and the money ledger.
 *
 * A bill is a t_manifest row; its goods lines are t_manifest_item rows whose signed baseCount
 * (count in the product's base unit) and costAmount move stock; hidden lines are the other side
 * of transfers, assemblies and dismounts. Its money is t_transaction rows: amount > 0 raises an
 * account (cash in, a receivable, a card or supplier debt paid off), amount < 0 lowers it.
 * Liabilities (payables, stored-value cards) therefore show their debt as a negative sum.
 * Drafts (pre-insert/stash bills) have draft=1 and move nothing; pay-error bills draft=2. */
#include "modcore.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define DB_OR(v) sqlite3 *db = mc_db(env, databasePath); if (!db) return v
#define MT MODEL "Manifest$ManifestTransaction"

/* ---------- stock ---------- */

double mc_stock(sqlite3 *db, const char *goods, const char *sku, long long wh) {
    return mc_dbl(db, "SELECT COALESCE(SUM(baseCount),0) FROM v_stock WHERE productUUID=? AND (?='-' OR productSKUUUID=?)"
                      " AND (?<=0 OR warehouseID=?)", "sssll", goods, sku ? sku : "-", sku ? sku : "-", wh, wh);
}

/* moving average cost of one base unit: stock value over stock count, else the last price paid */
double mc_avg_cost(sqlite3 *db, const char *goods, const char *sku) {
    double n = mc_dbl(db, "SELECT COALESCE(SUM(baseCount),0) FROM v_stock WHERE productUUID=? AND productSKUUUID=?", "ss", goods, sku);
    double v = mc_dbl(db, "SELECT COALESCE(SUM(costAmount),0) FROM v_stock WHERE productUUID=? AND productSKUUUID=?", "ss", goods, sku);
    if (n > 1e-9 && v > 0) return v / n;
    v = mc_dbl(db, "SELECT costAmount/baseCount FROM v_stock WHERE productUUID=? AND baseCount>0 AND type IN (0,100)"
                   " ORDER BY dateInSecond DESC LIMIT 1", "s", goods);
    if (v > 0) return v;
    return mc_dbl(db, "SELECT lastPurchasePrice FROM t_product WHERE uuid=?", "s", goods);
}

static int negative_allowed(sqlite3 *db) {
    return mc_int(db, "SELECT enableNegativeInventory FROM t_book_info WHERE id=1", "") != 0;
}

typedef struct {
    char uuid[40], goods[40], unit[40], sku[40], prop[256];
    char *skus;
    long long wh;
    double count, price, disc, real, ratio, base;
} line_t;

static void read_line(JNIEnv *env, sqlite3 *db, jobject t, line_t *l) {
    char *s;
    memset(l, 0, sizeof *l);
#define CP(dst, name) s = mc_gs(env, t, name); snprintf(dst, sizeof dst, "%s", s); free(s)
    CP(l->uuid, "transactionUUID");
    CP(l->goods, "productUUID");
    CP(l->unit, "productUnitUUID");
    CP(l->sku, "productSKUUUID");
    CP(l->prop, "property");
#undef CP
    l->skus = mc_gs(env, t, "skuUUIDs");
    if (!l->sku[0] && *l->skus) mc_sku_combo(db, l->goods, l->skus, l->sku);
    if (l->sku[0] && !*l->skus) {
        char *k = mc_text(db, "SELECT skuUUIDs FROM t_sku_combo WHERE goodsSkuUUID=?", "s", l->sku);
        if (k) { free(l->skus); l->skus = k; }
    }
    if (!l->unit[0]) {
        char *u = mc_text(db, "SELECT unitUUID FROM t_product WHERE uuid=?", "s", l->goods);
        snprintf(l->unit, sizeof l->unit, "%s", u ? u : "");
        free(u);
    }
    l->wh = mc_gi(env, t, "warehouseID");
    l->count = mc_gd(env, t, "productCount");
    l->price = mc_gd(env, t, "productPrice");
    l->disc = mc_gd(env, t, "productDiscount");
    if (l->disc <= 0) l->disc = 1;
    l->real = mc_gd(env, t, "productRealPrice");
    /* a new line's real price is what the whole line takes (OrderRequest: count * unit price); a line read
       back from a bill carries the unit real price the bill gave it */
    if (l->real > 0 && !l->uuid[0] && l->count > 0) l->real /= l->count;
    if (l->real <= 0) l->real = l->price * l->disc;
    l->ratio = mc_dbl(db, "SELECT COALESCE((SELECT ratio FROM t_product_unit WHERE goodsUUID=? AND unitUUID=?),1)", "ss", l->goods, l->unit);
    if (l->ratio <= 0) l->ratio = 1;
    l->base = l->count * l->ratio;
    if (!l->uuid[0]) mc_uuid(l->uuid);
}

static int put_line(sqlite3 *db, const char *mid, line_t *l, double base, double cost, int hidden, long long when) {
    char u[40];
    if (hidden || mc_int(db, "SELECT COUNT(*) FROM t_manifest_item WHERE transactionUUID=?", "s", l->uuid)) mc_uuid(u);
    else snprintf(u, sizeof u, "%s", l->uuid);
    return mc_exec(db, "INSERT INTO t_manifest_item(transactionUUID,manifestId,productUUID,productUnitUUID,productSKUUUID,skuUUIDs,"
                       "warehouseID,productCount,productDiscount,productPrice,productRealPrice,baseCount,costAmount,operatorID,"
                       "operateTimestamp,transTime,property,hidden) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                   "sssssslddddddsllsi", u, mid, l->goods, l->unit, l->sku, l->skus, l->wh, l->count, l->disc, l->price,
                   l->real, base, cost, mc_user(), when, when, l->prop, hidden);
}

/* stock of one line's goods would fall below zero */
static int short_of(sqlite3 *db, const char *goods, const char *sku, long long wh, double need) {
    if (need <= 1e-9 || negative_allowed(db)) return 0;
    return mc_stock(db, goods, sku, wh) + 1e-9 < need;
}

/* a stock count after the bill's date on the same goods and warehouse locks the bill */
static int locked_by_count(sqlite3 *db, const char *mid) {
    return mc_int(db, "SELECT COUNT(*) FROM t_manifest m JOIN t_manifest_item a ON a.manifestId=m.id, t_manifest c"
                      " JOIN t_manifest_item b ON b.manifestId=c.id WHERE m.id=? AND c.type=8 AND c.deleted=0 AND c.draft=0"
                      " AND c.id<>m.id AND c.dateInSecond>=m.dateInSecond AND c.rowid>m.rowid AND b.productUUID=a.productUUID"
                      " AND b.productSKUUUID=a.productSKUUUID AND b.warehouseID=a.warehouseID", "s", mid) > 0;
}

static int stock_sign(int type) {
    switch (type) {
    case 0: case 3: case 100: return 1;
    case 1: case 2: return -1;
    }
    return 0;
}

/* money comes in for sales, purchase returns, receipts, recharges and income */
static int money_in(int type) {
    return type == 1 || type == 2 || type == 4 || type == 18 || type == 21;
}

/* ---------- ids ---------- */

/* type, date, the member making it (the owner's device and a clerk's never give the same number), the day's serial */
static void new_id(sqlite3 *db, int type, char *out, size_t n) {
    time_t t = time(NULL);
    struct tm tm;
    long long seq;
    localtime_r(&t, &tm);
    seq = mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE type=? AND dateInSecond>=?", "il", type,
                 (long long) (t - tm.tm_hour * 3600 - tm.tm_min * 60 - tm.tm_sec));
    do {
        snprintf(n > 0 ? out : out, n, "%02d%04d%02d%02d%s%04lld", type < 0 ? 0 : type % 100, tm.tm_year + 1900, tm.tm_mon + 1,
                 tm.tm_mday, mc_user(), ++seq);
    } while (mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=?", "s", out));
}

JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_ManifestService_createManifestID(JNIEnv *env, jobject thiz, jstring databasePath, jint type) {
    char id[40];
    DB_OR(NULL);
    new_id(db, type, id, sizeof id);
    return mc_jstr(env, id);
}

JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_ManifestService_createReturnManifestID(JNIEnv *env, jobject thiz, jstring databasePath) {
    char id[40];
    DB_OR(NULL);
    new_id(db, 3, id, sizeof id);
    return mc_jstr(env, id);
}

/* ---------- money ---------- */

static int ledger(sqlite3 *db, const char *mid, const char *acc, double amount, const char *party, long long when,
                  const char *memo, const char *code, const char *name) {
    if (fabs(amount) < 1e-9) return 0;
    if (!mc_int(db, "SELECT COUNT(*) FROM t_account WHERE uuid=?", "s", acc)) {
        /* a well-known account is created on first use */
        int i;
        for (i = 0; i < ACC_COUNT; i++)
            if (strcmp(acc, mc_account_uuid(i)) == 0) { mc_add_well_known(db, i, NULL); break; }
        if (i == ACC_COUNT) return E_NO_SUCH_ACCOUNT;
    }
    return mc_exec(db, "INSERT INTO t_transaction(manifestId,accountUUID,amount,counterPartyUUID,time,memo,operatorID,paymentCode,paymentName)"
                       " VALUES(?,?,?,?,?,?,?,?,?)", "ssdslssss", mid, acc, amount, party ? party : "", when, memo ? memo : "",
                   mc_user(), code ? code : "", name ? name : "");
}

/* ---------- inserting bills ---------- */

struct head {
    char id[64], party[40], remark[512];
    int type, status;
    long long date;
};

static int insert_head(JNIEnv *env, sqlite3 *db, jobject info, struct head *h, int draft) {
    int rc;
    const char *buyer = "", *seller = "";
    if (h->type == 1 || h->type == 3 || h->type == 4 || h->type == 18 || h->type == 19) buyer = *h->party ? h->party : DEFAULT_CUSTOMER;
    else if (h->type == 0 || h->type == 2 || h->type == 5) seller = *h->party ? h->party : DEFAULT_SUPPLIER;
    else if (*h->party) buyer = h->party;
    if (info)
        rc = mc_exec_obj(env, db, "INSERT INTO t_manifest(id,type,status,dateInSecond,manifestRemark,thirdPartOrderId,thirdPartType,"
                                  "expressCompany,expressNumber,consigneeName,consigneePhone,consigneeAddress) VALUES(:id,:type,:status,"
                                  ":dateInSecond,:manifestRemark,:thirdPartOrderId,:thirdPartType,:expressCompany,:expressNumber,"
                                  ":consigneeName,:consigneePhone,:consigneeAddress)", info);
    else rc = mc_exec(db, "INSERT INTO t_manifest(id,type,status,dateInSecond,manifestRemark) VALUES(?,?,?,?,?)", "siils",
                      h->id, h->type, h->status, h->date, h->remark);
    if (!rc) rc = mc_exec(db, "UPDATE t_manifest SET id=?, dateInSecond=?, buyerUUID=?, sellerUUID=?, operatorId=?, operateTime=?, draft=?"
                              " WHERE id=?", "slssslis", h->id, h->date, buyer, seller, mc_user(), mc_now(), draft, h->id);
    return rc;
}

/* reads the head of a bill given as ManifestInfo; a missing id or date is filled in */
static void read_head(JNIEnv *env, sqlite3 *db, jobject info, struct head *h, const char *party) {
    char *s;
    memset(h, 0, sizeof *h);
    s = mc_gs(env, info, "id"); snprintf(h->id, sizeof h->id, "%s", s); free(s);
    s = mc_gs(env, info, "manifestRemark"); snprintf(h->remark, sizeof h->remark, "%s", s); free(s);
    h->type = (int) mc_gi(env, info, "type");
    h->status = (int) mc_gi(env, info, "status");
    h->date = mc_gi(env, info, "dateInSecond");
    if (h->date <= 0) { h->date = mc_now(); mc_si(env, info, "dateInSecond", h->date); }
    if (!h->id[0]) { new_id(db, h->type, h->id, sizeof h->id); mc_ss(env, info, "id", h->id); }
    snprintf(h->party, sizeof h->party, "%s", party ? party : "");
}

/* the goods lines of a purchase, sale or return: stock moves at the moving average cost */
static int goods_lines(JNIEnv *env, sqlite3 *db, struct head *h, jobjectArray txns, int draft, double *total, double *cost) {
    int i, n = txns ? (*env)->GetArrayLength(env, txns) : 0, rc = 0, sign = draft ? 0 : stock_sign(h->type);
    *total = 0;
    *cost = 0;
    for (i = 0; i < n && rc == 0; i++) {
        jobject t = (*env)->GetObjectArrayElement(env, txns, i);
        line_t l;
        double c;
        read_line(env, db, t, &l);
        if (l.wh <= 0) l.wh = 1;
        if (!mc_int(db, "SELECT COUNT(*) FROM t_product WHERE uuid=?", "s", l.goods)) rc = E_NO_SUCH_PRODUCT;
        else if (sign < 0 && h->type == 1 && short_of(db, l.goods, l.sku, l.wh, l.base)) rc = E_INVENTORY_NOT_ENOUGH;
        else if (sign < 0 && h->type == 2 && mc_stock(db, l.goods, l.sku, l.wh) + 1e-9 < l.base && !negative_allowed(db)) rc = E_INVENTORY_NOT_ENOUGH;
        else {
            if (h->type == 0 || h->type == 2) c = l.count * l.real;          /* at the price paid */
            else c = l.base * mc_avg_cost(db, l.goods, l.sku);              /* at cost */
            *total += l.count * l.real;
            *cost += c;
            rc = put_line(db, h->id, &l, sign * l.base, sign * c, 0, h->date);
            if (!rc && h->type == 0 && !draft)
                rc = mc_exec(db, "UPDATE t_product SET lastPurchasePrice=? WHERE uuid=?", "ds", l.real / l.ratio, l.goods);
            if (!rc) mc_ss(env, t, "transactionUUID", l.uuid);
        }
        free(l.skus);
        (*env)->DeleteLocalRef(env, t);
    }
    return rc;
}

/* a fee on an expense account (the platform's commission, 佣金) is what the shop gives up: it lowers
   the bill whatever sign the caller gave it; other fees (box, delivery) keep their own sign */
static double fee_amount(sqlite3 *db, const char *acc, double a) {
    return mc_int(db, "SELECT COUNT(*) FROM t_account WHERE uuid=? AND accountType='expense'", "s", acc) ? -fabs(a) : a;
}

/* payments, fees and the unpaid rest of a bill, booked in the ledger */
static int pay_bill(JNIEnv *env, sqlite3 *db, struct head *h, double due, jobjectArray payments, jobjectArray fees) {
    int i, n, rc = 0, in = money_in(h->type);
    double paid = 0;
    n = fees ? (*env)->GetArrayLength(env, fees) : 0;
    for (i = 0; i < n && rc == 0; i++) {
        jobject f = (*env)->GetObjectArrayElement(env, fees, i);
        char *acc = mc_gs(env, f, "accountUUID"), *name = mc_gs(env, f, "accountName");
        double a = fee_amount(db, acc, mc_gd(env, f, "amount"));
        rc = mc_exec(db, "INSERT INTO t_pre_transaction(manifestId,accountUUID,amount,accountName) VALUES(?,?,?,?)", "ssds", h->id, acc, a, name);
        due += a;
        free(acc); free(name);
        (*env)->DeleteLocalRef(env, f);
    }
    n = payments ? (*env)->GetArrayLength(env, payments) : 0;
    for (i = 0; i < n && rc == 0; i++) {
        jobject p = (*env)->GetObjectArrayElement(env, payments, i);
        char *acc = mc_gs(env, p, "paymentUUID"), *code = mc_gs(env, p, "paymentCode"), *name = mc_gs(env, p, "paymentName");
        double a = mc_gd(env, p, "amount");
        /* a single payment without an amount pays the whole bill */
        if (n == 1 && a == 0) a = due;
        if (*acc) {
            rc = ledger(db, h->id, acc, in ? a : -a, h->party, h->date, NULL, code, name);
            paid += a;
        }
        free(acc); free(code); free(name);
        (*env)->DeleteLocalRef(env, p);
    }
    /* what is not paid is owed: a receivable on sales, a payable on purchases */
    if (rc == 0 && due - paid > 0.005 && (h->type == 0 || h->type == 1 || h->type == 2 || h->type == 3)) {
        int ar = h->type == 1 || h->type == 3;
        rc = ledger(db, h->id, mc_account_uuid(ar ? ACC_AR : ACC_AP), in ? due - paid : -(due - paid), h->party, h->date, NULL, "", "");
    }
    if (rc == 0) rc = mc_exec(db, "UPDATE t_manifest SET arapAmount=(SELECT COALESCE(SUM(ABS(amount)),0) FROM t_transaction"
                                  " WHERE manifestId=?1 AND accountUUID IN (?2,?3)) WHERE id=?1", "sss",
                              h->id, mc_account_uuid(ACC_AR), mc_account_uuid(ACC_AP));
    return rc;
}

static int insert_bill(JNIEnv *env, sqlite3 *db, jobject info, jobjectArray txns, double discount, double erase,
                       const char *party, jobjectArray payments, jobjectArray fees, int draft, int replace) {
    struct head h;
    double total, cost, due;
    int rc;
    read_head(env, db, info, &h, party);
    if (h.type < 0) return E_WRONG_MANIFEST_TYPE;
    if (replace || mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=? AND draft<>0", "s", h.id)) {
        /* a draft that becomes a bill, or a bill that is edited, is replaced */
        if (replace && locked_by_count(db, h.id)) return E_SKU_INVENTORY_LOCK;
        mc_exec(db, "DELETE FROM t_manifest_item WHERE manifestId=?", "s", h.id);
        mc_exec(db, "DELETE FROM t_transaction WHERE manifestId=?", "s", h.id);
        mc_exec(db, "DELETE FROM t_pre_transaction WHERE manifestId=?", "s", h.id);
        mc_exec(db, "DELETE FROM t_manifest WHERE id=?", "s", h.id);
    } else if (mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=?", "s", h.id)) return E_WRONG_MANIFEST_ID;
    rc = insert_head(env, db, info, &h, draft);
    if (!rc) rc = goods_lines(env, db, &h, txns, draft, &total, &cost);
    /* the bill's warehouse is the one its goods leave or enter */
    if (!rc) rc = mc_exec(db, "UPDATE t_manifest SET sourceWarehouseID=COALESCE((SELECT warehouseID FROM t_manifest_item"
                              " WHERE manifestId=?1 LIMIT 1),0) WHERE id=?1", "s", h.id);
    if (rc) return rc;
    if (discount <= 0) discount = 1;
    due = total * discount - erase;
    if (!rc) rc = mc_exec(db, "UPDATE t_manifest SET amount=?, discount=?, eraseAmount=?, grossCollection=?, grossPayment=? WHERE id=?",
                          "ddddds", due, discount, erase, discount, erase, h.id);
    if (!rc && !draft) rc = pay_bill(env, db, &h, due, payments, fees);
    if (!rc && draft) {
        int i, n = fees ? (*env)->GetArrayLength(env, fees) : 0;
        for (i = 0; i < n && rc == 0; i++) {
            jobject f = (*env)->GetObjectArrayElement(env, fees, i);
            char *acc = mc_gs(env, f, "accountUUID"), *name = mc_gs(env, f, "accountName");
            rc = mc_exec(db, "INSERT INTO t_pre_transaction(manifestId,accountUUID,amount,accountName) VALUES(?,?,?,?)", "ssds",
                         h.id, acc, fee_amount(db, acc, mc_gd(env, f, "amount")), name);
            free(acc); free(name);
            (*env)->DeleteLocalRef(env, f);
        }
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_insertManifest(JNIEnv *env, jobject thiz, jstring databasePath, jobject manifest, jobjectArray manifestTransactions, jdouble grossCollection, jdouble grossPayment, jstring payDate, jobjectArray payments, jobjectArray fees) {
    char *party = mc_str(env, payDate);
    int rc;
    DB_OR(E_BIZ);
    if (!manifest) { free(party); return E_NULL_PARAM; }
    mc_begin(db);
    rc = mc_end(db, insert_bill(env, db, manifest, manifestTransactions, grossCollection, grossPayment, party, payments, fees, 0, 0));
    free(party);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_updateManifest(JNIEnv *env, jobject thiz, jstring databasePath, jobject manifest, jobjectArray manifestTransactions, jdouble grossCollection, jdouble grossPayment, jstring payDate, jobjectArray payments, jobjectArray fees) {
    char *party = mc_str(env, payDate), *id;
    int rc;
    DB_OR(E_BIZ);
    if (!manifest) { free(party); return E_NULL_PARAM; }
    id = mc_gs(env, manifest, "id");
    mc_begin(db);
    rc = mc_end(db, insert_bill(env, db, manifest, manifestTransactions, grossCollection, grossPayment, party, payments, fees, 0,
                                mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=?", "s", id) > 0));
    free(party); free(id);
    return rc;
}

/* drafts: (info, lines, discount, erase, contact, "", request id, fees) as ManifestDraft passes them */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_preInsertOrUpdateManifest3(JNIEnv *env, jobject thiz, jstring databasePath, jobject manifest, jobjectArray transactions, jdouble grossCollection, jdouble grossPayment, jstring memo, jstring manifestID, jlong bookMemberId, jobjectArray fees) {
    char *party = mc_str(env, memo), *id;
    int rc;
    DB_OR(E_BIZ);
    if (!manifest) { free(party); return E_NULL_PARAM; }
    id = mc_gs(env, manifest, "id");
    mc_begin(db);
    if (*id && mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=? AND draft=0", "s", id)) rc = E_WRONG_MANIFEST_ID;
    else rc = insert_bill(env, db, manifest, transactions, grossCollection, grossPayment, party, NULL, fees, 1, 0);
    if (!rc) {
        char *nid = mc_gs(env, manifest, "id");
        char rs[32];
        snprintf(rs, sizeof rs, "%lld", (long long) bookMemberId);
        rc = mc_exec(db, "UPDATE t_manifest SET transactionString=? WHERE id=?", "ss", rs, nid);
        free(nid);
    }
    rc = mc_end(db, rc);
    free(party); free(id);
    return rc;
}

/* (lines, type, date, id, discount, remark, erase, contact, transactionString, request id) as ManifestDraft passes them */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_preInsertOrUpdateManifest(JNIEnv *env, jobject thiz, jstring databasePath, jobjectArray manifestTransactions, jint type, jlong warehouseId, jstring remark, jdouble grossCollection, jstring customerRemark, jdouble grossPayment, jstring manifestId, jstring transactionString, jlong bookMemberIdLong) {
    jobject info = mc_new(env, MODEL "ManifestInfo");
    char *id = mc_str(env, remark), *rm = mc_str(env, customerRemark), *party = mc_str(env, manifestId), *ts = mc_str(env, transactionString);
    int rc;
    DB_OR(E_BIZ);
    mc_ss(env, info, "id", id);
    mc_si(env, info, "type", type);
    mc_si(env, info, "dateInSecond", warehouseId);
    mc_ss(env, info, "manifestRemark", rm);
    mc_begin(db);
    rc = insert_bill(env, db, info, manifestTransactions, grossCollection, grossPayment, party, NULL, NULL, 1, 0);
    if (!rc) {
        char *nid = mc_gs(env, info, "id");
        rc = mc_exec(db, "UPDATE t_manifest SET transactionString=? WHERE id=?", "ss", ts, nid);
        free(nid);
    }
    rc = mc_end(db, rc);
    free(id); free(rm); free(party); free(ts);
    return rc;
}

/* (lines, type, date, id, discount, remark, erase, contact) as ManifestDraft passes them */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_savePayErrorManifest(JNIEnv *env, jobject thiz, jstring databasePath, jobjectArray manifestTransactions, jint type, jlong warehouseId, jstring memo, jdouble grossCollection, jstring wechatOrderNumber, jdouble grossPayment, jstring errorMessage) {
    jobject info = mc_new(env, MODEL "ManifestInfo");
    char *id = mc_str(env, memo), *rm = mc_str(env, wechatOrderNumber), *party = mc_str(env, errorMessage);
    int rc;
    DB_OR(E_BIZ);
    mc_ss(env, info, "id", id);
    mc_si(env, info, "type", type);
    mc_si(env, info, "dateInSecond", warehouseId);
    mc_ss(env, info, "manifestRemark", rm);
    mc_begin(db);
    rc = mc_end(db, insert_bill(env, db, info, manifestTransactions, grossCollection, grossPayment, party, NULL, NULL, 2, 0));
    free(id); free(rm); free(party);
    return rc;
}

/* ---------- reading bills ---------- */

#define LINE_COLS "SELECT mi.transactionUUID, mi.productUUID, mi.productUnitUUID, mi.productSKUUUID, mi.skuUUIDs, mi.warehouseID," \
    " mi.productCount, mi.productDiscount, mi.productPrice, mi.productRealPrice, mi.operatorID, mi.operateTimestamp, mi.transTime," \
    " mi.property, COALESCE(p.domain,'') AS productDomain, COALESCE(c.name,'') AS productCategory, COALESCE(p.name,'') AS productName," \
    " COALESCE(u.name,'') AS productUnit, COALESCE(p.imageName,'') AS productImageName, COALESCE(p.categoryUUID,'') AS productCategoryUUID," \
    " COALESCE(u.decimalDigits,0) AS unitDigits FROM t_manifest_item mi LEFT JOIN t_product p ON p.uuid=mi.productUUID" \
    " LEFT JOIN t_unit u ON u.uuid=mi.productUnitUUID LEFT JOIN t_category c ON c.uuid=p.categoryUUID"

/* m.amount is what a bill comes to (its goods at the bill's discount, less the rounding-off); a Manifest's
   amount is its goods before the discount, which Manifest.calculateFinalAmount discounts */
#define GOODS_TOTAL "(CASE WHEN m.discount>0 THEN ROUND((m.amount + m.eraseAmount) / m.discount, 6) ELSE m.amount END)"

#define HEAD_COLS "SELECT m.id, m.type, m.status, m.dateInSecond, m.manifestRemark, m.thirdPartOrderId, m.thirdPartType," \
    " m.expressCompany, m.expressNumber, m.consigneeName, m.consigneePhone, m.consigneeAddress, " GOODS_TOTAL " AS amount," \
    " m.amount AS finalAmount, m.discount, m.eraseAmount, m.operatorId, m.operateTime, m.buyerUUID, COALESCE(b.name,'') AS buyerName, m.sellerUUID," \
    " COALESCE(s.name,'') AS sellerName, m.arapAmount, m.sourceWarehouseID, m.targetWarehouseID," \
    " COALESCE(bm.nickname,'') AS operator," \
    " EXISTS(SELECT 1 FROM t_manifest r WHERE r.originId=m.id AND r.deleted=0) AS isReturned," \
    " (m.draft=0 AND m.arapAmount<0.005) AS hasManifestPayed," \
    " COALESCE((SELECT group_concat(COALESCE(NULLIF(t.paymentName,''),a.accountName),' ') FROM t_transaction t JOIN t_account a" \
    "  ON a.uuid=t.accountUUID WHERE t.manifestId=m.id),'') AS manifestPayMethod," \
    " COALESCE((SELECT a.accountCode FROM t_transaction t JOIN t_account a ON a.uuid=t.accountUUID WHERE t.manifestId=m.id" \
    "  ORDER BY t.id LIMIT 1),'') AS payAccountCode," \
    " CASE WHEN m.type IN (1,3) THEN (CASE m.type WHEN 1 THEN 1 ELSE -1 END)*(m.amount + COALESCE((SELECT SUM(costAmount) FROM" \
    "  t_manifest_item WHERE manifestId=m.id),0)) ELSE 0 END AS profitAmount," \
    " CASE WHEN m.type IN (1,3) AND m.amount>0 THEN (CASE m.type WHEN 1 THEN 1 ELSE -1 END)*(m.amount + COALESCE((SELECT" \
    "  SUM(costAmount) FROM t_manifest_item WHERE manifestId=m.id),0))/m.amount ELSE 0 END AS profitRatio" \
    " FROM t_manifest m LEFT JOIN t_contacts b ON b.uuid=m.buyerUUID LEFT JOIN t_contacts s ON s.uuid=m.sellerUUID" \
    " LEFT JOIN t_book_member bm ON bm.userId=CAST(m.operatorId AS TEXT)"

/* a count's lines, as its detail and the bill list read them */
static jobjectArray count_lines(JNIEnv *env, sqlite3 *db, const char *id) {
    return mc_arr(env, db, MODEL "CountingTransaction", "SELECT mi.productUUID, COALESCE(p.name,'') AS productName, mi.skuUUIDs AS"
                  " productSKUUUIDs, mi.productSKUUUID, mi.countBefore AS productCountBefore, mi.priceBefore AS averagePriceBefore,"
                  " mi.productCount AS productCountAfter, mi.productPrice AS averagePriceAfter, mi.costAmount AS totalAmount,"
                  " COALESCE(p.categoryUUID,'') AS productCategoryUUID, COALESCE(c.name,'') AS productCategory, mi.productUnitUUID AS unitUUID,"
                  " COALESCE(u.name,'') AS productUnit, COALESCE(p.imageName,'') AS productImageName, mi.warehouseID,"
                  " COALESCE(u.decimalDigits,0) AS unitDigits, (SELECT COALESCE(group_concat(v.skuValue,' '),'') FROM t_sku_value v WHERE"
                  " instr(','||mi.skuUUIDs||',', ','||v.skuValueUUID||',')>0) AS productSkuValue FROM t_manifest_item mi"
                  " LEFT JOIN t_product p ON p.uuid=mi.productUUID LEFT JOIN t_unit u ON u.uuid=mi.productUnitUUID"
                  " LEFT JOIN t_category c ON c.uuid=p.categoryUUID WHERE mi.manifestId=? ORDER BY mi.rowid", "s", id);
}

static void fill_manifest(JNIEnv *env, sqlite3 *db, jobject m, int returns) {
    char *id = mc_gs(env, m, "id");
    jobjectArray lines = mc_arr(env, db, MT, LINE_COLS " WHERE mi.manifestId=? AND mi.hidden=0 ORDER BY mi.rowid", "s", id);
    jobjectArray pays, fees;
    int i, n = lines ? (*env)->GetArrayLength(env, lines) : 0;
    for (i = 0; i < n; i++) {
        jobject t = (*env)->GetObjectArrayElement(env, lines, i);
        char *skus = mc_gs(env, t, "skuUUIDs");
        jobjectArray v = mc_sku_values(env, db, skus);
        mc_so(env, t, "skuValues", "[L" MODEL "SKUValue;", v);
        (*env)->DeleteLocalRef(env, v);
        (*env)->DeleteLocalRef(env, t);
        free(skus);
    }
    mc_so(env, m, "manifestTransactions", "[L" MT ";", lines);
    (*env)->DeleteLocalRef(env, lines);
    if (mc_gi(env, m, "type") == 8) {
        /* a count's lines are its counting lines (the bill list's rows and CountDetailActivity read them) */
        lines = count_lines(env, db, id);
        mc_so(env, m, "countingTransactions", "[L" MODEL "CountingTransaction;", lines);
        (*env)->DeleteLocalRef(env, lines);
    }
    pays = mc_arr(env, db, MODEL "Payment", "SELECT t.accountUUID AS paymentUUID, COALESCE(NULLIF(t.paymentCode,''),a.accountCode,'') AS paymentCode,"
                  " COALESCE(NULLIF(t.paymentName,''),a.accountName,'') AS paymentName, ABS(t.amount) AS amount FROM t_transaction t"
                  " LEFT JOIN t_account a ON a.uuid=t.accountUUID WHERE t.manifestId=? ORDER BY t.id", "s", id);
    mc_so(env, m, "payments", "[L" MODEL "Payment;", pays);
    (*env)->DeleteLocalRef(env, pays);
    fees = mc_arr(env, db, MODEL "Fee", "SELECT t.accountUUID, t.amount, COALESCE(NULLIF(t.accountName,''),a.accountName,'') AS accountName"
                  " FROM t_pre_transaction t LEFT JOIN t_account a ON a.uuid=t.accountUUID WHERE t.manifestId=? ORDER BY t.id", "s", id);
    mc_so(env, m, "fees", "[L" MODEL "Fee;", fees);
    (*env)->DeleteLocalRef(env, fees);
    if (returns) {
        jobjectArray r = mc_arr(env, db, MODEL "Manifest", HEAD_COLS " WHERE m.originId=? AND m.deleted=0 ORDER BY m.rowid", "s", id);
        int k, rn = r ? (*env)->GetArrayLength(env, r) : 0;
        for (k = 0; k < rn; k++) {
            jobject x = (*env)->GetObjectArrayElement(env, r, k);
            fill_manifest(env, db, x, 0);
            (*env)->DeleteLocalRef(env, x);
        }
        mc_so(env, m, "returnManifests", "[L" MODEL "Manifest;", r);
        (*env)->DeleteLocalRef(env, r);
    }
    {
        /* the customer's stored-value balance after the bill */
        char *buyer = mc_gs(env, m, "buyerUUID");
        if (*buyer) mc_sd(env, m, "storeCardBalance", -mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_transaction WHERE accountUUID=?"
                                                                     " AND counterPartyUUID=?", "ss", mc_account_uuid(ACC_STORED_CARD), buyer));
        free(buyer);
    }
    free(id);
}

static jobject get_manifest(JNIEnv *env, sqlite3 *db, const char *id, int draft) {
    jobject m = mc_one(env, db, MODEL "Manifest", HEAD_COLS " WHERE m.id=?1 AND m.deleted=0 AND (m.draft=?2 OR (?2=1 AND m.draft=2))",
                       "si", id, draft);
    if (m) fill_manifest(env, db, m, 1);
    return m;
}

/* a posted bill as the bill list gives it (the reports list bills too) */
jobject mc_manifest(JNIEnv *env, sqlite3 *db, const char *id) { return get_manifest(env, db, id, 0); }

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryManifest(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestID) {
    char *id = mc_str(env, manifestID);
    jobject m;
    DB_OR(NULL);
    m = get_manifest(env, db, id, 0);
    free(id);
    return m;
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryPreInsertManifest(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestNo) {
    char *id = mc_str(env, manifestNo);
    jobject m;
    DB_OR(NULL);
    m = get_manifest(env, db, id, 1);
    free(id);
    return m;
}

static char *int_list(JNIEnv *env, jobject cond, const char *name) {
    jintArray a = cond ? mc_go(env, cond, name, "[I") : NULL;
    int i, n = a ? (*env)->GetArrayLength(env, a) : 0;
    char *s = calloc(1, n * 12 + 2);
    for (i = 0; i < n; i++) {
        jint v;
        (*env)->GetIntArrayRegion(env, a, i, 1, &v);
        sprintf(s + strlen(s), "%s%d", i ? "," : "", v);
    }
    return s;
}

/* bills matching a ManifestCondition; offset/limit -1 = all */
static jobjectArray list_manifests(JNIEnv *env, sqlite3 *db, int offset, int limit, jobject cond, const char *extra) {
    char *text = mc_gs(env, cond, "searchText"), *types = int_list(env, cond, "manifestTypes"),
         *accs = int_list(env, cond, "paymentAccounts"), *third = int_list(env, cond, "thirdPartTypes"),
         *status = int_list(env, cond, "orderStatus"), *settle = int_list(env, cond, "settleStatuses"), sql[8192];
    long long b = mc_gi(env, cond, "beginDateTime"), e = mc_gi(env, cond, "endDateTime"), op = mc_gi(env, cond, "operatorId");
    long long tb = mc_gi(env, cond, "beginTimeOfDay"), te = mc_gi(env, cond, "endTimeOfDay");
    double mn = mc_gd(env, cond, "minAmount"), mx = mc_gd(env, cond, "maxAmount");
    jobjectArray arr;
    int i, n;
    /* payment filters: 0 cash, 1 credit buying, 2 credit sale, 3 WeChat, 4 Alipay, 5 stored card;
       settle statuses (as ManifestPresenter maps the filter): 0 purchase unpaid, 1 paid, 2 sale unreceived, 3 received */
    snprintf(sql, sizeof sql, HEAD_COLS " WHERE m.deleted=0 AND m.type<>100 AND %s"
             " AND (?1='' OR m.id LIKE '%%'||?1||'%%' OR m.manifestRemark LIKE '%%'||?1||'%%' OR b.name LIKE '%%'||?1||'%%'"
             "  OR s.name LIKE '%%'||?1||'%%' OR EXISTS(SELECT 1 FROM t_manifest_item mi JOIN t_product p ON p.uuid=mi.productUUID"
             "  WHERE mi.manifestId=m.id AND p.name LIKE '%%'||?1||'%%'))"
             " AND (?2='' OR instr(','||?2||',', ','||m.type||',')>0)"
             " AND (?3<=0 OR m.dateInSecond>=?3) AND (?4<=0 OR m.dateInSecond<=?4) AND (?5<=0 OR m.operatorId=?5)"
             " AND (?6<=0 OR m.amount>=?6) AND (?7<=0 OR m.amount<=?7)"
             " AND (?8='' OR instr(','||?8||',', ','||m.thirdPartType||',')>0) AND (?9='' OR instr(','||?9||',', ','||m.status||',')>0)"
             " AND (?10='' OR EXISTS(SELECT 1 FROM t_transaction t JOIN t_account a ON a.uuid=t.accountUUID WHERE t.manifestId=m.id AND"
             "  ((instr(','||?10||',', ',0,')>0 AND a.accountCode LIKE '1001%%') OR (instr(','||?10||',', ',1,')>0 AND a.uuid=?11)"
             "  OR (instr(','||?10||',', ',2,')>0 AND a.uuid=?12) OR (instr(','||?10||',', ',3,')>0 AND a.accountType LIKE 'weixin%%')"
             "  OR (instr(','||?10||',', ',4,')>0 AND a.accountType LIKE 'alipay%%') OR (instr(','||?10||',', ',5,')>0 AND a.uuid=?13))))"
             " AND (?14='' OR (instr(','||?14||',', ','||(CASE WHEN m.type=1 THEN 2 ELSE 0 END + (m.arapAmount<0.005))||',')>0 AND m.type IN (0,1)))"
             " AND ((?15<=0 AND ?16<=0) OR ((m.dateInSecond - 1451577600) %% 86400 BETWEEN ?15 %% 86400 AND CASE WHEN ?16>0 THEN ?16 %% 86400 ELSE 86400 END))"
             " ORDER BY m.dateInSecond DESC, m.rowid DESC LIMIT ?17 OFFSET ?18", extra);
    arr = mc_arr(env, db, MODEL "Manifest", sql, "sslllddsssssssllii", text, types, b, e, op, mn, mx, third, status, accs,
                 mc_account_uuid(ACC_AP), mc_account_uuid(ACC_AR), mc_account_uuid(ACC_STORED_CARD), settle, tb, te,
                 limit > 0 ? limit : -1, offset > 0 ? offset : 0);
    n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    for (i = 0; i < n; i++) {
        jobject m = (*env)->GetObjectArrayElement(env, arr, i);
        fill_manifest(env, db, m, 1);
        (*env)->DeleteLocalRef(env, m);
    }
    free(text); free(types); free(accs); free(third); free(status); free(settle);
    return arr;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryAllManifestList(JNIEnv *env, jobject thiz, jstring databasePath, jint page, jint limit, jobject condition) {
    DB_OR(NULL);
    return list_manifests(env, db, page, limit, condition, "m.draft=0");
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryStashManifestList(JNIEnv *env, jobject thiz, jstring databasePath, jint page, jint limit, jobject condition) {
    DB_OR(NULL);
    return list_manifests(env, db, page, limit, condition, "m.draft<>0");
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryPreInsertManifestList(JNIEnv *env, jobject thiz, jstring databasePath, jint page, jint limit, jobject condition) {
    DB_OR(NULL);
    return list_manifests(env, db, page, limit, condition, "m.draft=1");
}

/* external (third-party) drafts are left out when asked */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_calculateStashManifestCount(JNIEnv *env, jobject thiz, jstring databasePath, jboolean filterExternal) {
    DB_OR(0);
    return (jint) mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE deleted=0 AND draft<>0 AND (?=0 OR thirdPartType<=1)", "i", filterExternal ? 1 : 0);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_deletePreInsertManifest(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestNo) {
    char *id = mc_str(env, manifestNo);
    int rc;
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=? AND draft<>0", "s", id)) rc = E_WRONG_MANIFEST_ID;
    else {
        mc_begin(db);
        rc = mc_exec(db, "DELETE FROM t_manifest_item WHERE manifestId=?", "s", id);
        if (!rc) rc = mc_exec(db, "DELETE FROM t_pre_transaction WHERE manifestId=?", "s", id);
        if (!rc) rc = mc_exec(db, "DELETE FROM t_manifest WHERE id=?", "s", id);
        rc = mc_end(db, rc);
    }
    free(id);
    return rc;
}

/* ---------- deleting and returning ---------- */

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_deleteManifest(JNIEnv *env, jobject thiz, jstring databasePath, jint type, jstring manifestID) {
    char *id = mc_str(env, manifestID);
    int rc = 0;
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=? AND deleted=0 AND draft=0", "s", id)) rc = E_WRONG_MANIFEST_ID;
    else if (locked_by_count(db, id)) rc = E_SKU_INVENTORY_LOCK;
    else if (mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE originId=? AND deleted=0", "s", id)) rc = E_CANT_DELETE;
    else {
        /* deleting a purchase may not leave the stock below zero */
        if (!negative_allowed(db)
            && mc_int(db, "SELECT COUNT(*) FROM t_manifest_item mi WHERE mi.manifestId=?1 AND mi.baseCount>0 AND (SELECT"
                          " COALESCE(SUM(baseCount),0) FROM v_stock s WHERE s.productUUID=mi.productUUID AND"
                          " s.productSKUUUID=mi.productSKUUUID AND s.warehouseID=mi.warehouseID) < mi.baseCount - 1e-9", "s", id))
            rc = E_INVENTORY_NOT_ENOUGH;
        else {
            mc_begin(db);
            rc = mc_exec(db, "UPDATE t_manifest SET deleted=1 WHERE id=?", "s", id);
            if (!rc) rc = mc_exec(db, "DELETE FROM t_transaction WHERE manifestId=?", "s", id);
            if (!rc) mc_log(db, id);
            rc = mc_end(db, rc);
        }
    }
    free(id);
    return rc;
}

/* a return of part (or all) of a purchase or sale: goods back, money back through the bill's own
 * first account; counts can't pass what is left to return */
static int do_return(JNIEnv *env, sqlite3 *db, const char *orig, const char *newId, long long wh, double refund, int whole,
                     jobjectArray products, const char *memo, const char *refundAccount) {
    int otype = (int) mc_int(db, "SELECT type FROM t_manifest WHERE id=? AND deleted=0 AND draft=0", "s", orig);
    char rid[64], *party, *acc;
    int rtype, rc, n;
    double left, total = 0;
    long long now = mc_now();
    sqlite3_stmt *st;
    /* ReturnService passes the return time where a warehouse id could stand */
    if (wh > 1000000) { now = wh; wh = 0; }
    if (!mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=? AND deleted=0 AND draft=0", "s", orig)) return E_WRONG_MANIFEST_ID;
    if (otype != 0 && otype != 1) return E_WRONG_MANIFEST_TYPE;
    if (locked_by_count(db, orig)) return E_SKU_INVENTORY_LOCK;
    if (whole && mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE originId=? AND deleted=0", "s", orig)) return E_ALREADY_EXIST;
    rtype = otype == 0 ? 2 : 3;
    if (newId && *newId) snprintf(rid, sizeof rid, "%s", newId);
    else new_id(db, rtype, rid, sizeof rid);
    if (mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=?", "s", rid)) return E_WRONG_MANIFEST_ID;
    party = mc_text(db, "SELECT CASE WHEN type=0 THEN sellerUUID ELSE buyerUUID END FROM t_manifest WHERE id=?", "s", orig);
    rc = mc_exec(db, "INSERT INTO t_manifest(id,type,dateInSecond,manifestRemark,buyerUUID,sellerUUID,operatorId,operateTime,originId,"
                     "sourceWarehouseID) SELECT ?,?,?,?,buyerUUID,sellerUUID,?,?,id,? FROM t_manifest WHERE id=?", "silsslls",
                 rid, rtype, now, memo ? memo : "", mc_user(), now, wh, orig);
    /* goods: the lines given, or every line not returned yet */
    n = products ? (*env)->GetArrayLength(env, products) : 0;
    st = mc_prep(db, "SELECT productUUID, productUnitUUID, productSKUUUID, warehouseID, productCount, productRealPrice, baseCount,"
                     " costAmount, transactionUUID FROM t_manifest_item WHERE manifestId=? AND hidden=0 ORDER BY rowid", "s", orig);
    while (rc == 0 && st && sqlite3_step(st) == SQLITE_ROW) {
        line_t l;
        double want, done;
        int k;
        memset(&l, 0, sizeof l);
        snprintf(l.goods, sizeof l.goods, "%s", sqlite3_column_text(st, 0));
        snprintf(l.unit, sizeof l.unit, "%s", sqlite3_column_text(st, 1));
        snprintf(l.sku, sizeof l.sku, "%s", sqlite3_column_text(st, 2));
        l.wh = wh > 0 ? wh : sqlite3_column_int64(st, 3);
        l.count = sqlite3_column_double(st, 4);
        l.real = l.price = sqlite3_column_double(st, 5);
        l.disc = 1;
        l.ratio = l.count != 0 ? sqlite3_column_double(st, 6) / l.count : 1;
        if (l.ratio < 0) l.ratio = -l.ratio;
        l.skus = mc_text(db, "SELECT skuUUIDs FROM t_manifest_item WHERE transactionUUID=?", "s", sqlite3_column_text(st, 8));
        if (!l.skus) l.skus = strdup("");
        done = -mc_dbl(db, "SELECT COALESCE(SUM(mi.productCount),0)*-1 FROM t_manifest_item mi JOIN t_manifest m ON m.id=mi.manifestId"
                           " WHERE m.originId=? AND m.deleted=0 AND mi.productUUID=? AND mi.productUnitUUID=? AND mi.productSKUUUID=?",
                       "ssss", orig, l.goods, l.unit, l.sku);
        left = l.count - done;
        want = left;
        if (!whole) {
            want = 0;
            for (k = 0; k < n; k++) {
                jobject p = (*env)->GetObjectArrayElement(env, products, k);
                char *g = mc_gs(env, p, "productUUID"), *u = mc_gs(env, p, "productUnitUUID"), *s = mc_gs(env, p, "productSKUUUID");
                if (!strcmp(g, l.goods) && (!*u || !strcmp(u, l.unit)) && !strcmp(s, l.sku)) want += mc_gd(env, p, "productCount");
                free(g); free(u); free(s);
                (*env)->DeleteLocalRef(env, p);
            }
        }
        if (want > left + 1e-9) rc = E_WRONG_PARAM;
        else if (want > 1e-9) {
            double base = want * l.ratio, cost;
            if (otype == 0) {
                if (short_of(db, l.goods, l.sku, l.wh, base)) rc = E_INVENTORY_NOT_ENOUGH;
                cost = -want * l.real;
                if (!rc) rc = put_line(db, rid, &l, -base, cost, 0, now);
            } else {
                /* goods come back at the cost they left with */
                double c = sqlite3_column_double(st, 7), b = sqlite3_column_double(st, 6);
                cost = b != 0 ? c / b * -base * -1 : base * mc_avg_cost(db, l.goods, l.sku);
                if (cost < 0) cost = -cost;
                rc = put_line(db, rid, &l, base, cost, 0, now);
            }
            /* put_line keeps the count given: the returned count */
            if (!rc) rc = mc_exec(db, "UPDATE t_manifest_item SET productCount=? WHERE manifestId=? AND rowid=(SELECT MAX(rowid) FROM"
                                      " t_manifest_item WHERE manifestId=?)", "dss", want, rid, rid);
            total += want * l.real;
        }
        free(l.skus);
    }
    sqlite3_finalize(st);
    if (rc == 0 && total <= 1e-9 && !whole) rc = E_WRONG_PARAM;
    if (rc == 0) {
        double paidBack = whole ? mc_dbl(db, "SELECT amount FROM t_manifest WHERE id=?", "s", orig) : refund;
        double billLeft = mc_dbl(db, "SELECT amount FROM t_manifest WHERE id=?", "s", orig)
                        - mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_manifest WHERE originId=? AND deleted=0 AND id<>?", "ss", orig, rid);
        if (paidBack > billLeft + 0.005) rc = E_WRONG_PARAM;
        else {
            /* first the debt still open on the bill, then its first account */
            double open = mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_transaction WHERE manifestId IN (SELECT ?1 UNION SELECT id FROM"
                                     " t_manifest WHERE originId=?1 AND deleted=0) AND accountUUID IN (?2,?3)", "sss", orig,
                                 mc_account_uuid(ACC_AR), mc_account_uuid(ACC_AP));
            double fromDebt = fmin(fabs(open), paidBack);
            rc = mc_exec(db, "UPDATE t_manifest SET amount=? WHERE id=?", "ds", paidBack, rid);
            if (!rc && fromDebt > 0.005)
                rc = ledger(db, rid, mc_account_uuid(otype == 1 ? ACC_AR : ACC_AP), otype == 1 ? -fromDebt : fromDebt, party, now, memo, "", "");
            if (!rc && paidBack - fromDebt > 0.005) {
                acc = refundAccount && *refundAccount && mc_int(db, "SELECT COUNT(*) FROM t_account WHERE uuid=?", "s", refundAccount)
                      ? strdup(refundAccount)
                      : mc_text(db, "SELECT accountUUID FROM t_transaction WHERE manifestId=? AND accountUUID NOT IN (?,?) ORDER BY id LIMIT 1",
                                "sss", orig, mc_account_uuid(ACC_AR), mc_account_uuid(ACC_AP));
                rc = ledger(db, rid, acc ? acc : mc_account_uuid(ACC_CASH), otype == 1 ? -(paidBack - fromDebt) : paidBack - fromDebt,
                            party, now, memo, "", "");
                free(acc);
            }
        }
    }
    free(party);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_returnManifest(JNIEnv *env, jobject thiz, jstring databasePath, jint type, jstring manifestId, jstring newManifestId) {
    char *id = mc_str(env, manifestId), *nid = mc_str(env, newManifestId);
    int rc;
    DB_OR(E_BIZ);
    mc_begin(db);
    rc = mc_end(db, do_return(env, db, id, nid, 0, 0, 1, NULL, "", NULL));
    free(id); free(nid);
    return rc;
}

/* ReturnService passes (type, bill, return id, return time, refund, goods, operator, remark, paying
 * account); a bill paid online can only be returned whole */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_partReturnManifest(JNIEnv *env, jobject thiz, jstring databasePath, jint type, jstring originManifestNo, jstring returnManifestNo, jlong returnWarehouseID, jdouble refundAmount, jobjectArray products, jint status, jstring memo, jstring wechatOrderNumber) {
    char *o = mc_str(env, originManifestNo), *r = mc_str(env, returnManifestNo), *m = mc_str(env, memo), *acc = mc_str(env, wechatOrderNumber);
    int rc;
    DB_OR(E_BIZ);
    if (mc_int(db, "SELECT COUNT(*) FROM t_transaction t JOIN t_account a ON a.uuid=t.accountUUID WHERE t.manifestId=? AND"
                   " (a.accountType LIKE 'weixin%' OR a.accountType LIKE 'alipay%')", "s", o)) rc = E_UNSUPPORT;
    else {
        mc_begin(db);
        rc = mc_end(db, do_return(env, db, o, r, returnWarehouseID, refundAmount, 0, products, m, acc));
    }
    free(o); free(r); free(m); free(acc);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_returnThirdPartManifest(JNIEnv *env, jobject thiz, jstring databasePath, jint type, jstring manifestId) {
    char *id = mc_str(env, manifestId), *nid;
    int rc;
    DB_OR(E_BIZ);
    nid = mc_text(db, "SELECT id FROM t_manifest WHERE (id=?1 OR thirdPartOrderId=?1) AND deleted=0 AND draft=0 ORDER BY rowid LIMIT 1", "s", id);
    mc_begin(db);
    rc = mc_end(db, nid ? do_return(env, db, nid, "", 0, 0, 1, NULL, "", NULL) : E_WRONG_MANIFEST_ID);
    free(id); free(nid);
    return rc;
}

/* ---------- warehouse bills ---------- */

static int wh_head(sqlite3 *db, const char *id, int type, long long date, long long from, long long to, const char *memo) {
    if (!*id) return E_WRONG_MANIFEST_ID;
    if (mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=?", "s", id)) return E_WRONG_MANIFEST_ID;
    return mc_exec(db, "INSERT INTO t_manifest(id,type,dateInSecond,manifestRemark,operatorId,operateTime,sourceWarehouseID,targetWarehouseID)"
                       " VALUES(?,?,?,?,?,?,?,?)", "silsslll", id, type, date > 0 ? date : mc_now(), memo ? memo : "", mc_user(), mc_now(), from, to);
}

/* ManifestDraft passes a warehouse bill's date where a warehouse or member id stands: a value
 * too large for an id is the date, and the warehouse is the next id */
static void date_and_wh(long long a, long long b, long long *date, long long *wh) {
    if (a > 1000000) { *date = a; *wh = b; }
    else { *date = mc_now(); *wh = a; }
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_transferManifest(JNIEnv *env, jobject thiz, jstring databasePath, jlong fromId, jstring manifestId, jlong toId, jlong bookMemberIdLong, jobjectArray transactions, jstring remark) {
    char *id = mc_str(env, manifestId), *memo = mc_str(env, remark), nid[64];
    long long date = mc_now();
    int i, n, rc;
    DB_OR(E_BIZ);
    /* ManifestDraft passes (date, id, from, to, lines, remark) */
    if (fromId > 1000000) { date = fromId; fromId = toId; toId = bookMemberIdLong; }
    if (fromId <= 0) fromId = 1;
    if (fromId == toId) { free(id); free(memo); return E_WRONG_PARAM; }
    snprintf(nid, sizeof nid, "%s", id);
    if (!*nid) new_id(db, 6, nid, sizeof nid);
    mc_begin(db);
    rc = wh_head(db, nid, 6, date, fromId, toId, memo);
    n = transactions ? (*env)->GetArrayLength(env, transactions) : 0;
    for (i = 0; i < n && rc == 0; i++) {
        jobject t = (*env)->GetObjectArrayElement(env, transactions, i);
        line_t l;
        double c;
        read_line(env, db, t, &l);
        l.wh = fromId;
        if (short_of(db, l.goods, l.sku, fromId, l.base)) rc = E_INVENTORY_NOT_ENOUGH;
        else {
            c = l.base * mc_avg_cost(db, l.goods, l.sku);
            rc = put_line(db, nid, &l, -l.base, -c, 0, mc_now());
            l.wh = toId;
            if (!rc) rc = put_line(db, nid, &l, l.base, c, 1, mc_now());
        }
        free(l.skus);
        (*env)->DeleteLocalRef(env, t);
    }
    rc = mc_end(db, rc);
    free(id); free(memo);
    return rc;
}

/* the parts of a product item's BOM, for count items of it; -14 without a BOM */
static int bom_parts(JNIEnv *env, sqlite3 *db, const char *nid, line_t *l, double count, int sign, long long wh, double *partsCost) {
    long long item = mc_int(db, "SELECT b.goodsItemID FROM t_bom b JOIN t_product_item i ON i.itemId=b.goodsItemID WHERE i.goodsUUID=?"
                                " AND i.goodsSkuUUID=? AND i.deleted=0 ORDER BY i.unitUUID=? DESC, i.itemId LIMIT 1", "sss",
                            l->goods, l->sku, l->unit);
    sqlite3_stmt *st;
    int rc = 0, any = 0;
    *partsCost = 0;
    if (!item) return E_NO_BOM;
    st = mc_prep(db, "SELECT i.goodsUUID, i.unitUUID, i.goodsSkuUUID, i.skuUUIDs, b.materialCount FROM t_bom_item b JOIN t_product_item i"
                     " ON i.itemId=b.materialID WHERE b.goodsItemID=? ORDER BY b.rowid", "l", item);
    while (rc == 0 && st && sqlite3_step(st) == SQLITE_ROW) {
        line_t p;
        double c;
        memset(&p, 0, sizeof p);
        any = 1;
        snprintf(p.goods, sizeof p.goods, "%s", sqlite3_column_text(st, 0));
        snprintf(p.unit, sizeof p.unit, "%s", sqlite3_column_text(st, 1));
        snprintf(p.sku, sizeof p.sku, "%s", sqlite3_column_text(st, 2));
        p.skus = strdup((const char *) sqlite3_column_text(st, 3));
        p.ratio = mc_dbl(db, "SELECT COALESCE((SELECT ratio FROM t_product_unit WHERE goodsUUID=? AND unitUUID=?),1)", "ss", p.goods, p.unit);
        p.count = sqlite3_column_double(st, 4) * count;
        p.base = p.count * p.ratio;
        p.disc = 1;
        p.wh = wh;
        mc_uuid(p.uuid);
        if (sign < 0 && short_of(db, p.goods, p.sku, wh, p.base)) rc = E_INVENTORY_NOT_ENOUGH;
        else {
            c = p.base * mc_avg_cost(db, p.goods, p.sku);
            *partsCost += c;
            rc = put_line(db, nid, &p, sign * p.base, sign * c, 1, mc_now());
        }
        free(p.skus);
    }
    sqlite3_finalize(st);
    return rc ? rc : any ? 0 : E_NO_BOM;
}

/* manufacturing (23) turns parts into products */
static int build_bill(JNIEnv *env, sqlite3 *db, const char *id, int type, long long date, long long wh, jobjectArray txns, const char *memo) {
    char nid[64];
    int i, n, rc;
    if (wh <= 0) wh = 1;
    snprintf(nid, sizeof nid, "%s", id);
    if (!*nid) new_id(db, type, nid, sizeof nid);
    rc = wh_head(db, nid, type, date, wh, wh, memo);
    n = txns ? (*env)->GetArrayLength(env, txns) : 0;
    for (i = 0; i < n && rc == 0; i++) {
        jobject t = (*env)->GetObjectArrayElement(env, txns, i);
        line_t l;
        double parts;
        read_line(env, db, t, &l);
        l.wh = wh;
        rc = bom_parts(env, db, nid, &l, l.count, -1, wh, &parts);
        if (!rc) rc = put_line(db, nid, &l, l.base, parts, 0, mc_now());
        free(l.skus);
        (*env)->DeleteLocalRef(env, t);
    }
    return rc;
}

/* stock (in base units) held in one unit of a product: its lines in that unit; for the product's main
 * unit, its lines in no other unit of the product */
static double unit_stock(sqlite3 *db, const line_t *l, const char *unit) {
    return mc_dbl(db, "SELECT COALESCE(SUM(s.baseCount),0) FROM v_stock s JOIN t_product p ON p.uuid=s.productUUID WHERE s.productUUID=?1"
                      " AND s.productSKUUUID=?2 AND s.warehouseID=?4 AND (s.productUnitUUID=?3 OR (?3=p.unitUUID AND s.productUnitUUID NOT IN"
                      " (SELECT unitUUID FROM t_product_unit WHERE goodsUUID=p.uuid AND unitUUID<>p.unitUUID)))", "sssl", l->goods, l->sku, unit, l->wh);
}

/* dismount (7) opens each line's count of a product's assist unit into its main unit (1箱 = 24瓶 gives 24瓶),
 * assembly (9) packs main units into the assist unit: the stock moves between the two units in one warehouse */
static int unit_bill(JNIEnv *env, sqlite3 *db, const char *id, int type, long long date, long long wh, jobjectArray txns, const char *memo) {
    char nid[64];
    int i, n, rc, sign = type == 7 ? -1 : 1;
    if (wh <= 0) wh = 1;
    snprintf(nid, sizeof nid, "%s", id);
    if (!*nid) new_id(db, type, nid, sizeof nid);
    rc = wh_head(db, nid, type, date, wh, wh, memo);
    n = txns ? (*env)->GetArrayLength(env, txns) : 0;
    for (i = 0; i < n && rc == 0; i++) {
        jobject t = (*env)->GetObjectArrayElement(env, txns, i);
        line_t l, m;
        char *main_unit;
        double c;
        read_line(env, db, t, &l);
        l.wh = wh;
        m = l;
        main_unit = mc_text(db, "SELECT unitUUID FROM t_product WHERE uuid=?", "s", l.goods);
        snprintf(m.unit, sizeof m.unit, "%s", main_unit ? main_unit : "");
        m.count = l.base;
        m.ratio = 1;
        if (!negative_allowed(db) && unit_stock(db, &l, sign < 0 ? l.unit : m.unit) + 1e-9 < l.base) rc = E_INVENTORY_NOT_ENOUGH;
        else {
            c = l.base * mc_avg_cost(db, l.goods, l.sku);
            rc = put_line(db, nid, &l, sign * l.base, sign * c, 0, mc_now());
            if (!rc) rc = put_line(db, nid, &m, -sign * l.base, -sign * c, 1, mc_now());
        }
        free(main_unit);
        free(l.skus);
        (*env)->DeleteLocalRef(env, t);
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_assemblingManifest(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestId, jlong bookMemberIdL, jobjectArray manifestTransactions, jlong warehouseId, jstring remark) {
    char *id = mc_str(env, manifestId), *m = mc_str(env, remark);
    int rc;
    DB_OR(E_BIZ);
    mc_begin(db);
    rc = mc_end(db, unit_bill(env, db, id, 9, mc_now(), warehouseId, manifestTransactions, m));
    free(id); free(m);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_dismountingManifest(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestID, jlong warehouseId, jobjectArray parsingDetail, jlong memberID, jstring memo) {
    char *id = mc_str(env, manifestID), *m = mc_str(env, memo);
    int rc;
    DB_OR(E_BIZ);
    mc_begin(db);
    rc = mc_end(db, unit_bill(env, db, id, 7, mc_now(), warehouseId, parsingDetail, m));
    free(id); free(m);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_insertManufacturingManifest(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestId, jlong warehouseId, jint type, jobjectArray transactions, jstring memo, jdouble creTime, jstring memberId) {
    char *id = mc_str(env, manifestId), *m = mc_str(env, memo);
    long long date = mc_now(), wh = warehouseId;
    int rc;
    DB_OR(E_BIZ);
    /* ManifestOperateService passes (id, date, operator, lines, remark, 0, ""): the lines name the warehouse */
    if (warehouseId > 1000000) {
        jobject first = transactions && (*env)->GetArrayLength(env, transactions) > 0 ? (*env)->GetObjectArrayElement(env, transactions, 0) : NULL;
        date = warehouseId;
        wh = first ? mc_gi(env, first, "warehouseID") : 1;
    }
    mc_begin(db);
    rc = mc_end(db, build_bill(env, db, id, 23, date, wh, transactions, m));
    free(id); free(m);
    return rc;
}

/* a stock count sets each counted item to its counted quantity; waste takes the count away */
static int count_bill(JNIEnv *env, sqlite3 *db, const char *id, long long date, long long wh, jobjectArray txns, const char *memo, int waste) {
    char nid[64];
    int i, n, rc;
    if (wh <= 0) wh = 1;
    snprintf(nid, sizeof nid, "%s", id);
    if (!*nid) new_id(db, 8, nid, sizeof nid);
    rc = wh_head(db, nid, 8, date, wh, wh, memo);
    if (!rc && waste) rc = mc_exec(db, "UPDATE t_manifest SET status=? WHERE id=?", "is", waste, nid);
    n = txns ? (*env)->GetArrayLength(env, txns) : 0;
    for (i = 0; i < n && rc == 0; i++) {
        jobject t = (*env)->GetObjectArrayElement(env, txns, i);
        line_t l;
        char *s;
        double before, after, avg, delta;
        memset(&l, 0, sizeof l);
        s = mc_gs(env, t, "productUUID"); snprintf(l.goods, sizeof l.goods, "%s", s); free(s);
        s = mc_gs(env, t, "unitUUID"); snprintf(l.unit, sizeof l.unit, "%s", s); free(s);
        s = mc_gs(env, t, "productSKUUUID"); snprintf(l.sku, sizeof l.sku, "%s", s); free(s);
        l.skus = mc_gs(env, t, "productSKUUUIDs");
        if (!l.sku[0] && *l.skus) mc_sku_combo(db, l.goods, l.skus, l.sku);
        if (!l.unit[0]) { s = mc_text(db, "SELECT unitUUID FROM t_product WHERE uuid=?", "s", l.goods); snprintf(l.unit, sizeof l.unit, "%s", s ? s : ""); free(s); }
        l.ratio = mc_dbl(db, "SELECT COALESCE((SELECT ratio FROM t_product_unit WHERE goodsUUID=? AND unitUUID=?),1)", "ss", l.goods, l.unit);
        l.wh = mc_gi(env, t, "warehouseID") > 0 ? mc_gi(env, t, "warehouseID") : wh;
        l.disc = 1;
        mc_uuid(l.uuid);
        before = mc_stock(db, l.goods, l.sku, l.wh);
        avg = mc_gd(env, t, "averagePriceAfter");
        if (avg <= 0) avg = mc_avg_cost(db, l.goods, l.sku) * l.ratio;
        after = mc_gd(env, t, "productCountAfter") * l.ratio;
        delta = waste ? -after : after - before;
        if (waste && short_of(db, l.goods, l.sku, l.wh, after)) rc = E_INVENTORY_NOT_ENOUGH;
        else {
            l.count = waste ? after / l.ratio : mc_gd(env, t, "productCountAfter");
            l.price = l.real = avg;
            rc = put_line(db, nid, &l, delta, delta / l.ratio * avg, 0, mc_now());
            if (!rc) rc = mc_exec(db, "UPDATE t_manifest_item SET countBefore=?, priceBefore=? WHERE manifestId=? AND productUUID=?"
                                      " AND productSKUUUID=? AND warehouseID=?", "ddsssl", before / l.ratio,
                                  mc_avg_cost(db, l.goods, l.sku) * l.ratio, nid, l.goods, l.sku, l.wh);
        }
        free(l.skus);
        (*env)->DeleteLocalRef(env, t);
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_countingManifest(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestId, jlong warehouseId, jlong bookMemberIdL, jobjectArray countingTransactions, jstring remark, jint status) {
    char *id = mc_str(env, manifestId), *m = mc_str(env, remark);
    long long date, wh;
    int rc;
    DB_OR(E_BIZ);
    date_and_wh(warehouseId, bookMemberIdL, &date, &wh);
    mc_begin(db);
    rc = mc_end(db, count_bill(env, db, id, date, wh, countingTransactions, m, 0));
    free(id); free(m);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_countingProductWaste(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestID, jlong warehouseID, jlong memberID, jobjectArray productTransaction, jstring memo, jint type) {
    char *id = mc_str(env, manifestID), *m = mc_str(env, memo);
    long long date, wh;
    int rc;
    DB_OR(E_BIZ);
    date_and_wh(warehouseID, memberID, &date, &wh);
    mc_begin(db);
    rc = mc_end(db, count_bill(env, db, id, date, wh, productTransaction, m, 1));
    free(id); free(m);
    return rc;
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryCountManifest(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestId) {
    char *id = mc_str(env, manifestId);
    jobject cm;
    jobjectArray lines;
    DB_OR(NULL);
    cm = mc_one(env, db, MODEL "CountManifest", "SELECT m.id AS manifestID, m.operatorId AS operatorID, COALESCE(bm.nickname,'') AS operator,"
                " m.sourceWarehouseID AS warehouseID, COALESCE(w.warehouseName,'') AS warehouseName, m.dateInSecond AS manifestTimestamp,"
                " m.manifestRemark, (SELECT COUNT(*) FROM t_manifest_item WHERE manifestId=m.id) AS countingProduct,"
                " (SELECT COALESCE(SUM(costAmount),0) FROM t_manifest_item WHERE manifestId=m.id) AS countingPrice FROM t_manifest m"
                " LEFT JOIN t_warehouse w ON w.warehouseID=m.sourceWarehouseID LEFT JOIN t_book_member bm ON bm.userId=CAST(m.operatorId AS TEXT)"
                " WHERE m.id=? AND m.type=8 AND m.deleted=0", "s", id);
    if (cm) {
        lines = count_lines(env, db, id);
        mc_so(env, cm, "countingTransactions", "[L" MODEL "CountingTransaction;", lines);
    }
    free(id);
    return cm;
}

/* ---------- receivables and payables ---------- */

JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_ManifestService_isManifestAlreadyARAP(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestId, jint type) {
    char *id = mc_str(env, manifestId);
    int r;
    DB_OR(JNI_FALSE);
    r = mc_int(db, "SELECT COUNT(*) FROM t_transaction t JOIN t_manifest m ON m.id=t.manifestId WHERE m.deleted=0 AND m.type IN (4,5)"
                   " AND t.memo=?", "s", id) > 0;
    free(id);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_ManifestService_isManifestPayByOnline(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestId, jint type) {
    char *id = mc_str(env, manifestId);
    int r;
    DB_OR(JNI_FALSE);
    r = mc_int(db, "SELECT COUNT(*) FROM t_transaction t JOIN t_account a ON a.uuid=t.accountUUID WHERE t.manifestId=? AND"
                   " (a.accountType LIKE 'weixin%' OR a.accountType LIKE 'alipay%')", "s", id) > 0;
    free(id);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* settles receivables (sales) or payables (purchases) of one counterparty from one account;
 * ManifestDraft passes (counterparty, paying account, operator id, the bills and amounts) */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_manifestARAP(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestId, jstring payableFromPayment, jint type, jobjectArray arapArrays) {
    char *party = mc_str(env, manifestId), *acc = mc_str(env, payableFromPayment), nid[64];
    int i, n, rc = 0, kind = 0;
    double total = 0;
    DB_OR(E_BIZ);
    n = arapArrays ? (*env)->GetArrayLength(env, arapArrays) : 0;
    if (!n || !*acc) { free(party); free(acc); return E_NULL_PARAM; }
    mc_begin(db);
    for (i = 0; i < n && rc == 0; i++) {
        jobject a = (*env)->GetObjectArrayElement(env, arapArrays, i);
        char *mid = mc_gs(env, a, "manifestID");
        int mtype = (int) mc_int(db, "SELECT type FROM t_manifest WHERE id=? AND deleted=0", "s", mid);
        double amt = mc_gd(env, a, "manifestARAPAmount");
        int ar = mtype == 1 || mtype == 3;
        double open = mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_transaction WHERE accountUUID=? AND (manifestId=? OR memo=?)",
                             "sss", mc_account_uuid(ar ? ACC_AR : ACC_AP), mid, mid);
        if (!kind) {
            kind = ar ? 4 : 5;
            new_id(db, kind, nid, sizeof nid);
            rc = mc_exec(db, "INSERT INTO t_manifest(id,type,dateInSecond,buyerUUID,sellerUUID,operatorId,operateTime) VALUES(?,?,?,?,?,?,?)",
                         "silssil", nid, kind, mc_now(), ar ? party : "", ar ? "" : party, type, mc_now());
        }
        if (!rc && amt > fabs(open) + 0.005) rc = E_WRONG_PARAM;
        if (!rc) {
            /* the debt goes down; the account receives (AR) or pays (AP) */
            rc = ledger(db, nid, mc_account_uuid(ar ? ACC_AR : ACC_AP), ar ? -amt : amt, party, mc_now(), mid, "", "");
            if (!rc) rc = ledger(db, nid, acc, ar ? amt : -amt, party, mc_now(), mid, "", "");
            total += amt;
            if (!rc) rc = mc_exec(db, "UPDATE t_manifest SET arapAmount=MAX(0, arapAmount-?) WHERE id=?", "ds", amt, mid);
        }
        mc_si(env, a, "manifestType", mtype);
        free(mid);
        (*env)->DeleteLocalRef(env, a);
    }
    if (!rc) rc = mc_exec(db, "UPDATE t_manifest SET amount=? WHERE id=?", "ds", total, nid);
    rc = mc_end(db, rc);
    free(party); free(acc);
    return rc;
}

static void arap_list(JNIEnv *env, sqlite3 *db, int ar, jobject list, double *total) {
    jobjectArray a = mc_arr(env, db, MODEL "CounterPartyARAP", "SELECT counterPartyUUID, ?2*SUM(amount) AS amount,"
                            " COUNT(DISTINCT CASE WHEN memo<>'' THEN memo ELSE manifestId END) AS manifestCount FROM t_transaction"
                            " WHERE accountUUID=?1 GROUP BY counterPartyUUID HAVING ABS(SUM(amount))>0.005 ORDER BY 2 DESC",
                            "si", mc_account_uuid(ar ? ACC_AR : ACC_AP), ar ? 1 : -1);
    int i, n = a ? (*env)->GetArrayLength(env, a) : 0;
    *total = 0;
    for (i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, a, i);
        *total += mc_gd(env, o, "amount");
        mc_list_add(env, list, o);
        (*env)->DeleteLocalRef(env, o);
    }
}

static void arap_month(JNIEnv *env, sqlite3 *db, jobject summary) {
    time_t t = time(NULL);
    struct tm tm;
    long long start;
    localtime_r(&t, &tm);
    tm.tm_mday = 1; tm.tm_hour = tm.tm_min = tm.tm_sec = 0;
    start = mktime(&tm);
    mc_sd(env, summary, "thisMonthARAmountNew", mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_transaction WHERE accountUUID=? AND amount>0 AND time>=?", "sl", mc_account_uuid(ACC_AR), start));
    mc_sd(env, summary, "thisMonthARAmountPayed", -mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_transaction WHERE accountUUID=? AND amount<0 AND time>=?", "sl", mc_account_uuid(ACC_AR), start));
    mc_sd(env, summary, "thisMonthAPAmountNew", -mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_transaction WHERE accountUUID=? AND amount<0 AND time>=?", "sl", mc_account_uuid(ACC_AP), start));
    mc_sd(env, summary, "thisMonthAPAmountPayed", mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_transaction WHERE accountUUID=? AND amount>0 AND time>=?", "sl", mc_account_uuid(ACC_AP), start));
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_calculateCounterPartyARAP(JNIEnv *env, jobject thiz, jstring databasePath, jobject summary, jobject supplierAccountsReceivable, jobject retailersAccountsPayable) {
    double ar, ap;
    DB_OR(E_BIZ);
    arap_list(env, db, 1, supplierAccountsReceivable, &ar);
    arap_list(env, db, 0, retailersAccountsPayable, &ap);
    mc_sd(env, summary, "totalARAmount", ar);
    mc_sd(env, summary, "totalAPAmount", ap);
    arap_month(env, db, summary);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_calculateCounterPartyAR(JNIEnv *env, jobject thiz, jstring databasePath, jobject summary, jobject accountsReceivable) {
    double ar;
    DB_OR(E_BIZ);
    arap_list(env, db, 1, accountsReceivable, &ar);
    mc_sd(env, summary, "totalARAmount", ar);
    arap_month(env, db, summary);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_calculateCounterPartyAP(JNIEnv *env, jobject thiz, jstring databasePath, jobject summary, jobject accountsPayable) {
    double ap;
    DB_OR(E_BIZ);
    arap_list(env, db, 0, accountsPayable, &ap);
    mc_sd(env, summary, "totalAPAmount", ap);
    arap_month(env, db, summary);
    return 0;
}

/* the bills of a counterparty that still owe, with what is left as arapAmount */
static jobjectArray open_bills(JNIEnv *env, sqlite3 *db, const char *party, int ar) {
    jobjectArray a = mc_arr(env, db, MODEL "Manifest", HEAD_COLS " WHERE m.deleted=0 AND m.draft=0 AND m.type IN (?3,?4) AND"
                            " (m.buyerUUID=?1 OR m.sellerUUID=?1) AND ABS((SELECT COALESCE(SUM(amount),0) FROM t_transaction t WHERE"
                            " t.accountUUID=?2 AND (t.manifestId=m.id OR t.memo=m.id OR t.manifestId IN (SELECT id FROM t_manifest r"
                            " WHERE r.originId=m.id AND r.deleted=0))))>0.005 ORDER BY m.dateInSecond", "ssii", party,
                            mc_account_uuid(ar ? ACC_AR : ACC_AP), ar ? 1 : 0, ar ? 3 : 2);
    int i, n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (i = 0; i < n; i++) {
        jobject m = (*env)->GetObjectArrayElement(env, a, i);
        char *id = mc_gs(env, m, "id");
        mc_sd(env, m, "arapAmount", fabs(mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_transaction t WHERE t.accountUUID=?2 AND"
                                                    " (t.manifestId=?1 OR t.memo=?1 OR t.manifestId IN (SELECT id FROM t_manifest r WHERE"
                                                    " r.originId=?1 AND r.deleted=0))", "ss", id, mc_account_uuid(ar ? ACC_AR : ACC_AP))));
        fill_manifest(env, db, m, 0);
        free(id);
        (*env)->DeleteLocalRef(env, m);
    }
    return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryManifestOfAccountReceivable(JNIEnv *env, jobject thiz, jstring databasePath, jstring counterPartyUuid) {
    char *p = mc_str(env, counterPartyUuid);
    jobjectArray a;
    DB_OR(NULL);
    a = open_bills(env, db, p, 1);
    free(p);
    return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryManifestOfAccountPayable(JNIEnv *env, jobject thiz, jstring databasePath, jstring counterPartyUuid) {
    char *p = mc_str(env, counterPartyUuid);
    jobjectArray a;
    DB_OR(NULL);
    a = open_bills(env, db, p, 0);
    free(p);
    return a;
}

/* ---------- income and expense ---------- */

/* (type 21/22, amount, time, from account, to account, operator, remark) as ManifestProvider passes them */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_insertIncomeExpenses(JNIEnv *env, jobject thiz, jstring databasePath, jint type, jdouble amount, jlong accountId, jstring counterPartyId, jstring memo, jint result, jstring _incomeExpensesId) {
    char *from = mc_str(env, counterPartyId), *to = mc_str(env, memo), *remark = mc_str(env, _incomeExpensesId), id[64];
    long long when = accountId > 0 ? accountId : mc_now();
    int rc;
    DB_OR(E_BIZ);
    if (amount <= 0) rc = E_WRONG_PARAM;
    else if (type != 21 && type != 22) rc = E_WRONG_MANIFEST_TYPE;
    else {
        new_id(db, type, id, sizeof id);
        mc_begin(db);
        rc = mc_exec(db, "INSERT INTO t_manifest(id,type,dateInSecond,manifestRemark,amount,operatorId,operateTime) VALUES(?,?,?,?,?,?,?)",
                     "silsdil", id, type, when, remark, amount, result, mc_now());
        if (!rc && *from) rc = ledger(db, id, from, -amount, "", when, remark, "", "");
        if (!rc && *to) rc = ledger(db, id, to, amount, "", when, remark, "", "");
        rc = mc_end(db, rc);
    }
    free(from); free(to); free(remark);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_updateIncomeExpenses(JNIEnv *env, jobject thiz, jstring databasePath, jstring incomeExpensesManifestId, jint type, jdouble amount, jlong accountId, jstring counterPartyId, jstring memo, jint result, jstring payTime) {
    char *id = mc_str(env, incomeExpensesManifestId), *from = mc_str(env, counterPartyId), *to = mc_str(env, memo), *remark = mc_str(env, payTime);
    long long when = accountId > 0 ? accountId : mc_now();
    int rc;
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=? AND type IN (21,22) AND deleted=0", "s", id)) rc = E_WRONG_MANIFEST_ID;
    else if (amount <= 0) rc = E_WRONG_PARAM;
    else {
        mc_begin(db);
        rc = mc_exec(db, "UPDATE t_manifest SET type=?, dateInSecond=?, manifestRemark=?, amount=? WHERE id=?", "ilsds", type, when, remark, amount, id);
        if (!rc) rc = mc_exec(db, "DELETE FROM t_transaction WHERE manifestId=?", "s", id);
        if (!rc && *from) rc = ledger(db, id, from, -amount, "", when, remark, "", "");
        if (!rc && *to) rc = ledger(db, id, to, amount, "", when, remark, "", "");
        rc = mc_end(db, rc);
    }
    free(id); free(from); free(to); free(remark);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_updateManifestStatus(JNIEnv *env, jobject thiz, jstring databasePath, jstring manifestId, jint status, jstring payDate, jstring manifestPayType) {
    char *id = mc_str(env, manifestId);
    int rc;
    DB_OR(E_BIZ);
    rc = mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=?", "s", id) ? mc_exec(db, "UPDATE t_manifest SET status=? WHERE id=?", "is", status, id)
                                                                            : E_WRONG_MANIFEST_ID;
    free(id);
    return rc;
}

/* (offset, page size, account, in total box, out total box, list) as ManifestProvider passes them */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryManifestPayByAccount(JNIEnv *env, jobject thiz, jstring databasePath, jint mmrAccountType, jint isManifestIncome, jstring accountId, jobject beginTimeS, jobject endTimeS, jobject transactions) {
    char *acc = mc_str(env, accountId);
    jobjectArray a;
    int i, n, liability;
    DB_OR(E_BIZ);
    a = mc_arr(env, db, MODEL "AccountTransaction", "SELECT t.manifestId, t.time AS manifestTime, COALESCE(m.type,0) AS manifestType,"
               " COALESCE(NULLIF(m.manifestRemark,''), t.memo) AS description, t.amount, t.counterPartyUUID, t.operatorID, t.memo"
               " FROM t_transaction t LEFT JOIN t_manifest m ON m.id=t.manifestId WHERE t.accountUUID=? AND COALESCE(m.deleted,0)=0"
               " ORDER BY t.time DESC, t.id DESC LIMIT ? OFFSET ?", "sii", acc, isManifestIncome > 0 ? isManifestIncome : -1,
               mmrAccountType > 0 ? mmrAccountType : 0);
    n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, a, i);
        mc_list_add(env, transactions, o);
        (*env)->DeleteLocalRef(env, o);
    }
    /* a liability account (code 2...) counts the other way, as its balance does: inflow - outflow = balance */
    liability = mc_int(db, "SELECT COUNT(*) FROM t_account WHERE uuid=? AND accountCode LIKE '2%'", "s", acc);
    mc_box_set(env, liability ? endTimeS : beginTimeS, mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_transaction WHERE accountUUID=? AND amount>0", "s", acc));
    mc_box_set(env, liability ? beginTimeS : endTimeS, -mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_transaction WHERE accountUUID=? AND amount<0", "s", acc));
    free(acc);
    return 0;
}

/* ---------- well-known accounts ---------- */

static jstring acc_uuid(JNIEnv *env, int which) { return mc_jstr(env, mc_account_uuid(which)); }

JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_ManifestService_getDefaultCashRMBAccountUUID(JNIEnv *env, jobject thiz, jstring databasePath) { return acc_uuid(env, ACC_CASH); }
JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_ManifestService_getWeiXinPayAccountUUID(JNIEnv *env, jobject thiz, jstring databasePath) { return acc_uuid(env, ACC_WEIXIN); }
JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_ManifestService_getWeiXinPayViaCMBCAccountUUID(JNIEnv *env, jobject thiz, jstring databasePath) { return acc_uuid(env, ACC_WEIXIN_CMBC); }
JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_ManifestService_getAlipayViaCMBCAccountUUID(JNIEnv *env, jobject thiz, jstring databasePath) { return acc_uuid(env, ACC_ALIPAY_CMBC); }
JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_ManifestService_getBoxFeeAccountUUID(JNIEnv *env, jobject thiz, jstring databasePath) { return acc_uuid(env, ACC_BOX_FEE); }
JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_ManifestService_getShippingFeeAccountUUID(JNIEnv *env, jobject thiz, jstring databasePath) { return acc_uuid(env, ACC_SHIPPING_FEE); }
JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_ManifestService_getDefaultCustomUUID(JNIEnv *env, jobject thiz, jstring databasePath) { return mc_jstr(env, DEFAULT_CUSTOMER); }

/* every bill's goods lines are whole and each posted bill's money adds up: 0 = balanced */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_checkAndBalanceManifest(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(E_BIZ);
    return mc_int(db, "SELECT COUNT(*) FROM t_transaction t LEFT JOIN t_manifest m ON m.id=t.manifestId WHERE t.manifestId<>'' AND m.id IS NULL", "")
           ? E_MANIFEST_UNBALANCE : 0;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ServiceManager_checkBalance(JNIEnv *env, jobject thiz, jstring databasePath) {
    return Java_com_melvaren_lib_modcore_ManifestService_checkAndBalanceManifest(env, thiz, databasePath);
}

/* ---------- stored-value cards ---------- */

/* (bill id, member, paying account, charged amount, operator, time, credited amount) as
 * MemberCardOperator passes them: the card is credited, the account receives the charge */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_rechargeStoredValueCard(JNIEnv *env, jobject thiz, jstring databasePath, jstring account, jstring password, jstring customerId, jdouble amount, jint creUserId, jint creTime, jdouble fee) {
    char *id = mc_str(env, account), *member = mc_str(env, password), *acc = mc_str(env, customerId), nid[64];
    double credit = fee > 0 ? fee : amount;
    int rc;
    DB_OR(E_BIZ);
    snprintf(nid, sizeof nid, "%s", id);
    if (!*nid || mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE id=?", "s", nid)) new_id(db, 18, nid, sizeof nid);
    if (amount <= 0) rc = E_WRONG_PARAM;
    else if (!mc_int(db, "SELECT COUNT(*) FROM t_contacts WHERE uuid=? AND deleted=0", "s", member)) rc = E_NO_SUCH_ITEM;
    else {
        mc_begin(db);
        rc = mc_exec(db, "INSERT INTO t_manifest(id,type,dateInSecond,buyerUUID,amount,operatorId,operateTime) VALUES(?,18,?,?,?,?,?)",
                     "slsdil", nid, creTime > 0 ? (long long) creTime : mc_now(), member, amount, creUserId, mc_now());
        if (!rc) rc = ledger(db, nid, *acc ? acc : mc_account_uuid(ACC_CASH), amount, member, mc_now(), "", "", "");
        if (!rc) rc = ledger(db, nid, mc_account_uuid(ACC_STORED_CARD), -credit, member, mc_now(), "", "", "");
        rc = mc_end(db, rc);
    }
    free(id); free(member); free(acc);
    return rc;
}

/* (member, paying account, amount, operator, time) as MemberCardOperator passes them */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ManifestService_refundStoredValueCard(JNIEnv *env, jobject thiz, jstring databasePath, jstring cardId, jstring manifestId, jdouble amount, jint creUserId, jint creTime) {
    char *member = mc_str(env, cardId), *acc = mc_str(env, manifestId), nid[64];
    int rc;
    double bal;
    DB_OR(E_BIZ);
    bal = -mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_transaction WHERE accountUUID=? AND counterPartyUUID=?", "ss",
                  mc_account_uuid(ACC_STORED_CARD), member);
    if (amount <= 0) rc = E_WRONG_PARAM;
    else if (amount > bal + 0.005) rc = E_INVENTORY_NOT_ENOUGH;
    else {
        new_id(db, 19, nid, sizeof nid);
        mc_begin(db);
        rc = mc_exec(db, "INSERT INTO t_manifest(id,type,dateInSecond,buyerUUID,amount,operatorId,operateTime) VALUES(?,19,?,?,?,?,?)",
                     "slsdil", nid, creTime > 0 ? (long long) creTime : mc_now(), member, amount, creUserId, mc_now());
        if (!rc) rc = ledger(db, nid, *acc ? acc : mc_account_uuid(ACC_CASH), -amount, member, mc_now(), "", "", "");
        if (!rc) rc = ledger(db, nid, mc_account_uuid(ACC_STORED_CARD), amount, member, mc_now(), "", "", "");
        rc = mc_end(db, rc);
    }
    free(member); free(acc);
    return rc;
}

#define CARD_COLS "SELECT COALESCE(NULLIF(o.paymentName,''),a.accountName,'') AS payMethod, COALESCE(bm.nickname,'') AS operatorName," \
    " m.id AS manifestID, ABS(t.amount) AS amount, m.type AS manifestType, t.counterPartyUUID AS customUUID, m.dateInSecond AS manifestTimestamp" \
    " FROM t_transaction t JOIN t_manifest m ON m.id=t.manifestId LEFT JOIN t_transaction o ON o.manifestId=t.manifestId AND o.id<>t.id" \
    " AND o.accountUUID<>t.accountUUID LEFT JOIN t_account a ON a.uuid=o.accountUUID LEFT JOIN t_book_member bm ON bm.userId=CAST(m.operatorId AS TEXT)" \
    " WHERE t.accountUUID=? AND m.deleted=0"

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryAllCardManifest(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "CardManifest", CARD_COLS " GROUP BY t.id ORDER BY m.dateInSecond DESC", "s", mc_account_uuid(ACC_STORED_CARD));
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryCardManifest(JNIEnv *env, jobject thiz, jstring databasePath, jstring cardId) {
    char *c = mc_str(env, cardId);
    jobjectArray a;
    DB_OR(NULL);
    a = mc_arr(env, db, MODEL "CardManifest", CARD_COLS " AND t.counterPartyUUID=? GROUP BY t.id ORDER BY m.dateInSecond DESC", "ss",
               mc_account_uuid(ACC_STORED_CARD), c);
    free(c);
    return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryAllCardBalance(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "StoredValueCardBalance", "SELECT t.counterPartyUUID AS ownerUUID, COALESCE(c.name,'') AS ownerName,"
                  " -SUM(CASE WHEN t.amount<0 THEN t.amount ELSE 0 END) AS incomeBalance, SUM(CASE WHEN t.amount>0 THEN t.amount ELSE 0 END)"
                  " AS outcomeBalance FROM t_transaction t LEFT JOIN t_contacts c ON c.uuid=t.counterPartyUUID WHERE t.accountUUID=?"
                  " GROUP BY t.counterPartyUUID ORDER BY MIN(t.id)", "s", mc_account_uuid(ACC_STORED_CARD));
}

JNIEXPORT jdouble JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryStoredValueCardBalance(JNIEnv *env, jobject thiz, jstring databasePath, jstring cardId) {
    char *c = mc_str(env, cardId);
    double b;
    DB_OR(0);
    b = -mc_dbl(db, "SELECT COALESCE(SUM(amount),0) FROM t_transaction WHERE accountUUID=? AND counterPartyUUID=?", "ss",
                mc_account_uuid(ACC_STORED_CARD), c);
    free(c);
    return b;
}

/* ---------- log ---------- */

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ManifestService_queryLog(JNIEnv *env, jobject thiz, jstring databasePath, jint page, jint limit) {
    jobjectArray a;
    int i, n;
    DB_OR(NULL);
    /* pages count from 0 */
    int offset = page > 0 && limit > 0 ? page * limit : 0;
    a = mc_arr(env, db, MODEL "MMRLog", "SELECT time, desc, userId AS _user FROM t_log ORDER BY id DESC LIMIT ? OFFSET ?", "ii",
               limit > 0 ? limit : -1, offset);
    n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (i = 0; i < n; i++) {
        jobject l = (*env)->GetObjectArrayElement(env, a, i);
        char *u = mc_text(db, "SELECT userId FROM t_log ORDER BY id DESC LIMIT 1 OFFSET ?", "i", offset + i);
        jobject m = mc_one(env, db, MODEL "BookMember", "SELECT userId, nickname, avatarUrl, roleUUID, phone FROM t_book_member WHERE userId=?", "s", u ? u : "");
        if (!m) { m = mc_new(env, MODEL "BookMember"); mc_ss(env, m, "userId", u ? u : ""); }
        mc_so(env, l, "bookMember", "L" MODEL "BookMember;", m);
        free(u);
        (*env)->DeleteLocalRef(env, l);
    }
    return a;
}
