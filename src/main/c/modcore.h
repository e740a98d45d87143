/*
 * libmodcore: the store database engine behind com.melvaren.lib.modcore (JNI over SQLite).
 *
 * Every database (store book or user profile) is opened by path into a table of open
 * databases; each native looks its handle up by the path it is given. Java model objects are
 * read and built through JNI by field name: SQL columns carry the Java field names, so a row
 * fills an object (mc_fill) and an object binds the named parameters ":field" of a statement
 * (mc_exec_obj).
 */
#ifndef MODCORE_H
#define MODCORE_H

#include <jni.h>
#include <sqlite3.h>


/* the headers javac -h writes, where the build has them: they check every native signature here */
#if __has_include("com_melvaren_lib_modcore_AccountService.h")
#include "com_melvaren_lib_modcore_AccountService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_BaseServiceManager.h")
#include "com_melvaren_lib_modcore_BaseServiceManager.h"
#endif
#if __has_include("com_melvaren_lib_modcore_BookInfoService.h")
#include "com_melvaren_lib_modcore_BookInfoService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_CardDiscountService.h")
#include "com_melvaren_lib_modcore_CardDiscountService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_CategoryService.h")
#include "com_melvaren_lib_modcore_CategoryService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_ContactsService.h")
#include "com_melvaren_lib_modcore_ContactsService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_DatabaseService.h")
#include "com_melvaren_lib_modcore_DatabaseService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_DiningTableService.h")
#include "com_melvaren_lib_modcore_DiningTableService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_FinanceCalculateService.h")
#include "com_melvaren_lib_modcore_FinanceCalculateService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_ManifestService.h")
#include "com_melvaren_lib_modcore_ManifestService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_ModCoreDatabase.h")
#include "com_melvaren_lib_modcore_ModCoreDatabase.h"
#endif
#if __has_include("com_melvaren_lib_modcore_PartitionService.h")
#include "com_melvaren_lib_modcore_PartitionService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_PermissionService.h")
#include "com_melvaren_lib_modcore_PermissionService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_PrinterInfoService.h")
#include "com_melvaren_lib_modcore_PrinterInfoService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_ProductService.h")
#include "com_melvaren_lib_modcore_ProductService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_QueueService.h")
#include "com_melvaren_lib_modcore_QueueService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_SKUService.h")
#include "com_melvaren_lib_modcore_SKUService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_ServiceManager.h")
#include "com_melvaren_lib_modcore_ServiceManager.h"
#endif
#if __has_include("com_melvaren_lib_modcore_SyncDataOpService.h")
#include "com_melvaren_lib_modcore_SyncDataOpService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_TableUsageService.h")
#include "com_melvaren_lib_modcore_TableUsageService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_UnitService.h")
#include "com_melvaren_lib_modcore_UnitService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_UserDataOpService.h")
#include "com_melvaren_lib_modcore_UserDataOpService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_UtilityService.h")
#include "com_melvaren_lib_modcore_UtilityService.h"
#endif
#if __has_include("com_melvaren_lib_modcore_WarehouseService.h")
#include "com_melvaren_lib_modcore_WarehouseService.h"
#endif

#define MODEL "com/melvaren/lib/modcore/model/"

/* lib/modcore/model/MMRERROR */
#define E_BIZ (-1)
#define E_MANIFEST_UNBALANCE (-4)
#define E_NULL_PARAM (-7)
#define E_WRONG_MANIFEST_TYPE (-8)
#define E_WRONG_MANIFEST_ID (-9)
#define E_NO_SUCH_ACCOUNT (-10)
#define E_WRONG_PARAM (-13)
#define E_NO_BOM (-14)
#define E_INVENTORY_NOT_ENOUGH (-15)
#define E_NO_SUCH_PRODUCT (-16)
#define E_CANT_DELETE (-17)
#define E_NO_SUCH_ITEM (-18)
#define E_TABLE_USING (-21)
#define E_UNSUPPORT (-22)
#define E_BEGIN_FAIL (-23)
#define E_ALREADY_EXIST (-24)
#define E_SKU_INVENTORY_LOCK (-25)
#define E_BAR_CODE_DUPLICATED (-26)
#define E_WRONG_UUID (-27)

#define CORE_VERSION 30

/* db.c: open databases, strings, statements */
sqlite3 *mc_db(JNIEnv *env, jstring path);
char *mc_str(JNIEnv *env, jstring s);          /* malloc'd copy, "" for null */
jstring mc_jstr(JNIEnv *env, const char *s);    /* null for NULL */
void mc_uuid(char out[37]);
long long mc_now(void);
const char *mc_user(void);                      /* current user id, "0" when none */
int mc_book_of(const char *path, char *id, size_t idn, char *host, size_t hostn);
int mc_begin(sqlite3 *db);
int mc_end(sqlite3 *db, int rc);                /* commits when rc == 0, else rolls back; returns rc */

/* Statements take positional '?' parameters described by fmt:
 * s = const char*, i = int, l = long long, d = double. */
sqlite3_stmt *mc_prep(sqlite3 *db, const char *sql, const char *fmt, ...);
int mc_exec(sqlite3 *db, const char *sql, const char *fmt, ...);   /* 0 or E_BIZ */
long long mc_int(sqlite3 *db, const char *sql, const char *fmt, ...);
double mc_dbl(sqlite3 *db, const char *sql, const char *fmt, ...);
char *mc_text(sqlite3 *db, const char *sql, const char *fmt, ...); /* malloc'd or NULL */

/* Java objects */
jobject mc_new(JNIEnv *env, const char *cls);
void mc_fill(JNIEnv *env, jobject obj, sqlite3_stmt *st);
jobject mc_one(JNIEnv *env, sqlite3 *db, const char *cls, const char *sql, const char *fmt, ...);
jobjectArray mc_arr(JNIEnv *env, sqlite3 *db, const char *cls, const char *sql, const char *fmt, ...);
jobjectArray mc_strarr(JNIEnv *env, sqlite3 *db, const char *sql, const char *fmt, ...);
int mc_exec_obj(JNIEnv *env, sqlite3 *db, const char *sql, jobject obj);  /* binds :field */
int mc_has(JNIEnv *env, jobject obj, const char *name);
char *mc_gs(JNIEnv *env, jobject obj, const char *name);      /* String or String[] (joined by ',') */
long long mc_gi(JNIEnv *env, jobject obj, const char *name);  /* int/long/boolean */
double mc_gd(JNIEnv *env, jobject obj, const char *name);
void mc_ss(JNIEnv *env, jobject obj, const char *name, const char *v);
void mc_si(JNIEnv *env, jobject obj, const char *name, long long v);
void mc_sd(JNIEnv *env, jobject obj, const char *name, double v);
jobject mc_go(JNIEnv *env, jobject obj, const char *name, const char *sig);
void mc_so(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject v);
void mc_list_add(JNIEnv *env, jobject list, jobject item);
jobjectArray mc_list_arr(JNIEnv *env, const char *cls, jobject *items, int n);
char *mc_join(JNIEnv *env, jobjectArray arr);                 /* String[] -> "a,b" */
void mc_box_set(JNIEnv *env, jobject box, double v);          /* Double/Integer out-parameter */

/* schema.c */
int mc_schema(sqlite3 *db);
int mc_defaults(sqlite3 *db);
int mc_clear(sqlite3 *db);
int mc_add_well_known(sqlite3 *db, int which, const char *name);

/* permission.c */
int mc_add_role(sqlite3 *db, int kind, char out[37]);
void mc_log(sqlite3 *db, const char *desc);

/* sync.c */
int mc_sync_triggers(sqlite3 *db);
void mc_sync_mark_clean(sqlite3 *db);

/* products.c */
jobjectArray mc_sku_values(JNIEnv *env, sqlite3 *db, const char *joined);
void mc_sku_combo(sqlite3 *db, const char *goods, const char *skus, char out[37]);
jobjectArray mc_items_of(JNIEnv *env, sqlite3 *db, const char *where, const char *arg);
jobject mc_bom(JNIEnv *env, sqlite3 *db, long long id);

/* bills.c: stock and accounts shared with products and reports */
double mc_stock(sqlite3 *db, const char *goods, const char *sku, long long wh);
double mc_avg_cost(sqlite3 *db, const char *goods, const char *sku);
const char *mc_account_uuid(int which);
jobject mc_inventory_detail(JNIEnv *env, sqlite3 *db, const char *goods, const char *unit, long long wh);
jobject mc_manifest(JNIEnv *env, sqlite3 *db, const char *id);

/* well-known accounts (schema.c); the Java side names their uuids */
enum { ACC_CASH, ACC_CASH_BOX, ACC_BANK_CARD, ACC_WEIXIN, ACC_WEIXIN_SCAN, ACC_ALIPAY, ACC_ALIPAY_RECEIVE, ACC_WEIXIN_CMBC,
       ACC_ALIPAY_CMBC, ACC_AR, ACC_AP, ACC_ADVANCE, ACC_STORED_CARD, ACC_COUPON, ACC_BOX_FEE, ACC_SHIPPING_FEE,
       ACC_SERVICE_FEE, ACC_COMMISSION, ACC_GOODS_PAYMENT, ACC_INCOME, ACC_EXPENSE, ACC_COUNT };

/* default contacts and roles: the Java side names their uuids */
#define DEFAULT_CUSTOMER "BB3ED07C-23AC-4BC1-BE8D-5F9844005417"
#define DEFAULT_SUPPLIER "B7417C3A-2560-4592-B774-86167B8AEFF7"

#define FREE(p) do { free(p); (p) = NULL; } while (0)

#endif
