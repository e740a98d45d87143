/* DiningTableService, TableUsageService, QueueService, PrinterInfoService. */
#include "modcore.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DB_OR(v) sqlite3 *db = mc_db(env, databasePath); if (!db) return v
#define TABLE_COLS "SELECT t.tableID, t.tableName, t.memo, t.typeID, t.sortIndex, t.regionID, COALESCE(y.deskType,'') AS typeName," \
    " COALESCE(r.regionName,'') AS regionName FROM t_dining_table t LEFT JOIN t_table_type y ON y.typeID=t.typeID" \
    " LEFT JOIN t_table_region r ON r.regionID=t.regionID"
#define USAGE_COLS "SELECT u.tableID, COALESCE(t.tableName,'') AS tableName, COALESCE(r.regionName,'') AS regionName, u.orderID," \
    " u.numOfCustomer, u.operatorID, u.diningBeginTime, u.diningEndTime FROM t_table_usage u LEFT JOIN t_dining_table t ON t.tableID=u.tableID" \
    " LEFT JOIN t_table_region r ON r.regionID=t.regionID"

/* ---------- DiningTableService ---------- */

/* a region or type with id 0 is new: its id is written back */
static int save_row(JNIEnv *env, sqlite3 *db, jobject o, const char *idField, const char *ins, const char *upd, const char *exists) {
    long long id = mc_gi(env, o, idField);
    int rc;
    if (!o) return E_NULL_PARAM;
    if (id > 0 && mc_int(db, exists, "l", id)) return mc_exec_obj(env, db, upd, o);
    rc = mc_exec_obj(env, db, ins, o);
    if (!rc) mc_si(env, o, idField, sqlite3_last_insert_rowid(db));
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DiningTableService_addOrUpdateTableRegion(JNIEnv *env, jobject thiz, jstring databasePath, jobject region) {
    DB_OR(E_BIZ);
    return save_row(env, db, region, "regionID", "INSERT INTO t_table_region(regionName,sortIndex) VALUES(:regionName,:sortIndex)",
                    "UPDATE t_table_region SET regionName=:regionName, sortIndex=:sortIndex WHERE regionID=:regionID",
                    "SELECT COUNT(*) FROM t_table_region WHERE regionID=?");
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DiningTableService_addOrUpdateTableType(JNIEnv *env, jobject thiz, jstring databasePath, jobject order) {
    DB_OR(E_BIZ);
    return save_row(env, db, order, "typeID", "INSERT INTO t_table_type(deskType,sortIndex) VALUES(:deskType,:sortIndex)",
                    "UPDATE t_table_type SET deskType=:deskType, sortIndex=:sortIndex WHERE typeID=:typeID",
                    "SELECT COUNT(*) FROM t_table_type WHERE typeID=?");
}

/* a region or type that tables still use stays */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DiningTableService_deleteTableRegion(JNIEnv *env, jobject thiz, jstring databasePath, jlong ID) {
    DB_OR(E_BIZ);
    if (mc_int(db, "SELECT COUNT(*) FROM t_dining_table WHERE regionID=? AND deleted=0", "l", (long long) ID)) return E_CANT_DELETE;
    return mc_exec(db, "DELETE FROM t_table_region WHERE regionID=?", "l", (long long) ID);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DiningTableService_deleteTableType(JNIEnv *env, jobject thiz, jstring databasePath, jlong rowID) {
    DB_OR(E_BIZ);
    if (mc_int(db, "SELECT COUNT(*) FROM t_dining_table WHERE typeID=? AND deleted=0", "l", (long long) rowID)) return E_CANT_DELETE;
    return mc_exec(db, "DELETE FROM t_table_type WHERE typeID=?", "l", (long long) rowID);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DiningTableService_addDiningTable(JNIEnv *env, jobject thiz, jstring databasePath, jobject table) {
    char *name;
    int rc;
    DB_OR(E_BIZ);
    if (!table) return E_NULL_PARAM;
    name = mc_gs(env, table, "tableName");
    if (mc_int(db, "SELECT COUNT(*) FROM t_dining_table WHERE tableName=? AND regionID=? AND deleted=0", "sl", name, mc_gi(env, table, "regionID")))
        rc = E_ALREADY_EXIST;
    else {
        rc = mc_exec_obj(env, db, "INSERT INTO t_dining_table(tableName,memo,typeID,sortIndex,regionID) VALUES(:tableName,:memo,:typeID,:sortIndex,:regionID)", table);
        if (!rc) mc_si(env, table, "tableID", sqlite3_last_insert_rowid(db));
    }
    free(name);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DiningTableService_updateDiningTable(JNIEnv *env, jobject thiz, jstring databasePath, jobject table) {
    DB_OR(E_BIZ);
    if (!table) return E_NULL_PARAM;
    if (!mc_int(db, "SELECT COUNT(*) FROM t_dining_table WHERE tableID=? AND deleted=0", "l", mc_gi(env, table, "tableID"))) return E_NO_SUCH_ITEM;
    return mc_exec_obj(env, db, "UPDATE t_dining_table SET tableName=:tableName, memo=:memo, typeID=:typeID, sortIndex=:sortIndex,"
                                " regionID=:regionID WHERE tableID=:tableID", table);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DiningTableService_deleteDiningTable(JNIEnv *env, jobject thiz, jstring databasePath, jlong rowID) {
    DB_OR(E_BIZ);
    if (mc_int(db, "SELECT COUNT(*) FROM t_table_usage WHERE tableID=?", "l", (long long) rowID)) return E_TABLE_USING;
    return mc_exec(db, "UPDATE t_dining_table SET deleted=1 WHERE tableID=?", "l", (long long) rowID);
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_DiningTableService_queryDiningTable__Ljava_lang_String_2J(JNIEnv *env, jobject thiz, jstring databasePath, jlong rowID) {
    DB_OR(NULL);
    return mc_one(env, db, MODEL "DiningTable", TABLE_COLS " WHERE t.tableID=? AND t.deleted=0", "l", (long long) rowID);
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_DiningTableService_queryDiningTable__Ljava_lang_String_2(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "DiningTable", TABLE_COLS " WHERE t.deleted=0 ORDER BY r.sortIndex, t.sortIndex, t.tableID", "");
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_DiningTableService_queryTableType(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "TableType", "SELECT typeID, deskType, sortIndex FROM t_table_type ORDER BY sortIndex, typeID", "");
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_DiningTableService_queryTableRegion(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "TableRegion", "SELECT regionID, regionName, sortIndex FROM t_table_region ORDER BY sortIndex, regionID", "");
}

/* ---------- TableUsageService ---------- */

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_TableUsageService_queryTableUsage(JNIEnv *env, jobject thiz, jstring databasePath, jobjectArray tableIds) {
    char *ids = mc_join(env, tableIds);
    jobjectArray a;
    DB_OR(NULL);
    a = mc_arr(env, db, MODEL "TableUsage", USAGE_COLS " WHERE instr(','||?||',', ','||u.tableID||',')>0 ORDER BY u.tableID", "s", ids);
    free(ids);
    return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_TableUsageService_queryCurrentTableUsage(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "TableUsage", USAGE_COLS " ORDER BY u.tableID", "");
}

/* a table in use can't be locked again */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_TableUsageService_tryLockTable(JNIEnv *env, jobject thiz, jstring databasePath, jobject usage) {
    long long id;
    DB_OR(E_BIZ);
    if (!usage) return E_NULL_PARAM;
    id = mc_gi(env, usage, "tableID");
    if (!mc_int(db, "SELECT COUNT(*) FROM t_dining_table WHERE tableID=? AND deleted=0", "l", id)) return E_NO_SUCH_ITEM;
    if (mc_int(db, "SELECT COUNT(*) FROM t_table_usage WHERE tableID=?", "l", id)) return E_TABLE_USING;
    if (mc_gi(env, usage, "diningBeginTime") <= 0) mc_si(env, usage, "diningBeginTime", mc_now());
    return mc_exec_obj(env, db, "INSERT INTO t_table_usage(tableID,orderID,numOfCustomer,operatorID,diningBeginTime,diningEndTime)"
                                " VALUES(:tableID,:orderID,:numOfCustomer,:operatorID,:diningBeginTime,:diningEndTime)", usage);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_TableUsageService_changeTable(JNIEnv *env, jobject thiz, jstring databasePath, jlong oldTableId, jlong newTableId) {
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_table_usage WHERE tableID=?", "l", (long long) oldTableId)) return E_NO_SUCH_ITEM;
    if (!mc_int(db, "SELECT COUNT(*) FROM t_dining_table WHERE tableID=? AND deleted=0", "l", (long long) newTableId)) return E_NO_SUCH_ITEM;
    if (mc_int(db, "SELECT COUNT(*) FROM t_table_usage WHERE tableID=?", "l", (long long) newTableId)) return E_TABLE_USING;
    return mc_exec(db, "UPDATE t_table_usage SET tableID=? WHERE tableID=?", "ll", (long long) newTableId, (long long) oldTableId);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_TableUsageService_releaseTable(JNIEnv *env, jobject thiz, jstring databasePath, jlong tableId) {
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_table_usage WHERE tableID=?", "l", (long long) tableId)) return E_NO_SUCH_ITEM;
    return mc_exec(db, "DELETE FROM t_table_usage WHERE tableID=?", "l", (long long) tableId);
}

/* ---------- QueueService ---------- */

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_QueueService_addQueueItem(JNIEnv *env, jobject thiz, jstring databasePath, jobject queueItem) {
    char *n;
    int rc;
    DB_OR(E_BIZ);
    if (!queueItem) return E_NULL_PARAM;
    n = mc_gs(env, queueItem, "queueNumber");
    if (!*n) rc = E_NULL_PARAM;
    else if (mc_int(db, "SELECT COUNT(*) FROM t_queue WHERE queueNumber=?", "s", n)) rc = E_ALREADY_EXIST;
    else {
        if (mc_gi(env, queueItem, "queueTime") <= 0) mc_si(env, queueItem, "queueTime", mc_now());
        rc = mc_exec_obj(env, db, "INSERT INTO t_queue(uuid,queueNumber,customerNumber,tableId,queueTime,callCount)"
                                  " VALUES(:queueNumber,:queueNumber,:customerNumber,:tableId,:queueTime,:callCount)", queueItem);
    }
    free(n);
    return rc;
}

/* QueueProvider passes the queue number and a table id */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_QueueService_deleteQueueItem(JNIEnv *env, jobject thiz, jstring databasePath, jstring uuid, jlong id) {
    char *u = mc_str(env, uuid);
    int rc;
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_queue WHERE queueNumber=?1 OR uuid=?1", "s", u)) rc = E_NO_SUCH_ITEM;
    else rc = mc_exec(db, "DELETE FROM t_queue WHERE queueNumber=?1 OR uuid=?1", "s", u);
    free(u);
    return rc;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_QueueService_queryQueueItem(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "QueueItem", "SELECT queueNumber, customerNumber, tableId, queueTime, callCount FROM t_queue ORDER BY id", "");
}

/* ---------- PrinterInfoService ---------- */

/* printers are kept by MAC address (ip:port for network printers without one) */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_PrinterInfoService_addOrUpdatePrinter(JNIEnv *env, jobject thiz, jstring databasePath, jobject pi) {
    jintArray t;
    char *mac, tpl[512] = "";
    int i, n, rc;
    DB_OR(E_BIZ);
    if (!pi) return E_NULL_PARAM;
    mac = mc_gs(env, pi, "mac");
    if (!*mac) {
        char *ip = mc_gs(env, pi, "ip"), buf[128];
        snprintf(buf, sizeof buf, "%s:%lld", ip, mc_gi(env, pi, "port"));
        free(ip);
        free(mac);
        mac = strdup(buf);
        mc_ss(env, pi, "mac", mac);
    }
    t = mc_go(env, pi, "templates", "[I");
    n = t ? (*env)->GetArrayLength(env, t) : 0;
    for (i = 0; i < n && strlen(tpl) < sizeof tpl - 16; i++) {
        jint v;
        (*env)->GetIntArrayRegion(env, t, i, 1, &v);
        snprintf(tpl + strlen(tpl), sizeof tpl - strlen(tpl), "%s%d", i ? "," : "", v);
    }
    rc = mc_exec_obj(env, db, "INSERT OR REPLACE INTO t_printer(mac,model,name,bindID,ip,port,paperSize,printerType,categoryUUIDs,status)"
                              " VALUES(:mac,:model,:name,:bindID,:ip,:port,:paperSize,:printerType,:categoryUUIDs,:status)", pi);
    if (!rc) rc = mc_exec(db, "UPDATE t_printer SET templates=? WHERE mac=?", "ss", tpl, mac);
    free(mac);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_PrinterInfoService_deletePrinter(JNIEnv *env, jobject thiz, jstring databasePath, jstring uuid) {
    char *m = mc_str(env, uuid);
    int rc;
    DB_OR(E_BIZ);
    rc = mc_int(db, "SELECT COUNT(*) FROM t_printer WHERE mac=?", "s", m) ? mc_exec(db, "DELETE FROM t_printer WHERE mac=?", "s", m) : E_NO_SUCH_ITEM;
    free(m);
    return rc;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_PrinterInfoService_queryPrinterInfo(JNIEnv *env, jobject thiz, jstring databasePath) {
    jobjectArray a;
    int i, n;
    DB_OR(NULL);
    a = mc_arr(env, db, MODEL "PrinterInfo", "SELECT mac, model, name, bindID, ip, port, paperSize, printerType, categoryUUIDs, status FROM t_printer"
               " ORDER BY rowid", "");
    n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (i = 0; i < n; i++) {
        jobject p = (*env)->GetObjectArrayElement(env, a, i);
        char *mac = mc_gs(env, p, "mac"), *tpl = mc_text(db, "SELECT templates FROM t_printer WHERE mac=?", "s", mac), *s;
        int k = 0, cnt = tpl && *tpl ? 1 : 0;
        jintArray arr;
        for (s = tpl; s && *s; s++) if (*s == ',') cnt++;
        arr = (*env)->NewIntArray(env, cnt);
        for (s = tpl; cnt && s; k++) {
            jint v = atoi(s);
            (*env)->SetIntArrayRegion(env, arr, k, 1, &v);
            s = strchr(s, ',');
            if (s) s++;
        }
        mc_so(env, p, "templates", "[I", arr);
        free(mac); free(tpl);
        (*env)->DeleteLocalRef(env, arr);
        (*env)->DeleteLocalRef(env, p);
    }
    return a;
}
