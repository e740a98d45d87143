/* SyncDataOpService and DatabaseService's sync natives, and PartitionService's keep-time.
 *
 * A store travels whole: a push writes a snapshot of every store table into the cache file the
 * sync agent names (an SQLite file with the same tables and a t_sync_meta table); the relay keeps
 * the last snapshot pushed and hands it to a pull, which replaces the store's tables with it (a
 * store with changes not pushed yet takes only the members and roles it lacks).
 * Triggers count every change in t_meta 'sync.rev'; 'sync.pushed.rev' is the count last pushed,
 * 'sync.snapshot' the id of the snapshot last pushed or pulled, 'sync.synced' whether the store
 * has been synced at all, 'partition.months' how many months of data the device keeps. The book.*
 * sync settings and other t_meta keys stay local. */
#include "modcore.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DB_OR(v) sqlite3 *db = mc_db(env, databasePath); if (!db) return v

static const char *SYNCED[] = { "t_book_info", "t_return_reason", "t_role", "t_book_member", "t_log", "t_unit", "t_category",
    "t_sku_type", "t_sku_value", "t_goods_sku", "t_sku_combo", "t_product", "t_product_unit", "t_product_item", "t_bom", "t_bom_item",
    "t_warehouse", "t_contacts", "t_account", "t_manifest", "t_manifest_item", "t_transaction", "t_pre_transaction",
    "t_card_discount", "t_table_region", "t_table_type", "t_dining_table", "t_table_usage", "t_queue", "t_printer", NULL };

/* called by mc_schema: change counting on every synced table */
int mc_sync_triggers(sqlite3 *db) {
    static const char *ops[] = { "INSERT", "UPDATE", "DELETE" };
    char sql[512];
    int i, k;
    if (mc_exec(db, "INSERT OR IGNORE INTO t_meta(key,value) VALUES('sync.rev','0')", "")) return E_BIZ;
    for (i = 0; SYNCED[i]; i++)
        for (k = 0; k < 3; k++) {
            snprintf(sql, sizeof sql, "CREATE TRIGGER IF NOT EXISTS r_%s_%s AFTER %s ON %s BEGIN UPDATE t_meta SET"
                     " value=CAST(value AS INTEGER)+1 WHERE key='sync.rev'; END", SYNCED[i], ops[k], ops[k], SYNCED[i]);
            if (sqlite3_exec(db, sql, NULL, NULL, NULL) != SQLITE_OK) return E_BIZ;
        }
    return 0;
}

/* a new store counts as pushed until it changes */
void mc_sync_mark_clean(sqlite3 *db) {
    mc_exec(db, "INSERT OR REPLACE INTO t_meta(key,value) SELECT 'sync.pushed.rev', value FROM t_meta WHERE key='sync.rev'", "");
}

static long long meta_int(sqlite3 *db, const char *key) {
    return mc_int(db, "SELECT CAST(value AS INTEGER) FROM t_meta WHERE key=?", "s", key);
}

static void meta_set(sqlite3 *db, const char *key, const char *value) {
    mc_exec(db, "INSERT OR REPLACE INTO t_meta(key,value) VALUES(?,?)", "ss", key, value);
}

static int attach(sqlite3 *db, const char *file) {
    return mc_exec(db, "ATTACH DATABASE ? AS snap", "s", file);
}

static void detach(sqlite3 *db) {
    mc_exec(db, "DETACH DATABASE snap", "");
}

/* ---------- SyncDataOpService ---------- */

/* a book.* setting kept in the store, else derived from the profile's row of the book: the relay
 * lives under the book's inter host (push and pull below it), the book is known by its id, and
 * each store file is its own node */
JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_SyncDataOpService_getSyncParam(JNIEnv *env, jobject thiz, jstring databasePath, jstring tableName) {
    char *k = mc_str(env, tableName), *v, *path = mc_str(env, databasePath), id[128], host[512], buf[600], node[37];
    jstring r;
    DB_OR(NULL);
    v = mc_text(db, "SELECT value FROM t_meta WHERE key=?", "s", k);
    if (!v && strcmp(k, "book.node") == 0) {
        mc_uuid(node);
        meta_set(db, "book.node", node);
        v = strdup(node);
    }
    if (!v && mc_book_of(path, id, sizeof id, host, sizeof host) && *host) {
        buf[0] = 0;
        if (strcmp(k, "book.uri") == 0) snprintf(buf, sizeof buf, "%s", id);
        else if (strcmp(k, "book.server") == 0) snprintf(buf, sizeof buf, "%s", host);
        else if (strcmp(k, "book.server.relay.push") == 0) snprintf(buf, sizeof buf, "%s/push", host);
        else if (strcmp(k, "book.server.relay.pull") == 0) snprintf(buf, sizeof buf, "%s/pull", host);
        v = strdup(buf);
    }
    r = mc_jstr(env, v ? v : "");
    free(k); free(v); free(path);
    return r;
}

/* 2 = nothing changed since the last push, -1 = the snapshot could not be written */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SyncDataOpService_preparePushData(JNIEnv *env, jobject thiz, jstring databasePath, jstring table_name) {
    char *file = mc_str(env, table_name), sql[256], id[37], rev[32];
    int i, rc;
    DB_OR(-1);
    if (mc_int(db, "SELECT COUNT(*) FROM t_meta WHERE key='sync.pushed.rev'", "") && meta_int(db, "sync.rev") == meta_int(db, "sync.pushed.rev")
        && meta_int(db, "sync.synced")) {
        free(file);
        return 2;
    }
    remove(file);
    if (attach(db, file)) { free(file); return -1; }
    rc = mc_exec(db, "CREATE TABLE snap.t_sync_meta(key TEXT PRIMARY KEY, value TEXT)", "");
    /* the snapshot is a store of its own: its tables keep their keys and defaults */
    for (i = 0; SYNCED[i] && rc == 0; i++) {
        char *def = mc_text(db, "SELECT sql FROM main.sqlite_master WHERE type='table' AND name=?", "s", SYNCED[i]);
        char *create = def ? malloc(strlen(def) + 8) : NULL, *at = def ? strstr(def, SYNCED[i]) : NULL;
        if (!at) rc = -1;
        else {
            snprintf(create, strlen(def) + 8, "%.*ssnap.%s", (int) (at - def), def, at);
            rc = sqlite3_exec(db, create, NULL, NULL, NULL) == SQLITE_OK ? 0 : -1;
            snprintf(sql, sizeof sql, "INSERT INTO snap.%s SELECT * FROM main.%s", SYNCED[i], SYNCED[i]);
            if (!rc) rc = mc_exec(db, sql, "");
        }
        free(def); free(create);
    }
    mc_uuid(id);
    snprintf(rev, sizeof rev, "%lld", meta_int(db, "sync.rev"));
    if (!rc) rc = mc_exec(db, "INSERT INTO snap.t_sync_meta(key,value) VALUES('snapshot',?),('rev',?),('core',?)", "ssi", id, rev, CORE_VERSION);
    detach(db);
    free(file);
    return rc ? -1 : 1;
}

/* the relay took the snapshot: it is now what the store last pushed */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SyncDataOpService_updateAfterPushNative(JNIEnv *env, jobject thiz, jstring databasePath, jstring table_name) {
    char *file = mc_str(env, table_name), *id = NULL, *rev = NULL;
    DB_OR(-1);
    if (attach(db, file) == 0) {
        id = mc_text(db, "SELECT value FROM snap.t_sync_meta WHERE key='snapshot'", "");
        rev = mc_text(db, "SELECT value FROM snap.t_sync_meta WHERE key='rev'", "");
        detach(db);
    }
    free(file);
    if (!id || !rev) { free(id); free(rev); return -1; }
    meta_set(db, "sync.snapshot", id);
    meta_set(db, "sync.pushed.rev", rev);
    meta_set(db, "sync.synced", "1");
    free(id); free(rev);
    return 1;
}

/* the pull request names the snapshot this store already has */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SyncDataOpService_preparePullData(JNIEnv *env, jobject thiz, jstring databasePath, jstring table_name, jint lastSyncTime) {
    char *file = mc_str(env, table_name), *id;
    int rc;
    DB_OR(-1);
    remove(file);
    if (attach(db, file)) { free(file); return -1; }
    id = mc_text(db, "SELECT value FROM t_meta WHERE key='sync.snapshot'", "");
    rc = mc_exec(db, "CREATE TABLE snap.t_sync_meta(key TEXT PRIMARY KEY, value TEXT)", "");
    if (!rc) rc = mc_exec(db, "INSERT INTO snap.t_sync_meta(key,value) VALUES('snapshot',?),('core',?)", "si", id ? id : "", CORE_VERSION);
    detach(db);
    free(file); free(id);
    return rc ? -1 : 1;
}

/* 1 = applied, 2 = local changes not pushed yet kept, the snapshot's new members taken (a push
 * must follow), 3 = nothing new, -2 = those members could not be taken, -4 = the snapshot is newer
 * than this library, -1 = the file can't be read */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SyncDataOpService_updatefrompull(JNIEnv *env, jobject thiz, jstring databasePath, jstring table_name) {
    char *file = mc_str(env, table_name), *id = NULL, *local, sql[256];
    int i, rc = 0;
    long long core;
    DB_OR(-1);
    if (attach(db, file)) { free(file); return -1; }
    free(file);
    id = mc_text(db, "SELECT value FROM snap.t_sync_meta WHERE key='snapshot'", "");
    core = mc_int(db, "SELECT CAST(value AS INTEGER) FROM snap.t_sync_meta WHERE key='core'", "");
    local = mc_text(db, "SELECT value FROM t_meta WHERE key='sync.snapshot'", "");
    if (!id) rc = -1;
    else if (core > CORE_VERSION) rc = -4;
    else if (local && strcmp(local, id) == 0) rc = 3;
    else if (meta_int(db, "sync.synced") && meta_int(db, "sync.rev") != meta_int(db, "sync.pushed.rev")) {
        /* local changes not pushed yet: the store keeps them, takes the members (and their roles)
         * that joined on other devices, which it has no other way to learn of, and pushes them on */
        rc = mc_exec(db, "INSERT OR IGNORE INTO main.t_role SELECT * FROM snap.t_role", "");
        if (!rc) rc = mc_exec(db, "INSERT OR IGNORE INTO main.t_book_member SELECT * FROM snap.t_book_member", "");
        if (!rc) meta_set(db, "sync.snapshot", id);
        rc = rc ? -2 : 2;
    }
    else {
        /* a store's first pull keeps the members it added since it was connected (a joining user's
         * own row), which the book's snapshot can't hold yet; the next push carries them */
        int first = !meta_int(db, "sync.synced");
        if (first) mc_exec(db, "CREATE TEMP TABLE kept AS SELECT * FROM main.t_book_member"
                           " WHERE userId NOT IN (SELECT userId FROM snap.t_book_member)", "");
        mc_begin(db);
        for (i = 0; SYNCED[i] && rc == 0; i++) {
            if (!mc_int(db, "SELECT COUNT(*) FROM snap.sqlite_master WHERE type='table' AND name=?", "s", SYNCED[i])) continue;
            snprintf(sql, sizeof sql, "DELETE FROM main.%s", SYNCED[i]);
            rc = mc_exec(db, sql, "");
            snprintf(sql, sizeof sql, "INSERT INTO main.%s SELECT * FROM snap.%s", SYNCED[i], SYNCED[i]);
            if (!rc) rc = mc_exec(db, sql, "");
        }
        rc = mc_end(db, rc);
        if (rc == 0) {
            meta_set(db, "sync.snapshot", id);
            mc_sync_mark_clean(db);
            meta_set(db, "sync.synced", "1");
            if (first) mc_exec(db, "INSERT OR IGNORE INTO main.t_book_member SELECT * FROM temp.kept", "");
            rc = 1;
        } else rc = -1;
        if (first) mc_exec(db, "DROP TABLE IF EXISTS temp.kept", "");
    }
    detach(db);
    free(id); free(local);
    return rc;
}

/* columns travel inside the whole snapshot: nothing to do on their own */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SyncDataOpService_preparePullColumn(JNIEnv *env, jobject thiz, jstring databasePath, jstring table_name) {
    DB_OR(-1);
    return 3;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SyncDataOpService_updateAfterPullColumn(JNIEnv *env, jobject thiz, jstring databasePath, jstring table_name) {
    DB_OR(-1);
    return 3;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DatabaseService_preparePushColumnData(JNIEnv *env, jobject thiz, jstring databasePath, jstring tableName) {
    DB_OR(-1);
    return 3;
}

/* the server's clock minus ours, kept for the record; (0, 0) clears it */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SyncDataOpService_adjustTimeNative(JNIEnv *env, jobject thiz, jstring databasePath, jlong startSyncTime, jlong subTime) {
    char buf[32];
    DB_OR(E_BIZ);
    snprintf(buf, sizeof buf, "%lld", (long long) (startSyncTime - subTime));
    meta_set(db, "time.offset", buf);
    return 0;
}

/* 0 = the store is not locked by a migration */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SyncDataOpService_checkMigrateNative(JNIEnv *env, jobject thiz, jstring databasePath) {
    DB_OR(E_BIZ);
    return (jint) meta_int(db, "migrate.lock");
}

/* after a sync the rows a store needs are put back where the snapshot lacks them */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DatabaseService_fixupDataAfterSync(JNIEnv *env, jobject thiz, jstring databasePath) {
    int rc;
    DB_OR(E_BIZ);
    mc_begin(db);
    rc = mc_end(db, mc_defaults(db));
    return rc;
}

/* ---------- PartitionService ---------- */

/* the store's keep-time in months on this device (0 the fastest mode, Integer.MAX_VALUE all) is
 * kept with the store; 0 = kept, E_BIZ = it could not be written */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_PartitionService_preservePartitionData(JNIEnv *env, jobject thiz, jstring databasePath, jint warehouseNumber) {
    DB_OR(E_BIZ);
    return mc_exec(db, "INSERT OR REPLACE INTO t_meta(key,value) VALUES('partition.months',?)", "i", (int) warehouseNumber);
}
