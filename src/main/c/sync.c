/* SyncDataOpService and DatabaseService's sync natives, and PartitionService's keep-time.
 *
 * A store travels whole: a push writes a snapshot of every store table into the cache file the
 * sync agent names (an SQLite file with the same tables and a t_sync_meta table); the relay keeps
 * the last snapshot pushed and hands it to a pull, which replaces the store's tables with it (a
 * store with changes not pushed yet merges it in by row: see updatefrompull).
 * Triggers count every change in t_meta 'sync.rev' and note the key of each row changed since the
 * last push in t_sync_change (ins: the row was added here); 'sync.pushed.rev' is the count last pushed,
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

/* a row's key as SQL over the alias (NEW., OLD., s. or none): its primary key's columns quoted,
 * else all its columns */
static char *row_key(sqlite3 *db, const char *table, const char *alias) {
    return mc_text(db, "SELECT group_concat('quote(' || ?1 || name || ')', '||'',''||') FROM (SELECT name FROM"
                   " pragma_table_info(?2, 'main') WHERE pk > 0 OR NOT EXISTS(SELECT 1 FROM pragma_table_info(?2, 'main')"
                   " WHERE pk > 0) ORDER BY pk, cid)", "ss", alias, table);
}

/* called by mc_schema: change counting on every synced table, and the keys of the rows changed */
int mc_sync_triggers(sqlite3 *db) {
    static const char *ops[] = { "INSERT", "UPDATE", "DELETE" };
    char sql[2048], log[2][900];
    int i, k;
    if (mc_exec(db, "INSERT OR IGNORE INTO t_meta(key,value) VALUES('sync.rev','0')", "")) return E_BIZ;
    if (mc_exec(db, "CREATE TABLE IF NOT EXISTS t_sync_change(tbl TEXT, k TEXT, ins INT, rev INT, PRIMARY KEY(tbl, k))", "")) return E_BIZ;
    for (i = 0; SYNCED[i]; i++) {
        for (k = 0; k < 2; k++) {
            char *key = row_key(db, SYNCED[i], k ? "OLD." : "NEW.");
            if (!key) return E_BIZ;
            snprintf(log[k], sizeof log[k], "INSERT OR REPLACE INTO t_sync_change(tbl,k,ins,rev) SELECT '%s', %s, COALESCE((SELECT ins"
                     " FROM t_sync_change WHERE tbl='%s' AND k=%s), %d), CAST(value AS INTEGER) FROM t_meta WHERE key='sync.rev';",
                     SYNCED[i], key, SYNCED[i], key, !k);
            free(key);
        }
        for (k = 0; k < 3; k++) {
            snprintf(sql, sizeof sql, "CREATE TRIGGER IF NOT EXISTS r_%s_%s AFTER %s ON %s BEGIN UPDATE t_meta SET"
                     " value=CAST(value AS INTEGER)+1 WHERE key='sync.rev'; %s%s END", SYNCED[i], ops[k], ops[k], SYNCED[i],
                     k ? log[1] : log[0], k == 1 ? log[0] : "");
            if (sqlite3_exec(db, sql, NULL, NULL, NULL) != SQLITE_OK) return E_BIZ;
        }
    }
    return 0;
}

/* a new store counts as pushed until it changes */
void mc_sync_mark_clean(sqlite3 *db) {
    mc_exec(db, "INSERT OR REPLACE INTO t_meta(key,value) SELECT 'sync.pushed.rev', value FROM t_meta WHERE key='sync.rev'", "");
    mc_exec(db, "DELETE FROM t_sync_change", "");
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

/* a statement another thread is still stepping on the store keeps the snapshot file open until it ends */
static void detach(sqlite3 *db) {
    int n = 0;
    while (sqlite3_exec(db, "DETACH DATABASE snap", NULL, NULL, NULL) != SQLITE_OK && ++n < 100) sqlite3_sleep(20);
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
    mc_exec(db, "DELETE FROM t_sync_change WHERE rev<=?", "l", atoll(rev));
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

/* 1 = applied, 2 = local changes not pushed yet kept, the snapshot merged in (a push must follow),
 * 3 = nothing new, -2 = the snapshot could not be merged in, -4 = the snapshot is newer than this
 * library, -1 = the file can't be read */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_SyncDataOpService_updatefrompull(JNIEnv *env, jobject thiz, jstring databasePath, jstring table_name) {
    char *file = mc_str(env, table_name), *id = NULL, *local, sql[2048];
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
        /* local changes not pushed yet: the snapshot holds what this store last synced and the
         * other devices' changes since. A row changed here keeps its state; every other row takes
         * the snapshot's (or goes, where the snapshot has none) in the place (rowid) it had here, as
         * the store's first member is its owner (permission.c, repair_roles). A row another device
         * added under an id this store gave a row of its own too takes the next id. A push follows. */
        mc_exec(db, "CREATE TEMP TABLE changed AS SELECT * FROM main.t_sync_change", "");
        mc_begin(db);
        for (i = 0; SYNCED[i] && rc == 0; i++) {
            char *key, *skey, *pk, *cols;
            if (!mc_int(db, "SELECT COUNT(*) FROM snap.sqlite_master WHERE type='table' AND name=?", "s", SYNCED[i])) continue;
            key = row_key(db, SYNCED[i], "");
            skey = row_key(db, SYNCED[i], "s.");
            pk = mc_text(db, "SELECT name FROM pragma_table_info(?1, 'main') WHERE pk=1 AND (SELECT sql LIKE '%AUTOINCREMENT%'"
                         " FROM main.sqlite_master WHERE name=?1)", "s", SYNCED[i]);
            cols = mc_text(db, "SELECT group_concat(name) FROM pragma_table_info(?, 'main')", "s", SYNCED[i]);
            rc = mc_exec(db, "CREATE TEMP TABLE place(k PRIMARY KEY, r)", "");
            snprintf(sql, sizeof sql, "INSERT INTO temp.place SELECT %s, rowid FROM main.%s WHERE EXISTS(SELECT 1 FROM"
                     " pragma_table_info('%s', 'main') WHERE pk > 0)", key, SYNCED[i], SYNCED[i]);
            if (!rc) rc = mc_exec(db, sql, "");
            snprintf(sql, sizeof sql, "DELETE FROM main.%s WHERE %s NOT IN (SELECT k FROM temp.changed WHERE tbl=?)", SYNCED[i], key);
            if (!rc) rc = mc_exec(db, sql, "s", SYNCED[i]);
            /* rows new here come after the others, so none takes a place a row of the store comes back to */
            snprintf(sql, sizeof sql, "INSERT INTO main.%s(rowid,%s) SELECT (SELECT r FROM temp.place WHERE k=%s) AS r, s.* FROM snap.%s s"
                     " WHERE %s NOT IN (SELECT k FROM temp.changed WHERE tbl=?) ORDER BY r IS NULL, r", SYNCED[i], cols, skey,
                     SYNCED[i], skey);
            if (!rc) rc = mc_exec(db, sql, "s", SYNCED[i]);
            mc_exec(db, "DROP TABLE IF EXISTS temp.place", "");
            if (pk && !rc) {
                snprintf(sql, sizeof sql, "CREATE TEMP TABLE added AS SELECT * FROM snap.%s s WHERE %s IN (SELECT k FROM temp.changed"
                         " WHERE tbl=? AND ins=1)", SYNCED[i], skey);
                rc = mc_exec(db, sql, "s", SYNCED[i]);
                snprintf(sql, sizeof sql, "UPDATE temp.added SET %s=NULL", pk);
                if (!rc) rc = mc_exec(db, sql, "");
                snprintf(sql, sizeof sql, "INSERT INTO main.%s SELECT * FROM temp.added", SYNCED[i]);
                if (!rc) rc = mc_exec(db, sql, "");
                mc_exec(db, "DROP TABLE IF EXISTS temp.added", "");
            }
            free(key); free(skey); free(pk); free(cols);
        }
        /* the merge is no change of this store's own */
        if (!rc) rc = mc_exec(db, "DELETE FROM main.t_sync_change", "");
        if (!rc) rc = mc_exec(db, "INSERT INTO main.t_sync_change SELECT * FROM temp.changed", "");
        rc = mc_end(db, rc);
        mc_exec(db, "DROP TABLE IF EXISTS temp.changed", "");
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
