/* WarehouseService and ContactsService. */
#include "modcore.h"

#include <stdlib.h>
#include <string.h>

#define DB_OR(v) sqlite3 *db = mc_db(env, databasePath); if (!db) return v
#define WH_COLS "SELECT warehouseID, warehouseName, warehouseAddr, contactUUID, warehouseRemarks, warehouseStatus FROM t_warehouse"
#define CONTACT_COLS "SELECT uuid, name, phone, memo, address, company, companyAddress, avatar, birthday, gender, relationships," \
    " password, cardID, cardInternalID, cardDiscount, isWebMember FROM t_contacts"

/* ---------- WarehouseService ---------- */

static int wh_write(JNIEnv *env, jstring databasePath, int insert, jlong id, jstring name, jstring addr, jstring contact, jstring remarks, jint status) {
    char *n = mc_str(env, name), *a = mc_str(env, addr), *c = mc_str(env, contact), *r = mc_str(env, remarks);
    int rc;
    DB_OR(E_BIZ);
    if (!*n) rc = E_NULL_PARAM;
    else if (mc_int(db, "SELECT COUNT(*) FROM t_warehouse WHERE warehouseName=? AND deleted=0 AND warehouseID<>?", "sl", n, (long long) id))
        rc = E_ALREADY_EXIST;
    else if (insert) {
        if (id > 0 && mc_int(db, "SELECT COUNT(*) FROM t_warehouse WHERE warehouseID=?", "l", (long long) id)) rc = E_ALREADY_EXIST;
        else if (id > 0)
            rc = mc_exec(db, "INSERT INTO t_warehouse(warehouseID,warehouseName,warehouseAddr,contactUUID,warehouseRemarks,warehouseStatus)"
                             " VALUES(?,?,?,?,?,?)", "lssssi", (long long) id, n, a, c, r, status);
        else
            rc = mc_exec(db, "INSERT INTO t_warehouse(warehouseName,warehouseAddr,contactUUID,warehouseRemarks,warehouseStatus)"
                             " VALUES(?,?,?,?,?)", "ssssi", n, a, c, r, status);
    } else if (!mc_int(db, "SELECT COUNT(*) FROM t_warehouse WHERE warehouseID=? AND deleted=0", "l", (long long) id)) rc = E_NO_SUCH_ITEM;
    else rc = mc_exec(db, "UPDATE t_warehouse SET warehouseName=?, warehouseAddr=?, contactUUID=?, warehouseRemarks=?, warehouseStatus=?"
                          " WHERE warehouseID=?", "ssssil", n, a, c, r, status, (long long) id);
    free(n); free(a); free(c); free(r);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_WarehouseService_addWarehouse(JNIEnv *env, jobject thiz, jstring path, jlong warehouseID, jstring warehouseName, jstring warehouseAddr, jstring contactUUID, jstring warehouseRemarks, jint warehouseStatus) {
    return wh_write(env, path, 1, warehouseID, warehouseName, warehouseAddr, contactUUID, warehouseRemarks, warehouseStatus);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_WarehouseService_updateWarehouse(JNIEnv *env, jobject thiz, jstring path, jlong warehouseID, jstring warehouseName, jstring warehouseAddr, jstring contactUUID, jstring warehouseRemarks, jint warehouseStatus) {
    return wh_write(env, path, 0, warehouseID, warehouseName, warehouseAddr, contactUUID, warehouseRemarks, warehouseStatus);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_WarehouseService_addMMRWarehouse(JNIEnv *env, jobject thiz, jstring path) {
    sqlite3 *db = mc_db(env, path);
    return db ? mc_exec(db, "INSERT OR IGNORE INTO t_warehouse(warehouseID,warehouseName) VALUES(1,'默认仓库')", "") : E_BIZ;
}

static int wh_used(sqlite3 *db, long long id) {
    return id == 1 || mc_int(db, "SELECT COUNT(*) FROM v_stock WHERE warehouseID=?", "l", id) > 0
        || mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE deleted=0 AND (sourceWarehouseID=?1 OR targetWarehouseID=?1)", "l", id) > 0;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_WarehouseService_deleteWarehouse(JNIEnv *env, jobject thiz, jstring databasePath, jlong warehouseID) {
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_warehouse WHERE warehouseID=? AND deleted=0", "l", (long long) warehouseID)) return E_NO_SUCH_ITEM;
    if (wh_used(db, warehouseID)) return E_CANT_DELETE;
    return mc_exec(db, "UPDATE t_warehouse SET deleted=1 WHERE warehouseID=?", "l", (long long) warehouseID);
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_WarehouseService_queryWarehouse__Ljava_lang_String_2J(JNIEnv *env, jobject thiz, jstring databasePath, jlong warehouseID) {
    DB_OR(NULL);
    return mc_one(env, db, MODEL "Warehouse", WH_COLS " WHERE warehouseID=? AND deleted=0", "l", (long long) warehouseID);
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_WarehouseService_queryWarehouse__Ljava_lang_String_2(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "Warehouse", WH_COLS " WHERE deleted=0 ORDER BY warehouseID", "");
}

JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_WarehouseService_isWarehouseCanBeDeleted(JNIEnv *env, jobject thiz, jstring databasePath, jlong warehouseID) {
    DB_OR(JNI_FALSE);
    return wh_used(db, warehouseID) ? JNI_FALSE : JNI_TRUE;
}

/* ---------- ContactsService ---------- */

#define CONTACT_SET "name=:name, phone=:phone, memo=:memo, address=:address, company=:company, companyAddress=:companyAddress," \
    " avatar=:avatar, birthday=:birthday, gender=:gender, relationships=:relationships, password=:password, cardID=:cardID," \
    " cardInternalID=:cardInternalID, cardDiscount=:cardDiscount, isWebMember=(:uuid LIKE 'WEB-%')"

/* inserts the contact, giving it a uuid (written back) when it has none */
static int add_contact(JNIEnv *env, sqlite3 *db, jobject c) {
    char *u = mc_gs(env, c, "uuid"), nu[37];
    int rc;
    if (!*u) { mc_uuid(nu); mc_ss(env, c, "uuid", nu); }
    else if (mc_int(db, "SELECT COUNT(*) FROM t_contacts WHERE uuid=? AND deleted=0", "s", u)) { free(u); return E_ALREADY_EXIST; }
    free(u);
    rc = mc_exec_obj(env, db, "INSERT OR REPLACE INTO t_contacts(uuid, name, phone, memo, address, company, companyAddress, avatar,"
                              " birthday, gender, relationships, password, cardID, cardInternalID, cardDiscount, isWebMember, createTime)"
                              " VALUES(:uuid, :name, :phone, :memo, :address, :company, :companyAddress, :avatar, :birthday, :gender,"
                              " :relationships, :password, :cardID, :cardInternalID, :cardDiscount, :uuid LIKE 'WEB-%', strftime('%s','now'))", c);
    return rc;
}

static int update_contact(JNIEnv *env, sqlite3 *db, jobject c) {
    char *u = mc_gs(env, c, "uuid");
    int rc;
    if (!mc_int(db, "SELECT COUNT(*) FROM t_contacts WHERE uuid=? AND deleted=0", "s", u)) rc = E_NO_SUCH_ITEM;
    else rc = mc_exec_obj(env, db, "UPDATE t_contacts SET " CONTACT_SET " WHERE uuid=:uuid", c);
    free(u);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ContactsService_addContacts(JNIEnv *env, jobject thiz, jstring databasePath, jobject contacts) {
    DB_OR(E_BIZ);
    if (!contacts) return E_NULL_PARAM;
    return add_contact(env, db, contacts);
}

static int contact_used(sqlite3 *db, const char *u) {
    return mc_int(db, "SELECT isDefault FROM t_contacts WHERE uuid=?", "s", u) > 0
        || mc_int(db, "SELECT COUNT(*) FROM t_manifest WHERE deleted=0 AND (buyerUUID=?1 OR sellerUUID=?1)", "s", u) > 0
        || mc_int(db, "SELECT COUNT(*) FROM t_transaction WHERE counterPartyUUID=?", "s", u) > 0;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ContactsService_deleteContacts(JNIEnv *env, jobject thiz, jstring databasePath, jstring uuid) {
    char *u = mc_str(env, uuid);
    int rc;
    DB_OR(E_BIZ);
    if (!mc_int(db, "SELECT COUNT(*) FROM t_contacts WHERE uuid=? AND deleted=0", "s", u)) rc = E_NO_SUCH_ITEM;
    else if (contact_used(db, u)) rc = E_CANT_DELETE;
    else rc = mc_exec(db, "UPDATE t_contacts SET deleted=1 WHERE uuid=?", "s", u);
    free(u);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ContactsService_updateContacts(JNIEnv *env, jobject thiz, jstring databasePath, jobject contacts) {
    DB_OR(E_BIZ);
    if (!contacts) return E_NULL_PARAM;
    return update_contact(env, db, contacts);
}

/* the store's own contacts that are not yet members on the server (whose uuids start with WEB-) */
JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ContactsService_queryLocalContacts(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_arr(env, db, MODEL "Contacts", CONTACT_COLS " WHERE deleted=0 AND isDefault=0 AND isWebMember=0 ORDER BY rowid", "");
}

/* a page of contacts matching the text, of the relationship given ("" = any); defaults first */
JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ContactsService_queryContacts(JNIEnv *env, jobject thiz, jstring databasePath, jint locaction, jint length, jstring searchCritt, jstring sortCrit) {
    char *t = mc_str(env, searchCritt), *r = mc_str(env, sortCrit);
    jobjectArray a;
    DB_OR(NULL);
    a = mc_arr(env, db, MODEL "Contacts", CONTACT_COLS " WHERE deleted=0 AND (?1='' OR name LIKE '%'||?1||'%' OR phone LIKE '%'||?1||'%'"
               " OR company LIKE '%'||?1||'%' OR cardID=?1) AND (?2='' OR instr(','||relationships||',', ','||?2||',')>0)"
               " ORDER BY isDefault=0, rowid LIMIT ?3 OFFSET ?4", "ssii", t, r, length > 0 ? length : -1, locaction > 0 ? locaction : 0);
    free(t); free(r);
    return a;
}

JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_ContactsService_isContactsCanBeDeleted(JNIEnv *env, jobject thiz, jstring databasePath, jstring unitName) {
    char *u = mc_str(env, unitName);
    int ok;
    DB_OR(JNI_FALSE);
    ok = !contact_used(db, u);
    free(u);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ContactsService_addOrUpdateContacts(JNIEnv *env, jobject thiz, jstring databasePath, jobject contacts) {
    char *u;
    int rc;
    DB_OR(E_BIZ);
    if (!contacts) return E_NULL_PARAM;
    u = mc_gs(env, contacts, "uuid");
    rc = *u && mc_int(db, "SELECT COUNT(*) FROM t_contacts WHERE uuid=? AND deleted=0", "s", u) ? update_contact(env, db, contacts)
                                                                                            : add_contact(env, db, contacts);
    free(u);
    return rc;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_ContactsService_getAvailableRelationship(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(NULL);
    return mc_strarr(env, db, "WITH RECURSIVE s(v, rest) AS (SELECT '', relationships||',' FROM t_contacts WHERE deleted=0"
                              " UNION ALL SELECT substr(rest,1,instr(rest,',')-1), substr(rest,instr(rest,',')+1) FROM s WHERE rest<>'')"
                              " SELECT v FROM (SELECT '客户' AS v, 0 AS o UNION SELECT '供应商', 1 UNION SELECT v, 2 FROM s WHERE v<>'')"
                              " GROUP BY v ORDER BY MIN(o), v", "");
}

/* a local contact becomes the member given: bills, ledger and card balance move to the member */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ContactsService_transform(JNIEnv *env, jobject thiz, jstring databasePath, jobject oriContacts, jobject desContacts, jdouble exchange) {
    char *o, *d;
    int rc;
    DB_OR(E_BIZ);
    if (!oriContacts || !desContacts) return E_NULL_PARAM;
    o = mc_gs(env, oriContacts, "uuid");
    if (!mc_int(db, "SELECT COUNT(*) FROM t_contacts WHERE uuid=? AND deleted=0", "s", o)) { free(o); return E_NO_SUCH_ITEM; }
    mc_begin(db);
    d = mc_gs(env, desContacts, "uuid");
    rc = *d && mc_int(db, "SELECT COUNT(*) FROM t_contacts WHERE uuid=?", "s", d) ? update_contact(env, db, desContacts) : add_contact(env, db, desContacts);
    free(d);
    d = mc_gs(env, desContacts, "uuid");
    if (!rc) rc = mc_exec(db, "UPDATE t_manifest SET buyerUUID=? WHERE buyerUUID=?", "ss", d, o);
    if (!rc) rc = mc_exec(db, "UPDATE t_manifest SET sellerUUID=? WHERE sellerUUID=?", "ss", d, o);
    if (!rc) rc = mc_exec(db, "UPDATE t_transaction SET counterPartyUUID=? WHERE counterPartyUUID=?", "ss", d, o);
    if (!rc) rc = mc_exec(db, "UPDATE t_contacts SET deleted=1 WHERE uuid=?", "s", o);
    free(o); free(d);
    return mc_end(db, rc);
}

/* the contact with the same phone is updated, else one is added; its uuid is returned */
JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_ContactsService_addOrUpdateContactsByPhone(JNIEnv *env, jobject thiz, jstring databasePath, jobject contacts) {
    char *phone, *old;
    int rc;
    jstring r;
    DB_OR(NULL);
    if (!contacts) return NULL;
    phone = mc_gs(env, contacts, "phone");
    old = *phone ? mc_text(db, "SELECT uuid FROM t_contacts WHERE phone=? AND deleted=0 ORDER BY rowid LIMIT 1", "s", phone) : NULL;
    if (old) { mc_ss(env, contacts, "uuid", old); rc = update_contact(env, db, contacts); }
    else rc = add_contact(env, db, contacts);
    free(phone); free(old);
    if (rc) return NULL;
    old = mc_gs(env, contacts, "uuid");
    r = mc_jstr(env, old);
    free(old);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_ContactsService_queryContactsByCardInternalID(JNIEnv *env, jobject thiz, jstring databasePath, jlong cardInternalID) {
    DB_OR(NULL);
    return mc_one(env, db, MODEL "Contacts", CONTACT_COLS " WHERE cardInternalID=? AND deleted=0", "l", (long long) cardInternalID);
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_ContactsService_queryContactsByUUID(JNIEnv *env, jobject thiz, jstring databasePath, jstring uuid) {
    char *u = mc_str(env, uuid);
    jobject o;
    DB_OR(NULL);
    o = mc_one(env, db, MODEL "Contacts", CONTACT_COLS " WHERE uuid=?", "s", u);
    free(u);
    return o;
}
