/* FinanceCalculateService: today's figures, monthly and period reports, customer, staff and shift reports.
 * Sales are bills of type 1 less their returns (type 3); purchases type 0 less returns (type 2).
 * The profit of a sale is its amount less the cost its goods left stock with. */
#include "modcore.h"

#include <stdlib.h>
#include <string.h>
#include <time.h>

#define DB_OR(v) sqlite3 *db = mc_db(env, databasePath); if (!db) return v

/* signed sales amount and profit of one bill (m) */
#define SALE_AMT "(CASE m.type WHEN 1 THEN m.amount WHEN 3 THEN -m.amount ELSE 0 END)"
#define BILL_COST "COALESCE((SELECT -SUM(costAmount) FROM t_manifest_item WHERE manifestId=m.id AND hidden=0),0)"
#define SALE_PROFIT "(" SALE_AMT " - " BILL_COST ")"
#define POSTED "m.deleted=0 AND m.draft=0"
/* signed per-line sales amount, its cost and count (mi joined to m) */
#define LINE_AMT "(CASE m.type WHEN 1 THEN 1 ELSE -1 END * mi.productCount * mi.productRealPrice * CASE WHEN m.discount>0 THEN m.discount ELSE 1 END)"
#define LINE_COST "(-mi.costAmount)"
#define LINE_CNT "(CASE m.type WHEN 1 THEN 1 ELSE -1 END * mi.productCount)"

static long long day_start(long long t) {
    time_t tt = (time_t) t;
    struct tm tm;
    localtime_r(&tt, &tm);
    tm.tm_hour = tm.tm_min = tm.tm_sec = 0;
    return mktime(&tm);
}

static long long month_start(int year, int month) {
    struct tm tm;
    memset(&tm, 0, sizeof tm);
    tm.tm_year = year - 1900;
    tm.tm_mon = month - 1;
    tm.tm_mday = 1;
    tm.tm_isdst = -1;
    return mktime(&tm);
}

static void this_month(long long *b, long long *e) {
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    *b = month_start(tm.tm_year + 1900, tm.tm_mon + 1);
    *e = month_start(tm.tm_year + 1900, tm.tm_mon + 2);
}

/* year/month, or (as CalculateProvider passes them) a begin and end in seconds */
static void period(int year, int month, long long *b, long long *e) {
    if (year > 100000) { *b = year; *e = month > year ? month : year + 86400; }
    else { *b = month_start(year, month); *e = month_start(year, month + 1); }
}

static double sales(sqlite3 *db, long long b, long long e) {
    return mc_dbl(db, "SELECT COALESCE(SUM(" SALE_AMT "),0) FROM t_manifest m WHERE " POSTED " AND m.dateInSecond>=? AND m.dateInSecond<?", "ll", b, e);
}

static double purchases(sqlite3 *db, long long b, long long e) {
    return mc_dbl(db, "SELECT COALESCE(SUM(CASE m.type WHEN 0 THEN m.amount WHEN 2 THEN -m.amount ELSE 0 END),0) FROM t_manifest m WHERE "
                      POSTED " AND m.dateInSecond>=? AND m.dateInSecond<?", "ll", b, e);
}

static double profit(sqlite3 *db, long long b, long long e) {
    return mc_dbl(db, "SELECT COALESCE(SUM(" SALE_PROFIT "),0) FROM t_manifest m WHERE " POSTED " AND m.type IN (1,3) AND m.dateInSecond>=?"
                      " AND m.dateInSecond<?", "ll", b, e);
}

static void add_all(JNIEnv *env, jobject list, jobjectArray a) {
    int i, n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, a, i);
        mc_list_add(env, list, o);
        (*env)->DeleteLocalRef(env, o);
    }
}

static void add_double(JNIEnv *env, jobject list, double v) {
    jclass c = (*env)->FindClass(env, "java/lang/Double");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", "(D)Ljava/lang/Double;");
    jobject d = (*env)->CallStaticObjectMethod(env, c, m, v);
    mc_list_add(env, list, d);
    (*env)->DeleteLocalRef(env, d);
    (*env)->DeleteLocalRef(env, c);
}

/* ---------- today and this month ---------- */

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateTodaySummary(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_new(env, MODEL "TodaySummary");
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateBizOverview(JNIEnv *env, jobject thiz, jstring databasePath) {
    long long b;
    DB_OR(NULL);
    b = day_start(mc_now());
    return mc_one(env, db, MODEL "BizOverview", "SELECT COALESCE(SUM(" SALE_AMT "),0) AS shipmentAmount, COALESCE(SUM(" SALE_PROFIT "),0) AS grossProfit,"
                  " COALESCE(SUM(CASE WHEN m.type=1 THEN 1 ELSE 0 END),0) AS manifestCount,"
                  " COUNT(DISTINCT CASE WHEN m.type=1 AND m.buyerUUID<>?2 THEN m.buyerUUID END) AS customerCount,"
                  " COALESCE((SELECT SUM(t.amount) FROM t_transaction t JOIN t_manifest x ON x.id=t.manifestId JOIN t_account a ON a.uuid=t.accountUUID"
                  "  WHERE x.deleted=0 AND x.type IN (1,3,4) AND x.dateInSecond>=?1 AND a.accountCode NOT LIKE '1122%' AND a.accountCode NOT LIKE '2%'),0)"
                  " AS receivedAmount FROM t_manifest m WHERE " POSTED " AND m.type IN (1,3) AND m.dateInSecond>=?1", "ls", b, DEFAULT_CUSTOMER);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateTodayShipmentManifest(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(0);
    return (jint) mc_int(db, "SELECT COUNT(*) FROM t_manifest m WHERE " POSTED " AND m.type=1 AND m.dateInSecond>=?", "l", day_start(mc_now()));
}

/* the amount goes into the first box; the second gets the trend against yesterday (1 up, 0 same, -1 down) */
static int today_with_trend(JNIEnv *env, sqlite3 *db, int sale, jobject amount, jobject trend) {
    long long t = day_start(mc_now());
    double today = sale ? sales(db, t, t + 86400) : purchases(db, t, t + 86400);
    double before = sale ? sales(db, t - 86400, t) : purchases(db, t - 86400, t);
    mc_box_set(env, amount, today);
    mc_box_set(env, trend, today > before + 0.005 ? 1 : today < before - 0.005 ? -1 : 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateTodayShipmentAmount(JNIEnv *env, jobject thiz, jstring databasePath, jobject revenue, jobject voucher) {
    DB_OR(E_BIZ);
    return today_with_trend(env, db, 1, revenue, voucher);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateTodayPurchasesAmount(JNIEnv *env, jobject thiz, jstring databasePath, jobject amount, jobject count) {
    DB_OR(E_BIZ);
    return today_with_trend(env, db, 0, amount, count);
}

/* the products of the last seven days with the highest profit (or counts sold, in their unit), best first, as many as the top twenty lists show */
static void top3(JNIEnv *env, sqlite3 *db, int byProfit, jobject values, jobject products) {
    long long b = day_start(mc_now()) - 6 * 86400;
    sqlite3_stmt *st = mc_prep(db, byProfit
        ? "SELECT mi.productUUID, SUM(" LINE_AMT " - CASE m.type WHEN 1 THEN 1 ELSE -1 END * " LINE_COST ") AS v FROM t_manifest_item mi JOIN"
          " t_manifest m ON m.id=mi.manifestId WHERE " POSTED " AND m.type IN (1,3) AND m.dateInSecond>=? GROUP BY mi.productUUID ORDER BY v DESC LIMIT 20"
        : "SELECT mi.productUUID, SUM(" LINE_CNT ") AS v FROM t_manifest_item mi JOIN t_manifest m ON m.id=mi.manifestId WHERE " POSTED
          " AND m.type IN (1,3) AND m.dateInSecond>=? GROUP BY mi.productUUID ORDER BY v DESC LIMIT 20", "l", b);
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        jobject p = mc_one(env, db, MODEL "Product", "SELECT p.uuid, p.name, p.imageName, p.unitUUID, p.categoryUUID, p.sellPrice, COALESCE(u.name,'') AS unit"
                           " FROM t_product p LEFT JOIN t_unit u ON u.uuid=p.unitUUID WHERE p.uuid=?", "s", (const char *) sqlite3_column_text(st, 0));
        if (!p) continue;
        add_double(env, values, sqlite3_column_double(st, 1));
        mc_list_add(env, products, p);
        (*env)->DeleteLocalRef(env, p);
    }
    sqlite3_finalize(st);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateTodayProfit(JNIEnv *env, jobject thiz, jstring databasePath, jobject todayLoss, jobject daysHourProfit, jobject lastSevenDaysProfitTop3) {
    long long t;
    DB_OR(E_BIZ);
    t = day_start(mc_now());
    mc_box_set(env, todayLoss, profit(db, t, t + 86400));
    top3(env, db, 1, daysHourProfit, lastSevenDaysProfitTop3);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateTodaySaleTop3(JNIEnv *env, jobject thiz, jstring databasePath, jobject weekSalesAmountTop3, jobject lastSevenDaysProfitTop3) {
    DB_OR(E_BIZ);
    top3(env, db, 0, weekSalesAmountTop3, lastSevenDaysProfitTop3);
    return 0;
}

/* the member who sold most today fills the member given */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateTodayBestSeller(JNIEnv *env, jobject thiz, jstring databasePath, jobject bestSeller, jobject amount) {
    sqlite3_stmt *st;
    DB_OR(E_BIZ);
    st = mc_prep(db, "SELECT m.operatorId, SUM(" SALE_AMT ") AS v FROM t_manifest m WHERE " POSTED " AND m.type IN (1,3) AND m.dateInSecond>=?"
                     " GROUP BY m.operatorId ORDER BY v DESC LIMIT 1", "l", day_start(mc_now()));
    if (st && sqlite3_step(st) == SQLITE_ROW) {
        const char *id = (const char *) sqlite3_column_text(st, 0);
        sqlite3_stmt *mm = mc_prep(db, "SELECT userId, avatarUrl, nickname, roleUUID, phone, type FROM t_book_member WHERE userId=?", "s", id);
        mc_ss(env, bestSeller, "userId", id);
        if (mm && sqlite3_step(mm) == SQLITE_ROW) mc_fill(env, bestSeller, mm);
        sqlite3_finalize(mm);
        mc_box_set(env, amount, sqlite3_column_double(st, 1));
    }
    sqlite3_finalize(st);
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateThisMonthGrossProfit(JNIEnv *env, jobject thiz, jstring databasePath) {
    long long b, e;
    DB_OR(0);
    this_month(&b, &e);
    return profit(db, b, e);
}

JNIEXPORT jdouble JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateThisMonthPurchaseAmount(JNIEnv *env, jobject thiz, jstring databasePath) {
    long long b, e;
    DB_OR(0);
    this_month(&b, &e);
    return purchases(db, b, e);
}

JNIEXPORT jdouble JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateThisMonthShipmentAmount(JNIEnv *env, jobject thiz, jstring databasePath) {
    long long b, e;
    DB_OR(0);
    this_month(&b, &e);
    return sales(db, b, e);
}

/* ---------- purchase, shipment and profit reports ---------- */

static jobject ps_report(JNIEnv *env, sqlite3 *db, int sale, long long b, long long e) {
    jobject r = mc_new(env, MODEL "PurchaseShipmentReport");
    const char *types = sale ? "1,3" : "0,2";
    int pos = sale ? 1 : 0;
    char sql[2048];
    jobjectArray a;
    snprintf(sql, sizeof sql, "SELECT (m.dateInSecond - ?3) / 86400 * 86400 + ?3 AS time, SUM(CASE m.type WHEN %d THEN m.amount ELSE -m.amount END)"
             " AS totalAmount FROM t_manifest m WHERE " POSTED " AND m.type IN (%s) AND m.dateInSecond>=?1 AND m.dateInSecond<?2 GROUP BY 1 ORDER BY 1",
             pos, types);
    a = mc_arr(env, db, MODEL "PurchaseShipmentReport$AmountReport", sql, "lll", b, e, day_start(b));
    mc_so(env, r, "amountReports", "[L" MODEL "PurchaseShipmentReport$AmountReport;", a);
    snprintf(sql, sizeof sql, "SELECT mi.productUUID, COALESCE(p.name,'') AS productName, COALESCE(c.name,'') AS category, COALESCE(u.name,'') AS unitName,"
             " COALESCE(u.decimalDigits,0) AS unitDigits, SUM(CASE m.type WHEN %d THEN 1 ELSE -1 END * mi.productCount) AS totalCount,"
             " SUM(CASE m.type WHEN %d THEN 1 ELSE -1 END * mi.productCount * mi.productRealPrice) AS totalAmount FROM t_manifest_item mi"
             " JOIN t_manifest m ON m.id=mi.manifestId LEFT JOIN t_product p ON p.uuid=mi.productUUID LEFT JOIN t_category c ON c.uuid=p.categoryUUID"
             " LEFT JOIN t_unit u ON u.uuid=p.unitUUID WHERE " POSTED " AND m.type IN (%s) AND m.dateInSecond>=?1 AND m.dateInSecond<?2"
             " GROUP BY mi.productUUID ORDER BY totalAmount DESC", pos, pos, types);
    a = mc_arr(env, db, MODEL "PurchaseShipmentReport$ProductReport", sql, "ll", b, e);
    mc_so(env, r, "productReports", "[L" MODEL "PurchaseShipmentReport$ProductReport;", a);
    snprintf(sql, sizeof sql, "SELECT COALESCE(c.name,'') AS categoryName, SUM(CASE m.type WHEN %d THEN 1 ELSE -1 END * mi.productCount) AS totalCount,"
             " SUM(CASE m.type WHEN %d THEN 1 ELSE -1 END * mi.productCount * mi.productRealPrice) AS totalAmount FROM t_manifest_item mi"
             " JOIN t_manifest m ON m.id=mi.manifestId LEFT JOIN t_product p ON p.uuid=mi.productUUID LEFT JOIN t_category c ON c.uuid=p.categoryUUID"
             " WHERE " POSTED " AND m.type IN (%s) AND m.dateInSecond>=?1 AND m.dateInSecond<?2 GROUP BY p.categoryUUID ORDER BY totalAmount DESC",
             pos, pos, types);
    a = mc_arr(env, db, MODEL "PurchaseShipmentReport$CategoryReport", sql, "ll", b, e);
    mc_so(env, r, "categoryReports", "[L" MODEL "PurchaseShipmentReport$CategoryReport;", a);
    mc_sd(env, r, "totalAmount", sale ? sales(db, b, e) : purchases(db, b, e));
    return r;
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculatePurchaseReport(JNIEnv *env, jobject thiz, jstring databasePath, jint year, jint month) {
    long long b, e;
    DB_OR(NULL);
    period(year, month, &b, &e);
    return ps_report(env, db, 0, b, e);
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateShipmentReportData(JNIEnv *env, jobject thiz, jstring databasePath, jint year, jint month) {
    long long b, e;
    DB_OR(NULL);
    period(year, month, &b, &e);
    return ps_report(env, db, 1, b, e);
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateProfitReportData(JNIEnv *env, jobject thiz, jstring databasePath, jlong startTime, jlong endTime) {
    jobject r;
    jobjectArray a;
    double total, amount;
    DB_OR(NULL);
    if (endTime <= startTime) endTime = startTime + 86400;
    r = mc_new(env, MODEL "ProfitReport");
    a = mc_arr(env, db, MODEL "ProfitReport$AmountReport", "SELECT (m.dateInSecond - ?3) / 86400 * 86400 + ?3 AS time, SUM(" SALE_AMT ") AS totalAmount,"
               " SUM(" SALE_PROFIT ") AS totalProfit, CASE WHEN SUM(" SALE_AMT ")<>0 THEN SUM(" SALE_PROFIT ")/SUM(" SALE_AMT ") ELSE 0 END AS profitRate"
               " FROM t_manifest m WHERE " POSTED " AND m.type IN (1,3) AND m.dateInSecond>=?1 AND m.dateInSecond<?2 GROUP BY 1 ORDER BY 1",
               "lll", (long long) startTime, (long long) endTime, day_start(startTime));
    mc_so(env, r, "amountReports", "[L" MODEL "ProfitReport$AmountReport;", a);
    a = mc_arr(env, db, MODEL "ProfitReport$ProductReport", "SELECT COALESCE(p.name,'') AS productName, SUM(" LINE_AMT ") AS totalAmount,"
               " SUM(" LINE_AMT " - CASE m.type WHEN 1 THEN 1 ELSE -1 END * " LINE_COST ") AS totalProfit,"
               " CASE WHEN SUM(" LINE_AMT ")<>0 THEN SUM(" LINE_AMT " - CASE m.type WHEN 1 THEN 1 ELSE -1 END * " LINE_COST ")/SUM(" LINE_AMT ") ELSE 0 END AS profitRate"
               " FROM t_manifest_item mi JOIN t_manifest m ON m.id=mi.manifestId LEFT JOIN t_product p ON p.uuid=mi.productUUID WHERE " POSTED
               " AND m.type IN (1,3) AND m.dateInSecond>=?1 AND m.dateInSecond<?2 GROUP BY mi.productUUID ORDER BY totalProfit DESC",
               "ll", (long long) startTime, (long long) endTime);
    mc_so(env, r, "productReports", "[L" MODEL "ProfitReport$ProductReport;", a);
    a = mc_arr(env, db, MODEL "ProfitReport$CategoryReport", "SELECT COALESCE(c.name,'') AS categoryName, SUM(" LINE_AMT ") AS totalAmount,"
               " SUM(" LINE_AMT " - CASE m.type WHEN 1 THEN 1 ELSE -1 END * " LINE_COST ") AS totalProfit,"
               " CASE WHEN SUM(" LINE_AMT ")<>0 THEN SUM(" LINE_AMT " - CASE m.type WHEN 1 THEN 1 ELSE -1 END * " LINE_COST ")/SUM(" LINE_AMT ") ELSE 0 END AS profitRate"
               " FROM t_manifest_item mi JOIN t_manifest m ON m.id=mi.manifestId LEFT JOIN t_product p ON p.uuid=mi.productUUID LEFT JOIN t_category c"
               " ON c.uuid=p.categoryUUID WHERE " POSTED " AND m.type IN (1,3) AND m.dateInSecond>=?1 AND m.dateInSecond<?2 GROUP BY p.categoryUUID"
               " ORDER BY totalProfit DESC", "ll", (long long) startTime, (long long) endTime);
    mc_so(env, r, "categoryReports", "[L" MODEL "ProfitReport$CategoryReport;", a);
    total = profit(db, startTime, endTime);
    amount = sales(db, startTime, endTime);
    mc_sd(env, r, "totalProfitValue", total);
    mc_sd(env, r, "totalProfitRate", amount != 0 ? total / amount : 0);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateInventoryReportData(JNIEnv *env, jobject thiz, jstring databasePath, jlong warehouseId) {
    jobject r;
    jobjectArray a;
    double total;
    DB_OR(NULL);
    r = mc_new(env, MODEL "InventoryReport");
    total = mc_dbl(db, "SELECT COALESCE(SUM(s.costAmount),0) FROM v_stock s JOIN t_product p ON p.uuid=s.productUUID WHERE p.deleted=0"
                       " AND (?1<=0 OR s.warehouseID=?1)", "l", (long long) warehouseId);
    a = mc_arr(env, db, MODEL "InventoryReport$ProductReport", "SELECT p.uuid AS productUUID, p.name AS productName, COALESCE(c.name,'') AS categoryName,"
               " COALESCE(u.name,'') AS unitName, COALESCE(u.decimalDigits,0) AS unitDigits, SUM(s.baseCount) AS totalCount, SUM(s.costAmount) AS totalAmount,"
               " CASE WHEN ?2<>0 THEN SUM(s.costAmount)/?2 ELSE 0 END AS rate FROM v_stock s JOIN t_product p ON p.uuid=s.productUUID"
               " LEFT JOIN t_category c ON c.uuid=p.categoryUUID LEFT JOIN t_unit u ON u.uuid=p.unitUUID WHERE p.deleted=0"
               " AND (?1<=0 OR s.warehouseID=?1) GROUP BY p.uuid HAVING ABS(SUM(s.baseCount))>1e-9 ORDER BY totalAmount DESC",
               "ld", (long long) warehouseId, total);
    mc_so(env, r, "productReports", "[L" MODEL "InventoryReport$ProductReport;", a);
    a = mc_arr(env, db, MODEL "InventoryReport$CategoryReport", "SELECT COALESCE(c.name,'') AS categoryName, SUM(s.costAmount) AS totalAmount,"
               " CASE WHEN ?2<>0 THEN SUM(s.costAmount)/?2 ELSE 0 END AS rate FROM v_stock s JOIN t_product p ON p.uuid=s.productUUID"
               " LEFT JOIN t_category c ON c.uuid=p.categoryUUID WHERE p.deleted=0 AND (?1<=0 OR s.warehouseID=?1) GROUP BY p.categoryUUID"
               " ORDER BY totalAmount DESC", "ld", (long long) warehouseId, total);
    mc_so(env, r, "categoryReports", "[L" MODEL "InventoryReport$CategoryReport;", a);
    mc_sd(env, r, "totalInventoryAmount", total);
    return r;
}

/* ---------- customers ---------- */

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateCustomSummaryReport(JNIEnv *env, jobject thiz, jstring databasePath, jlong startTime, jlong endTime, jobject summary, jobject reportList) {
    jobjectArray a;
    double total;
    sqlite3_stmt *st;
    DB_OR(E_BIZ);
    if (endTime <= startTime) endTime = startTime + 86400;
    total = sales(db, startTime, endTime);
    st = mc_prep(db, "SELECT COALESCE(SUM(CASE WHEN m.type=1 THEN m.amount END),0) AS totalSaleAmount,"
                     " COALESCE(SUM(CASE WHEN m.type=3 THEN m.amount END),0) AS totalReturnAmount, COALESCE(SUM(" SALE_AMT "),0) AS netSaleAmount,"
                     " COUNT(DISTINCT m.buyerUUID) AS totalCustomCount, COALESCE(SUM(" SALE_PROFIT "),0) AS totalProfitAmount,"
                     " CASE WHEN SUM(" SALE_AMT ")<>0 THEN SUM(" SALE_PROFIT ")/SUM(" SALE_AMT ") ELSE 0 END AS profitRatio,"
                     " SUM(m.type=1) AS totalSaleManifestCount, SUM(m.type=3) AS totalReturnManifestCount, SUM(m.type=1)-SUM(m.type=3) AS netSaleManifestCount,"
                     " CASE WHEN SUM(m.type=1)>0 THEN SUM(CASE WHEN m.type=1 THEN m.amount END)/SUM(m.type=1) ELSE 0 END AS perManifestAmount,"
                     " CASE WHEN COUNT(DISTINCT m.buyerUUID)>0 THEN SUM(" SALE_AMT ")/COUNT(DISTINCT m.buyerUUID) ELSE 0 END AS perCustomAmount,"
                     " COALESCE(SUM(CASE WHEN m.type=1 AND m.arapAmount>0.005 THEN m.arapAmount END),0) AS netCreditSaleAmount,"
                     " SUM(m.type=1 AND m.arapAmount>0.005) AS netCreditSaleManifestCount, COALESCE(SUM(CASE WHEN m.type=3 THEN m.amount END),0) AS manifestReturnAmount,"
                     " SUM(m.type=3) AS manifestReturnCount, COALESCE((SELECT SUM(t.amount) FROM t_transaction t WHERE t.accountUUID=?3),0) AS totalARAmount,"
                     " (SELECT COUNT(DISTINCT t.manifestId) FROM t_transaction t WHERE t.accountUUID=?3 AND t.amount>0) AS aRManifestCount"
                     " FROM t_manifest m WHERE " POSTED " AND m.type IN (1,3) AND m.dateInSecond>=?1 AND m.dateInSecond<?2", "lls",
                 (long long) startTime, (long long) endTime, mc_account_uuid(ACC_AR));
    if (st && sqlite3_step(st) == SQLITE_ROW) mc_fill(env, summary, st);
    sqlite3_finalize(st);
    a = mc_arr(env, db, MODEL "CustomReport", "SELECT m.buyerUUID AS customUUID, COALESCE(c.name,'') AS customName,"
               " COALESCE(SUM(CASE WHEN m.type=1 THEN m.amount END),0) AS totalSaleAmount, CASE WHEN ?3<>0 THEN SUM(" SALE_AMT ")/?3 ELSE 0 END AS saleAmountRatio,"
               " COALESCE(SUM(" SALE_PROFIT "),0) AS totalProfitAmount, CASE WHEN SUM(" SALE_AMT ")<>0 THEN SUM(" SALE_PROFIT ")/SUM(" SALE_AMT ") ELSE 0 END AS profitRatio,"
               " SUM(m.type=1) AS totalManifestCount, CASE WHEN SUM(m.type=1)>0 THEN SUM(CASE WHEN m.type=1 THEN m.amount END)/SUM(m.type=1) ELSE 0 END AS perManifestAmount,"
               " COALESCE(SUM(CASE WHEN m.type=3 THEN m.amount END),0) AS totalReturnAmount, SUM(m.type=3) AS totalReturnManifestCount,"
               " COALESCE(SUM(CASE WHEN m.type=3 THEN m.amount END),0) AS manifestReturnAmount,"
               " COALESCE(SUM(CASE WHEN m.type=1 AND m.arapAmount>0.005 THEN m.arapAmount END),0) AS totalCreditSaleAmount,"
               " SUM(m.type=1 AND m.arapAmount>0.005) AS totalCreditSaleCount, COALESCE((SELECT SUM(t.amount) FROM t_transaction t WHERE t.accountUUID=?4"
               "  AND t.counterPartyUUID=m.buyerUUID),0) AS totalARAmount, (SELECT COUNT(DISTINCT t.manifestId) FROM t_transaction t WHERE t.accountUUID=?4"
               "  AND t.counterPartyUUID=m.buyerUUID AND t.amount>0) AS totalARCount, COALESCE(SUM(" SALE_AMT "),0) AS netSaleAmount,"
               " SUM(m.type=1)-SUM(m.type=3) AS netSaleManifestCount, CASE WHEN ?3<>0 THEN SUM(" SALE_AMT ")/?3 ELSE 0 END AS netSaleAmountRatio,"
               " CASE WHEN SUM(CASE WHEN m.type=1 THEN m.amount END)>0 THEN COALESCE(SUM(CASE WHEN m.type=3 THEN m.amount END),0)/SUM(CASE WHEN m.type=1 THEN m.amount END) ELSE 0 END AS returnAmountRatio"
               " FROM t_manifest m LEFT JOIN t_contacts c ON c.uuid=m.buyerUUID WHERE " POSTED " AND m.type IN (1,3) AND m.dateInSecond>=?1 AND m.dateInSecond<?2"
               " GROUP BY m.buyerUUID ORDER BY netSaleAmount DESC", "llds", (long long) startTime, (long long) endTime, total, mc_account_uuid(ACC_AR));
    add_all(env, reportList, a);
    return 0;
}

static int custom_detail(JNIEnv *env, sqlite3 *db, long long b, long long e, const char *cust, int ret, jobject detail, jobject manifests, jobject cats, jobject prods) {
    int type = ret ? 3 : 1;
    jobjectArray a;
    double total;
    sqlite3_stmt *st;
    if (e <= b) e = b + 86400;
    st = mc_prep(db, "SELECT COUNT(*) AS totalManifestCount, COALESCE(SUM(m.amount),0) AS totalManifestAmount, SUM(m.arapAmount>0.005) AS totalARAPManifestCount,"
                     " COALESCE(SUM(CASE WHEN m.arapAmount>0.005 THEN m.arapAmount END),0) AS totalARAPManifestAmount FROM t_manifest m WHERE " POSTED
                     " AND m.type=?4 AND m.buyerUUID=?3 AND m.dateInSecond>=?1 AND m.dateInSecond<?2", "llsi", b, e, cust, type);
    if (st && sqlite3_step(st) == SQLITE_ROW) mc_fill(env, detail, st);
    sqlite3_finalize(st);
    /* each bill as the bill list gives it: its profit, operator and goods lines (names) */
    st = mc_prep(db, "SELECT m.id FROM t_manifest m WHERE " POSTED " AND m.type=?4 AND m.buyerUUID=?3"
                     " AND m.dateInSecond>=?1 AND m.dateInSecond<?2 ORDER BY m.dateInSecond DESC", "llsi", b, e, cust, type);
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        jobject m = mc_manifest(env, db, (const char *) sqlite3_column_text(st, 0));
        if (m) mc_list_add(env, manifests, m);
        (*env)->DeleteLocalRef(env, m);
    }
    sqlite3_finalize(st);
    total = mc_dbl(db, "SELECT COALESCE(SUM(mi.productCount*mi.productRealPrice),0) FROM t_manifest_item mi JOIN t_manifest m ON m.id=mi.manifestId"
                       " WHERE " POSTED " AND m.type=?4 AND m.buyerUUID=?3 AND m.dateInSecond>=?1 AND m.dateInSecond<?2", "llsi", b, e, cust, type);
    if (!ret) {
        a = mc_arr(env, db, MODEL "CustomCategoryReport", "SELECT COALESCE(c.name,'') AS categoryName, SUM(mi.productCount*mi.productRealPrice) AS totalSaleAmount,"
                   " SUM(mi.productCount*mi.productRealPrice + mi.costAmount) AS totalProfitAmount, CASE WHEN SUM(mi.productCount*mi.productRealPrice)<>0"
                   " THEN SUM(mi.productCount*mi.productRealPrice + mi.costAmount)/SUM(mi.productCount*mi.productRealPrice) ELSE 0 END AS profitRatio,"
                   " COUNT(DISTINCT mi.productUUID) AS productCount FROM t_manifest_item mi JOIN t_manifest m ON m.id=mi.manifestId LEFT JOIN t_product p"
                   " ON p.uuid=mi.productUUID LEFT JOIN t_category c ON c.uuid=p.categoryUUID WHERE " POSTED " AND m.type=1 AND m.buyerUUID=?3"
                   " AND m.dateInSecond>=?1 AND m.dateInSecond<?2 GROUP BY p.categoryUUID ORDER BY totalSaleAmount DESC", "lls", b, e, cust);
        add_all(env, cats, a);
        a = mc_arr(env, db, MODEL "CustomProductReport", "SELECT COALESCE(p.name,'') AS productName, COALESCE(c.name,'') AS categoryName,"
                   " SUM(mi.productCount*mi.productRealPrice) AS totalSaleAmount, SUM(mi.productCount) AS totalSaleCount,"
                   " SUM(mi.productCount*mi.productRealPrice + mi.costAmount) AS totalProfitAmount, CASE WHEN SUM(mi.productCount*mi.productRealPrice)<>0"
                   " THEN SUM(mi.productCount*mi.productRealPrice + mi.costAmount)/SUM(mi.productCount*mi.productRealPrice) ELSE 0 END AS profitRatio,"
                   " COALESCE(u.name,'') AS productUnit, COALESCE(u.decimalDigits,0) AS unitDigitsCount FROM t_manifest_item mi JOIN t_manifest m"
                   " ON m.id=mi.manifestId LEFT JOIN t_product p ON p.uuid=mi.productUUID LEFT JOIN t_category c ON c.uuid=p.categoryUUID"
                   " LEFT JOIN t_unit u ON u.uuid=mi.productUnitUUID WHERE " POSTED " AND m.type=1 AND m.buyerUUID=?3 AND m.dateInSecond>=?1"
                   " AND m.dateInSecond<?2 GROUP BY mi.productUUID, mi.productUnitUUID ORDER BY totalSaleAmount DESC", "lls", b, e, cust);
        add_all(env, prods, a);
    } else {
        a = mc_arr(env, db, MODEL "CustomCategoryReturnReport", "SELECT COALESCE(c.name,'') AS categoryName, SUM(mi.productCount*mi.productRealPrice) AS totalSaleAmount,"
                   " CASE WHEN ?4<>0 THEN SUM(mi.productCount*mi.productRealPrice)/?4 ELSE 0 END AS amountRatio, COUNT(DISTINCT mi.productUUID) AS productCount"
                   " FROM t_manifest_item mi JOIN t_manifest m ON m.id=mi.manifestId LEFT JOIN t_product p ON p.uuid=mi.productUUID LEFT JOIN t_category c"
                   " ON c.uuid=p.categoryUUID WHERE " POSTED " AND m.type=3 AND m.buyerUUID=?3 AND m.dateInSecond>=?1 AND m.dateInSecond<?2"
                   " GROUP BY p.categoryUUID ORDER BY totalSaleAmount DESC", "llsd", b, e, cust, total);
        add_all(env, cats, a);
        a = mc_arr(env, db, MODEL "CustomProductReturnReport", "SELECT COALESCE(p.name,'') AS productName, COALESCE(c.name,'') AS categoryName,"
                   " SUM(mi.productCount*mi.productRealPrice) AS totalSaleAmount, SUM(mi.productCount) AS totalSaleCount,"
                   " CASE WHEN ?4<>0 THEN SUM(mi.productCount*mi.productRealPrice)/?4 ELSE 0 END AS amountRatio, COALESCE(u.name,'') AS productUnit,"
                   " COALESCE(u.decimalDigits,0) AS unitDigitsCount FROM t_manifest_item mi JOIN t_manifest m ON m.id=mi.manifestId LEFT JOIN t_product p"
                   " ON p.uuid=mi.productUUID LEFT JOIN t_category c ON c.uuid=p.categoryUUID LEFT JOIN t_unit u ON u.uuid=mi.productUnitUUID"
                   " WHERE " POSTED " AND m.type=3 AND m.buyerUUID=?3 AND m.dateInSecond>=?1 AND m.dateInSecond<?2 GROUP BY mi.productUUID, mi.productUnitUUID"
                   " ORDER BY totalSaleAmount DESC", "llsd", b, e, cust, total);
        add_all(env, prods, a);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateCustomDetailReport(JNIEnv *env, jobject thiz, jstring databasePath, jlong startTime, jlong endTime, jstring categoryId, jobject detail, jobject manifestList, jobject categoryList, jobject productList) {
    char *c = mc_str(env, categoryId);
    int rc;
    DB_OR(E_BIZ);
    rc = custom_detail(env, db, startTime, endTime, c, 0, detail, manifestList, categoryList, productList);
    free(c);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateCustomReturnDetailReport(JNIEnv *env, jobject thiz, jstring databasePath, jlong _startTime, jlong _endTime, jstring secondClassCode, jobject detail, jobject manifestList, jobject categoryList, jobject productList) {
    char *c = mc_str(env, secondClassCode);
    int rc;
    DB_OR(E_BIZ);
    rc = custom_detail(env, db, _startTime, _endTime, c, 1, detail, manifestList, categoryList, productList);
    free(c);
    return rc;
}

/* ---------- staff ---------- */

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateBookMemberReport(JNIEnv *env, jobject thiz, jstring databasePath, jint year, jint month, jobject box) {
    long long b, e;
    jobjectArray a;
    int i, n;
    double total = 0;
    DB_OR(NULL);
    period(year, month, &b, &e);
    a = mc_arr(env, db, MODEL "BookMemberReport", "SELECT bm.userId AS _user, COALESCE(SUM(m.type=1),0) AS orderCount,"
               " COALESCE(SUM(" SALE_AMT "),0) AS saleAmount, COALESCE(SUM(" SALE_AMT "),0)*bm.commissionRate/100.0 AS commissionAmount"
               " FROM t_book_member bm LEFT JOIN t_manifest m ON CAST(m.operatorId AS TEXT)=bm.userId AND " POSTED " AND m.type IN (1,3)"
               " AND m.dateInSecond>=?1 AND m.dateInSecond<?2 WHERE bm.deleted=0 GROUP BY bm.userId ORDER BY saleAmount DESC", "ll", b, e);
    n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (i = 0; i < n; i++) {
        jobject r = (*env)->GetObjectArrayElement(env, a, i);
        char *u = mc_text(db, "SELECT bm.userId FROM t_book_member bm LEFT JOIN t_manifest m ON CAST(m.operatorId AS TEXT)=bm.userId AND " POSTED
                              " AND m.type IN (1,3) AND m.dateInSecond>=?1 AND m.dateInSecond<?2 WHERE bm.deleted=0 GROUP BY bm.userId"
                              " ORDER BY COALESCE(SUM(" SALE_AMT "),0) DESC LIMIT 1 OFFSET ?3", "lli", b, e, i);
        jobject m = mc_one(env, db, MODEL "BookMember", "SELECT userId, avatarUrl, nickname, roleUUID, phone, type, commissionRate, salary FROM t_book_member"
                           " WHERE userId=?", "s", u ? u : "");
        mc_so(env, r, "bookMember", "L" MODEL "BookMember;", m);
        total += mc_gd(env, r, "saleAmount");
        free(u);
        (*env)->DeleteLocalRef(env, r);
    }
    mc_box_set(env, box, total);
    return a;
}

/* CalculateProvider passes (operator id, login time): the figures of this operator since then */
JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_FinanceCalculateService_calculateShiftReport(JNIEnv *env, jobject thiz, jstring databasePath, jlong dateSecond, jint shiftId) {
    long long since = shiftId > 0 ? shiftId : day_start(mc_now());
    DB_OR(NULL);
    return mc_one(env, db, MODEL "ShiftReport", "SELECT (SELECT COUNT(*) FROM t_manifest m WHERE " POSTED " AND m.type=1 AND m.dateInSecond>=?1"
                  "  AND (?2<0 OR m.operatorId=?2)) AS todayManifestCount,"
                  " (SELECT a.balanceGoodsAmount + COALESCE((SELECT SUM(t.amount) FROM t_transaction t WHERE t.accountUUID=a.uuid),0) FROM t_account a"
                  "  WHERE a.uuid=?3) AS cashBoxBalance,"
                  " (SELECT COUNT(DISTINCT t.manifestId) FROM t_transaction t JOIN t_manifest m ON m.id=t.manifestId WHERE " POSTED " AND m.type IN (1,3)"
                  "  AND t.time>=?1 AND (?2<0 OR m.operatorId=?2) AND t.accountUUID IN (?3,?4)) AS countOfCashBox,"
                  " (SELECT COALESCE(SUM(t.amount),0) FROM t_transaction t JOIN t_manifest m ON m.id=t.manifestId WHERE " POSTED " AND m.type IN (1,3)"
                  "  AND t.time>=?1 AND (?2<0 OR m.operatorId=?2) AND t.accountUUID IN (?3,?4)) AS amountOfCashBox,"
                  " (SELECT COUNT(DISTINCT t.manifestId) FROM t_transaction t JOIN t_manifest m ON m.id=t.manifestId JOIN t_account a ON a.uuid=t.accountUUID"
                  "  WHERE " POSTED " AND m.type IN (1,3) AND t.time>=?1 AND (?2<0 OR m.operatorId=?2) AND (a.accountType LIKE 'weixin%' OR"
                  "  a.accountType LIKE 'alipay%')) AS countOfPayOnline,"
                  " (SELECT COALESCE(SUM(t.amount),0) FROM t_transaction t JOIN t_manifest m ON m.id=t.manifestId JOIN t_account a ON a.uuid=t.accountUUID"
                  "  WHERE " POSTED " AND m.type IN (1,3) AND t.time>=?1 AND (?2<0 OR m.operatorId=?2) AND (a.accountType LIKE 'weixin%' OR"
                  "  a.accountType LIKE 'alipay%')) AS amountOfPayOnline", "llss", since, (long long) dateSecond,
                  mc_account_uuid(ACC_CASH_BOX), mc_account_uuid(ACC_CASH));
}
