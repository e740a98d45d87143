/* PermissionService: roles with their 34 rights, book members and cash registers. */
#include "modcore.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* the rights in the order of PermissionService.updateRole */
static const char *RIGHTS[34] = {
    "canAddPurchaseManifest", "canAddShipmentManifest", "canReturnManifest", "canDeleteManifest", "displayCostPrice",
    "displayThisMonthPurchase", "displayInventory", "displayThisMonthShipment", "canTransferManifest",
    "canAssemblingManifest", "canDismountManifest", "canCountManifest", "displayPurchaseAnalysis",
    "displayShipmentAnalysis", "displayProfitAnalysis", "displayInventoryAnalysis", "displayCustomerAnalysis",
    "displayCashAccount", "displayEWalletAccount", "displayDebitAccount", "displayCreditAccount", "displayCustomer",
    "displaySupplier", "displayBookMember", "canModifyCategory", "canModifyGoods", "canModifyUnit", "canUsePrinter",
    "canModifySKU", "canModifySettlementSrv", "canModifyStoredCard", "canModifyWarehouse", "canModifyCashRegister",
    "canModifyRole" };

/* the built-in roles: their uuids and names are the ones the Java side uses (MemberActivity's role
 * wheel, RolePermissions); kind 1 is the owner, 2 the default role of new members */
static const struct { const char *uuid, *name; int kind; int rights[34]; } ROLES[] = {
    { "10A2AC84-F430-11E6-A00D-33E1647AF413", "老板", 1, { 1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1 } },
    { "05A7D86A-99B7-11E5-A26A-6D60D60F6875", "店长", 3, { 1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1 } },
    { "05AC9D96-99B7-11E5-A26A-6D60D60F6875", "店员", 2, { 0,1,1,0,0,0,1,1,0,0,0,0,0,0,0,0,0,1,1,0,0,1,0,0,0,0,0,1,0,0,0,0,0,0 } },
    { "4C30E94E-8E3D-11E7-AFB8-C3B2A62AC8DF", "股东", 3, { 1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1 } },
    { "58EEFC5C-8E3D-11E7-AFB8-C3B2A62AC8DF", "主管", 3, { 1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0 } },
    { "ED4FCFE6-C9B3-11E7-9F1A-676EF5535781", "收银员", 3, { 0,1,1,0,0,0,1,1,0,0,0,0,0,0,0,0,0,1,1,0,0,1,0,0,0,0,0,1,0,0,0,0,0,0 } },
    { "F67F4A6A-C9B3-11E7-9F1A-676EF5535781", "服务员", 3, { 0,1,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,0 } },
    { "05E8639C-C9B4-11E7-9F1A-676EF5535781", "咨客", 3, { 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0 } },
    { "FB2A29C2-C9B3-11E7-9F1A-676EF5535781", "财务", 3, { 0,0,0,0,1,1,1,1,0,0,0,0,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0,1,0,1,1,0,0,0 } },
    { "FF9FACAC-C9B3-11E7-9F1A-676EF5535781", "库管", 3, { 1,0,0,0,1,1,1,0,1,1,1,1,0,0,0,1,0,0,0,0,0,0,1,0,1,1,1,1,1,0,0,1,0,0 } },
};

#define MEMBER_COLS "SELECT userId, avatarUrl, nickname, roleUUID, phone, province, city, region, street, signature, remarks," \
    " post, star, email, extensionPhone, weixin, qq, type, commissionRate, salary, disable FROM t_book_member"

static char *role_cols(void) {
    static char sql[2048];
    int i;
    if (!sql[0]) {
        strcpy(sql, "SELECT roleUUID, roleName");
        for (i = 0; i < 34; i++) { strcat(sql, ", "); strcat(sql, RIGHTS[i]); }
        strcat(sql, " FROM t_role");
    }
    return sql;
}

static int add_builtin(sqlite3 *db, int r) {
    char sql[2048];
    int i;
    strcpy(sql, "INSERT OR IGNORE INTO t_role(roleUUID, roleName, roleKind");
    for (i = 0; i < 34; i++) { strcat(sql, ", "); strcat(sql, RIGHTS[i]); }
    strcat(sql, ") VALUES(?, ?, ?");
    for (i = 0; i < 34; i++) strcat(sql, ROLES[r].rights[i] ? ", 1" : ", 0");
    strcat(sql, ")");
    return mc_exec(db, sql, "ssi", ROLES[r].uuid, ROLES[r].name, ROLES[r].kind);
}

/* the built-in role of a kind (1 owner, 2 default for new members), created when missing; with
 * kind 0 every built-in role is created */
int mc_add_role(sqlite3 *db, int kind, char out[37]) {
    int r, rc = 0;
    for (r = 0; r < (int) (sizeof ROLES / sizeof ROLES[0]); r++) {
        if (kind && ROLES[r].kind != kind) continue;
        rc |= add_builtin(db, r);
        if (kind) { snprintf(out, 37, "%s", ROLES[r].uuid); break; }
    }
    return rc ? E_BIZ : 0;
}

void mc_log(sqlite3 *db, const char *desc) {
    mc_exec(db, "INSERT INTO t_log(userId,time,desc) VALUES(?,?,?)", "sls", mc_user(), mc_now(), desc);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_PermissionService_updateRole(JNIEnv *env, jobject thiz, jstring databasePath, jstring roleUUID, jstring roleName,
        jboolean r0, jboolean r1, jboolean r2, jboolean r3, jboolean r4, jboolean r5, jboolean r6, jboolean r7, jboolean r8,
        jboolean r9, jboolean r10, jboolean r11, jboolean r12, jboolean r13, jboolean r14, jboolean r15, jboolean r16,
        jboolean r17, jboolean r18, jboolean r19, jboolean r20, jboolean r21, jboolean r22, jboolean r23, jboolean r24,
        jboolean r25, jboolean r26, jboolean r27, jboolean r28, jboolean r29, jboolean r30, jboolean r31, jboolean r32, jboolean r33) {
    jboolean v[34] = { r0, r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, r12, r13, r14, r15, r16, r17, r18, r19, r20,
                       r21, r22, r23, r24, r25, r26, r27, r28, r29, r30, r31, r32, r33 };
    sqlite3 *db = mc_db(env, databasePath);
    char *uuid = mc_str(env, roleUUID), *name = mc_str(env, roleName), sql[2048], u[37];
    int i, rc;
    if (!db) { free(uuid); free(name); return E_BIZ; }
    if (!*uuid) { mc_uuid(u); free(uuid); uuid = strdup(u); }
    mc_begin(db);
    rc = mc_exec(db, "INSERT OR IGNORE INTO t_role(roleUUID) VALUES(?)", "s", uuid);
    strcpy(sql, "UPDATE t_role SET roleName=?");
    for (i = 0; i < 34; i++) sprintf(sql + strlen(sql), ", %s=%d", RIGHTS[i], v[i] ? 1 : 0);
    strcat(sql, " WHERE roleUUID=?");
    if (rc == 0) rc = mc_exec(db, sql, "ss", name, uuid);
    free(uuid); free(name);
    return mc_end(db, rc);
}

JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_PermissionService_getDefaultRoleUUID(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    char u[37] = "";
    if (!db || mc_add_role(db, 2, u)) return mc_jstr(env, "");
    return mc_jstr(env, u);
}

/* only the store's creator, its first member, is its owner: with no role (migrateAccountBooks
 * clears it) the creator gets the owner's role, and every other member with no role or given the
 * owner's role (a joiner by the owner's QR code, as its row reached this store) gets the default
 * role of new members */
static int repair_roles(sqlite3 *db) {
    char u[37];
    int rc = mc_add_role(db, 1, u);
    if (!rc) rc = mc_exec(db, "UPDATE t_book_member SET roleUUID=? WHERE rowid=(SELECT MIN(rowid) FROM t_book_member WHERE deleted=0)"
                              " AND roleUUID NOT IN (SELECT roleUUID FROM t_role)", "s", u);
    if (!rc) rc = mc_add_role(db, 2, u);
    if (!rc) rc = mc_exec(db, "UPDATE t_book_member SET roleUUID=? WHERE rowid<>(SELECT MIN(rowid) FROM t_book_member WHERE deleted=0)"
                              " AND (roleUUID NOT IN (SELECT roleUUID FROM t_role) OR roleUUID IN (SELECT roleUUID FROM t_role WHERE roleKind=1))", "s", u);
    return rc;
}

/* 0 when the user is a member of the book, whose members' roles are repaired */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_PermissionService_checkAndRepairPermission(JNIEnv *env, jobject thiz, jstring databasePath, jstring userId, jstring permissionName) {
    sqlite3 *db = mc_db(env, databasePath);
    char *id = mc_str(env, userId);
    int rc = E_BIZ;
    if (db && *id && mc_int(db, "SELECT COUNT(*) FROM t_book_member WHERE userId=? AND deleted=0", "s", id))
        rc = repair_roles(db);
    free(id);
    return rc;
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_PermissionService_queryRole(JNIEnv *env, jobject thiz, jstring databasePath, jstring roleUUID) {
    sqlite3 *db = mc_db(env, databasePath);
    char *id = mc_str(env, roleUUID), sql[2100];
    jobject o;
    snprintf(sql, sizeof sql, "%s WHERE roleUUID=?", role_cols());
    o = db ? mc_one(env, db, MODEL "Role", sql, "s", id) : NULL;
    free(id);
    return o;
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_PermissionService_queryRoleByUserId(JNIEnv *env, jobject thiz, jstring databasePath, jstring userId) {
    sqlite3 *db = mc_db(env, databasePath);
    char *id = mc_str(env, userId), sql[2200];
    jobject o;
    snprintf(sql, sizeof sql, "%s WHERE roleUUID=(SELECT roleUUID FROM t_book_member WHERE userId=? AND deleted=0)", role_cols());
    o = db ? mc_one(env, db, MODEL "Role", sql, "s", id) : NULL;
    free(id);
    return o;
}

JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_PermissionService_addDefaultManagerRole(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    char u[37] = "";
    if (!db || mc_add_role(db, 1, u)) return mc_jstr(env, "");
    return mc_jstr(env, u);
}

JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_PermissionService_addDefaultSalesClerkRole(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    char u[37] = "";
    if (!db || mc_add_role(db, 2, u)) return mc_jstr(env, "");
    return mc_jstr(env, u);
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_PermissionService_queryRoleNative(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    char sql[2100];
    snprintf(sql, sizeof sql, "%s ORDER BY roleKind=0, rowid", role_cols());
    return db ? mc_arr(env, db, MODEL "Role", sql, "") : NULL;
}

/* members are people (type 0); cash registers are devices (type 1) */
JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_PermissionService_queryBookMemberNative(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    return db ? mc_arr(env, db, MODEL "BookMember", MEMBER_COLS " WHERE deleted=0 AND type<>1 ORDER BY rowid", "") : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_PermissionService_queryCashRegister(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    return db ? mc_arr(env, db, MODEL "BookMember", MEMBER_COLS " WHERE deleted=0 AND type=1 ORDER BY rowid", "") : NULL;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_PermissionService_deleteBookMember(JNIEnv *env, jobject thiz, jstring databasePath, jstring userId) {
    sqlite3 *db = mc_db(env, databasePath);
    char *id = mc_str(env, userId);
    int rc;
    if (!db) rc = E_BIZ;
    else if (!mc_int(db, "SELECT COUNT(*) FROM t_book_member WHERE userId=? AND deleted=0", "s", id)) rc = E_NO_SUCH_ITEM;
    else rc = mc_exec(db, "UPDATE t_book_member SET deleted=1 WHERE userId=?", "s", id);
    free(id);
    return rc;
}

static int member_write(JNIEnv *env, jstring path, int insert, jstring *s, int star, int type, int commission, double salary) {
    sqlite3 *db = mc_db(env, path);
    char *v[16];
    int i, rc;
    if (!db) return E_BIZ;
    for (i = 0; i < 16; i++) v[i] = mc_str(env, s[i]);
    if (!*v[0]) rc = E_NULL_PARAM;
    else if (insert) {
        /* a member who left comes back under the same id */
        rc = mc_exec(db, "INSERT OR REPLACE INTO t_book_member(userId, avatarUrl, nickname, roleUUID, phone, province, city, region,"
                         " street, signature, remarks, post, star, email, extensionPhone, weixin, qq, type)"
                         " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", "ssssssssssssissssi",
                     v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], star, v[12], v[13], v[14], v[15], type);
    } else if (!mc_int(db, "SELECT COUNT(*) FROM t_book_member WHERE userId=? AND deleted=0", "s", v[0])) rc = E_NO_SUCH_ITEM;
    else
        rc = mc_exec(db, "UPDATE t_book_member SET avatarUrl=?, nickname=?, roleUUID=?, phone=?, province=?, city=?, region=?,"
                         " street=?, signature=?, remarks=?, post=?, star=?, email=?, extensionPhone=?, weixin=?, qq=?, type=?,"
                         " commissionRate=?, salary=? WHERE userId=?", "sssssssssssissssiids",
                     v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], star, v[12], v[13], v[14], v[15], type,
                     commission, salary, v[0]);
    /* a member written with no role gets one at once */
    if (!rc && !*v[3]) rc = repair_roles(db);
    for (i = 0; i < 16; i++) free(v[i]);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_PermissionService_addBookMember(JNIEnv *env, jobject thiz, jstring databasePath, jstring userId, jstring avatarUrl, jstring nickName, jstring roleUUID, jstring phone, jstring province, jstring city, jstring region, jstring street, jstring sign, jstring remark, jstring post, jint star, jstring mail, jstring extMobile, jstring weChat, jstring qq, jint type) {
    jstring s[16] = { userId, avatarUrl, nickName, roleUUID, phone, province, city, region, street, sign, remark, post, mail, extMobile, weChat, qq };
    return member_write(env, databasePath, 1, s, star, type, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_PermissionService_updateBookMember(JNIEnv *env, jobject thiz, jstring databasePath, jstring userId, jstring avatarUrl, jstring nickName, jstring roleUUID, jstring phone, jstring province, jstring city, jstring region, jstring street, jstring sign, jstring remark, jstring post, jint star, jstring mail, jstring extMobile, jstring weChat, jstring qq, jint type, jint commissionRate, jdouble salary) {
    jstring s[16] = { userId, avatarUrl, nickName, roleUUID, phone, province, city, region, street, sign, remark, post, mail, extMobile, weChat, qq };
    return member_write(env, databasePath, 0, s, star, type, commissionRate, salary);
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_PermissionService_queryBookMember(JNIEnv *env, jobject thiz, jstring databasePath, jstring userId) {
    sqlite3 *db = mc_db(env, databasePath);
    char *id = mc_str(env, userId);
    jobject o = db ? mc_one(env, db, MODEL "BookMember", MEMBER_COLS " WHERE userId=? AND deleted=0", "s", id) : NULL;
    free(id);
    return o;
}
