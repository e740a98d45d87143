/* UserDataOpService (the per-user profile database) and BookInfoService. */
#include "modcore.h"

#include <stdlib.h>
#include <string.h>

#define P "Java_com_melvaren_lib_modcore_"
#define BOOKS_COLS "SELECT accountBooksId, accountBooksUri, roleUUID, status, interHost, isChain FROM t_account_books"

/* ---------- UserDataOpService ---------- */

/* insert: 1 = the book must be new, 0 = it must exist, 2 = either */

static int books_write(JNIEnv *env, jstring path, const char *sql, jstring id, jstring uri, jstring role,
                       int status, jstring host, jboolean chain, int insert) {
    sqlite3 *db = mc_db(env, path);
    char *a = mc_str(env, id), *b = mc_str(env, uri), *c = mc_str(env, role), *d = mc_str(env, host);
    int rc;
    if (!db) rc = E_BIZ;
    else if (!*a) rc = E_NULL_PARAM;
    else if (insert == 1 && mc_int(db, "SELECT COUNT(*) FROM t_account_books WHERE accountBooksId=?", "s", a)) rc = E_ALREADY_EXIST;
    else if (insert == 0 && !mc_int(db, "SELECT COUNT(*) FROM t_account_books WHERE accountBooksId=?", "s", a)) rc = E_NO_SUCH_ITEM;
    else rc = mc_exec(db, sql, "sssisi", a, b, c, status, d, chain ? 1 : 0);
    free(a); free(b); free(c); free(d);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_UserDataOpService_addAccountBooksInfo(JNIEnv *env, jobject thiz, jstring path, jstring booksId, jstring booksUri, jstring roleUUID, jint status, jstring interHost, jboolean isChain) {
    return books_write(env, path, "INSERT INTO t_account_books(accountBooksId,accountBooksUri,roleUUID,status,interHost,isChain) VALUES(?,?,?,?,?,?)",
                       booksId, booksUri, roleUUID, status, interHost, isChain, 1);
}

/* a book being joined waits for the owner's authorization: it is stored as connecting */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_UserDataOpService_addJoiningAccountBooksInfo(JNIEnv *env, jobject thiz, jstring path, jstring accountBooksId, jstring accountBooksUri, jstring roleUUID, jstring interHost, jboolean isChain) {
    return books_write(env, path, "INSERT OR REPLACE INTO t_account_books(accountBooksId,accountBooksUri,roleUUID,status,interHost,isChain) VALUES(?,?,?,?,?,?)",
                       accountBooksId, accountBooksUri, roleUUID, 2, interHost, isChain, 2);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_UserDataOpService_deleteAccountBooksInfo(JNIEnv *env, jobject thiz, jstring path, jstring accountBooksId) {
    sqlite3 *db = mc_db(env, path);
    char *id = mc_str(env, accountBooksId);
    int rc = db ? mc_exec(db, "DELETE FROM t_account_books WHERE accountBooksId=?", "s", id) : E_BIZ;
    free(id);
    return rc;
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_UserDataOpService_queryAccountBooksInfoNative__Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject thiz, jstring path, jstring accountBooksId) {
    sqlite3 *db = mc_db(env, path);
    char *id = mc_str(env, accountBooksId);
    jobject o = db ? mc_one(env, db, MODEL "AccountBooksInfo", BOOKS_COLS " WHERE accountBooksId=?", "s", id) : NULL;
    free(id);
    return o;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_UserDataOpService_queryAccountBooksInfoNative__Ljava_lang_String_2(JNIEnv *env, jobject thiz, jstring path) {
    sqlite3 *db = mc_db(env, path);
    return db ? mc_arr(env, db, MODEL "AccountBooksInfo", BOOKS_COLS " ORDER BY rowid", "") : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_UserDataOpService_queryAccountBooksInfoNative__Ljava_lang_String_2I(JNIEnv *env, jobject thiz, jstring path, jint status) {
    sqlite3 *db = mc_db(env, path);
    return db ? mc_arr(env, db, MODEL "AccountBooksInfo", BOOKS_COLS " WHERE status=? ORDER BY rowid", "i", status) : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_UserDataOpService_queryConnectedAccountBooksInfo(JNIEnv *env, jobject thiz, jstring path) {
    sqlite3 *db = mc_db(env, path);
    return db ? mc_arr(env, db, MODEL "AccountBooksInfo", BOOKS_COLS " WHERE status=3 ORDER BY rowid", "") : NULL;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_UserDataOpService_updateUserInfo(JNIEnv *env, jobject thiz, jstring path, jstring userId, jstring token, jstring nickname, jstring phone, jstring email, jstring avatarURL, jstring city, jstring property) {
    sqlite3 *db = mc_db(env, path);
    char *v[8];
    jstring in[8] = { userId, token, nickname, phone, email, avatarURL, city, property };
    int i, rc;
    if (!db) return E_BIZ;
    for (i = 0; i < 8; i++) v[i] = mc_str(env, in[i]);
    rc = mc_exec(db, "INSERT OR REPLACE INTO t_user_info(id,userId,token,nickname,phone,email,avatarUrl,city,job) VALUES(1,?,?,?,?,?,?,?,?)",
                 "ssssssss", v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
    for (i = 0; i < 8; i++) free(v[i]);
    return rc;
}

/* a book whose store was connected (or migrated) is listed as connected: status CONNECTED (3), as listAllBooks
 * pairs it with the disabled ones; every such book of the user is listed, not only the last */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_UserDataOpService_updateConnected(JNIEnv *env, jobject thiz, jstring path, jstring accountBooksId) {
    sqlite3 *db = mc_db(env, path);
    char *id = mc_str(env, accountBooksId);
    int rc;
    if (!db) { free(id); return E_BIZ; }
    if (!mc_int(db, "SELECT COUNT(*) FROM t_account_books WHERE accountBooksId=?", "s", id)) rc = E_NO_SUCH_ITEM;
    else rc = mc_exec(db, "UPDATE t_account_books SET status=3 WHERE accountBooksId=?", "s", id);
    free(id);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_UserDataOpService_updateAccountBooksInfo(JNIEnv *env, jobject thiz, jstring path, jstring booksId, jstring booksUri, jint status, jstring interHost, jboolean isChain) {
    sqlite3 *db = mc_db(env, path);
    char *a = mc_str(env, booksId), *b = mc_str(env, booksUri), *d = mc_str(env, interHost);
    int rc;
    if (!db) rc = E_BIZ;
    else if (!mc_int(db, "SELECT COUNT(*) FROM t_account_books WHERE accountBooksId=?", "s", a)) rc = E_NO_SUCH_ITEM;
    else rc = mc_exec(db, "UPDATE t_account_books SET accountBooksUri=?, status=?, interHost=?, isChain=? WHERE accountBooksId=?",
                      "sisis", b, status, d, isChain ? 1 : 0, a);
    free(a); free(b); free(d);
    return rc;
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_UserDataOpService_queryUserInfo(JNIEnv *env, jobject thiz, jstring path) {
    sqlite3 *db = mc_db(env, path);
    return db ? mc_one(env, db, MODEL "UserInfo", "SELECT userId, token, nickname, phone, email, avatarUrl, city, job FROM t_user_info WHERE id=1", "") : NULL;
}

/* ---------- BookInfoService ---------- */

static int book_write(JNIEnv *env, jstring path, int insert, jstring bookName, jstring bookAddress, jstring bookType,
                      jboolean neg, jstring shopImageName, jboolean high, jboolean low, double highV, double lowV,
                      int status, jstring telephone, jstring announcement, jstring bizHours) {
    sqlite3 *db = mc_db(env, path);
    char *a = mc_str(env, bookName), *b = mc_str(env, bookAddress), *c = mc_str(env, bookType), *d = mc_str(env, shopImageName),
         *e = mc_str(env, telephone), *f = mc_str(env, announcement), *g = mc_str(env, bizHours);
    int rc = E_BIZ;
    if (db) {
        if (insert || !mc_int(db, "SELECT COUNT(*) FROM t_book_info", "")) mc_exec(db, "INSERT OR IGNORE INTO t_book_info(id) VALUES(1)", "");
        rc = mc_exec(db, "UPDATE t_book_info SET bookName=?, bookAddress=?, bookType=?, enableNegativeInventory=?, shopImageName=?,"
                         " alertHighInventory=?, alertLowInventory=?, highInventoryValue=?, lowInventoryValue=?, bookStatus=?,"
                         " telephone=?, announcement=?, bizHours=? WHERE id=1",
                     "sssisiiddisss", a, b, c, neg ? 1 : 0, d, high ? 1 : 0, low ? 1 : 0, highV, lowV, status, e, f, g);
    }
    free(a); free(b); free(c); free(d); free(e); free(f); free(g);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_BookInfoService_addBookInfo(JNIEnv *env, jobject thiz, jstring databasePath, jstring bookName, jstring bookAddress, jstring bookType, jboolean enableNegativeInventory, jstring shopImageName, jboolean alertHighInventory, jboolean alertLowInventory, jdouble highInventoryValue, jdouble lowInventoryValue, jint bookStatus, jstring telephone, jstring announcement, jstring bizHours) {
    return book_write(env, databasePath, 1, bookName, bookAddress, bookType, enableNegativeInventory, shopImageName,
                      alertHighInventory, alertLowInventory, highInventoryValue, lowInventoryValue, bookStatus, telephone, announcement, bizHours);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_BookInfoService_updateBookInfo(JNIEnv *env, jobject thiz, jstring databasePath, jstring bookName, jstring bookAddress, jstring bookType, jboolean enableNegativeInventory, jstring shopImageName, jboolean alertHighInventory, jboolean alertLowInventory, jdouble highInventoryValue, jdouble lowInventoryValue, jint bookStatus, jstring telephone, jstring announcement, jstring bizHours) {
    return book_write(env, databasePath, 0, bookName, bookAddress, bookType, enableNegativeInventory, shopImageName,
                      alertHighInventory, alertLowInventory, highInventoryValue, lowInventoryValue, bookStatus, telephone, announcement, bizHours);
}

JNIEXPORT jobject JNICALL Java_com_melvaren_lib_modcore_BookInfoService_queryBookInfo(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    return db ? mc_one(env, db, MODEL "BookInfo",
                       "SELECT bookName, bookAddress, bookType, enableNegativeInventory, shopImageName, alertHighInventory, alertLowInventory,"
                       " highInventoryValue, lowInventoryValue, bookStatus, telephone, announcement, bizHours, shopMode FROM t_book_info WHERE id=1", "") : NULL;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_BookInfoService_saveLocalServerHost(JNIEnv *env, jobject thiz, jstring databasePath, jstring serverHost) {
    sqlite3 *db = mc_db(env, databasePath);
    char *h = mc_str(env, serverHost);
    int rc = db ? mc_exec(db, "INSERT OR REPLACE INTO t_meta(key,value) VALUES('local.server.host',?)", "s", h) : E_BIZ;
    free(h);
    return rc;
}

JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_BookInfoService_queryLocalServerHost(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    char *h = db ? mc_text(db, "SELECT value FROM t_meta WHERE key='local.server.host'", "") : NULL;
    jstring r = mc_jstr(env, h ? h : "");
    free(h);
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_BookInfoService_isLocalServerHost(JNIEnv *env, jobject thiz, jstring databasePath, jstring serverHost) {
    sqlite3 *db = mc_db(env, databasePath);
    char *h = mc_str(env, serverHost);
    int r = db && *h && mc_int(db, "SELECT COUNT(*) FROM t_meta WHERE key='local.server.host' AND value=?", "s", h);
    free(h);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_BookInfoService_queryShopMode(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    return db ? (jint) mc_int(db, "SELECT shopMode FROM t_book_info WHERE id=1", "") : 0;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_BookInfoService_updateShopMode(JNIEnv *env, jobject thiz, jstring databasePath, jint shopMode) {
    sqlite3 *db = mc_db(env, databasePath);
    if (!db) return E_BIZ;
    mc_exec(db, "INSERT OR IGNORE INTO t_book_info(id) VALUES(1)", "");
    return mc_exec(db, "UPDATE t_book_info SET shopMode=? WHERE id=1", "i", shopMode);
}

JNIEXPORT jobjectArray JNICALL Java_com_melvaren_lib_modcore_BookInfoService_queryReturnReason(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    return db ? mc_strarr(env, db, "SELECT reason FROM t_return_reason ORDER BY id", "") : NULL;
}

/* the list given replaces the stored one */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_BookInfoService_addOrUpdateReturnReason(JNIEnv *env, jobject thiz, jstring databasePath, jobjectArray array) {
    sqlite3 *db = mc_db(env, databasePath);
    int i, n, rc;
    if (!db) return E_BIZ;
    if (!array) return E_NULL_PARAM;
    n = (*env)->GetArrayLength(env, array);
    mc_begin(db);
    rc = mc_exec(db, "DELETE FROM t_return_reason", "");
    for (i = 0; i < n && rc == 0; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, array, i);
        char *r = mc_str(env, s);
        rc = mc_exec(db, "INSERT INTO t_return_reason(reason) VALUES(?)", "s", r);
        free(r);
        (*env)->DeleteLocalRef(env, s);
    }
    return mc_end(db, rc);
}
