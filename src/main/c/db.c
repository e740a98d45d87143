/* The table of open databases, JNI helpers and the database-level natives. */
#include "modcore.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

/* ---------- open databases by path ---------- */

struct opendb { char *path; sqlite3 *db; struct opendb *next; };
static struct opendb *opened;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char current_user[64] = "0";

static sqlite3 *find_db(const char *path) {
    struct opendb *o;
    for (o = opened; o; o = o->next)
        if (strcmp(o->path, path) == 0) return o->db;
    return NULL;
}

sqlite3 *mc_db(JNIEnv *env, jstring path) {
    char *p = mc_str(env, path);
    sqlite3 *db;
    pthread_mutex_lock(&lock);
    db = find_db(p);
    pthread_mutex_unlock(&lock);
    free(p);
    return db;
}

static int open_db(const char *path) {
    sqlite3 *db;
    struct opendb *o;
    int rc = 0;
    pthread_mutex_lock(&lock);
    if (find_db(path)) { pthread_mutex_unlock(&lock); return 1; }
    if (sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, NULL) != SQLITE_OK) {
        sqlite3_close(db);
        pthread_mutex_unlock(&lock);
        return 0;
    }
    sqlite3_busy_timeout(db, 5000);
    if (mc_schema(db) == 0) {
        /* a new database gets its default rows once, when no version is stored yet */
        if (mc_int(db, "SELECT COUNT(*) FROM t_meta WHERE key='db.version'", "") == 0) {
            mc_begin(db);
            rc = mc_end(db, mc_defaults(db));
            if (rc == 0)
                rc = mc_exec(db, "INSERT OR REPLACE INTO t_meta(key,value) VALUES('db.version',?)", "i", CORE_VERSION);
        }
    } else rc = -1;
    if (rc != 0) { sqlite3_close(db); pthread_mutex_unlock(&lock); return 0; }
    o = calloc(1, sizeof *o);
    o->path = strdup(path);
    o->db = db;
    o->next = opened;
    opened = o;
    pthread_mutex_unlock(&lock);
    return 1;
}

static int close_db(const char *path) {
    struct opendb **pp, *o;
    pthread_mutex_lock(&lock);
    for (pp = &opened; *pp; pp = &(*pp)->next) {
        if (strcmp((*pp)->path, path) == 0) {
            o = *pp;
            *pp = o->next;
            sqlite3_close_v2(o->db);
            free(o->path);
            free(o);
            pthread_mutex_unlock(&lock);
            return 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return E_BIZ;
}

const char *mc_user(void) { return current_user; }

/* the connected-book row of an open profile database that names this book: the book's id is a
 * directory of its path (books/<id>/...) */
int mc_book_of(const char *path, char *id, size_t idn, char *host, size_t hostn) {
    struct opendb *o;
    int found = 0;
    pthread_mutex_lock(&lock);
    for (o = opened; o && !found; o = o->next) {
        sqlite3_stmt *st;
        if (strcmp(o->path, path) == 0) continue;
        if (sqlite3_prepare_v2(o->db, "SELECT accountBooksId, interHost FROM t_account_books WHERE accountBooksId<>''"
                                      " AND instr(?, '/'||accountBooksId||'/')>0", -1, &st, NULL) != SQLITE_OK) continue;
        sqlite3_bind_text(st, 1, path, -1, SQLITE_TRANSIENT);
        if (sqlite3_step(st) == SQLITE_ROW) {
            snprintf(id, idn, "%s", (const char *) sqlite3_column_text(st, 0));
            snprintf(host, hostn, "%s", (const char *) sqlite3_column_text(st, 1));
            found = 1;
        }
        sqlite3_finalize(st);
    }
    pthread_mutex_unlock(&lock);
    return found;
}

/* ---------- strings, ids, time ---------- */

char *mc_str(JNIEnv *env, jstring s) {
    const char *c;
    char *r;
    if (!s) return strdup("");
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

jstring mc_jstr(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

void mc_uuid(char out[37]) {
    unsigned char b[16];
    FILE *f = fopen("/dev/urandom", "rb");
    int i;
    if (!f || fread(b, 1, 16, f) != 16) {
        struct timeval tv;
        gettimeofday(&tv, NULL);
        srand((unsigned) (tv.tv_sec ^ tv.tv_usec ^ (long) out));
        for (i = 0; i < 16; i++) b[i] = (unsigned char) rand();
    }
    if (f) fclose(f);
    b[6] = (b[6] & 0x0f) | 0x40;
    b[8] = (b[8] & 0x3f) | 0x80;
    snprintf(out, 37, "%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
             b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
}

long long mc_now(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec;
}

int mc_begin(sqlite3 *db) { return sqlite3_exec(db, "BEGIN IMMEDIATE", NULL, NULL, NULL) == SQLITE_OK ? 0 : E_BIZ; }

int mc_end(sqlite3 *db, int rc) {
    sqlite3_exec(db, rc == 0 ? "COMMIT" : "ROLLBACK", NULL, NULL, NULL);
    return rc;
}

/* ---------- statements ---------- */

static void bindv(sqlite3_stmt *st, const char *fmt, va_list ap) {
    int i;
    for (i = 0; fmt && fmt[i]; i++) {
        switch (fmt[i]) {
        case 's': { const char *s = va_arg(ap, const char *); sqlite3_bind_text(st, i + 1, s ? s : "", -1, SQLITE_TRANSIENT); break; }
        case 'i': sqlite3_bind_int64(st, i + 1, va_arg(ap, int)); break;
        case 'l': sqlite3_bind_int64(st, i + 1, va_arg(ap, long long)); break;
        case 'd': sqlite3_bind_double(st, i + 1, va_arg(ap, double)); break;
        }
    }
}

static sqlite3_stmt *prepv(sqlite3 *db, const char *sql, const char *fmt, va_list ap) {
    sqlite3_stmt *st = NULL;
    if (!db || sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) {
        if (db) fprintf(stderr, "modcore: %s\n  in: %s\n", sqlite3_errmsg(db), sql);
        return NULL;
    }
    if ((int) strlen(fmt ? fmt : "") != sqlite3_bind_parameter_count(st))
        fprintf(stderr, "modcore: %d parameters given for %d in: %s\n", (int) strlen(fmt ? fmt : ""), sqlite3_bind_parameter_count(st), sql);
    bindv(st, fmt, ap);
    return st;
}

sqlite3_stmt *mc_prep(sqlite3 *db, const char *sql, const char *fmt, ...) {
    va_list ap;
    sqlite3_stmt *st;
    va_start(ap, fmt);
    st = prepv(db, sql, fmt, ap);
    va_end(ap);
    return st;
}

int mc_exec(sqlite3 *db, const char *sql, const char *fmt, ...) {
    va_list ap;
    sqlite3_stmt *st;
    int rc;
    va_start(ap, fmt);
    st = prepv(db, sql, fmt, ap);
    va_end(ap);
    if (!st) return E_BIZ;
    rc = sqlite3_step(st);
    if (rc != SQLITE_DONE && rc != SQLITE_ROW) fprintf(stderr, "modcore: %s\n  in: %s\n", sqlite3_errmsg(db), sql);
    sqlite3_finalize(st);
    return rc == SQLITE_DONE || rc == SQLITE_ROW ? 0 : E_BIZ;
}

long long mc_int(sqlite3 *db, const char *sql, const char *fmt, ...) {
    va_list ap;
    sqlite3_stmt *st;
    long long v = 0;
    va_start(ap, fmt);
    st = prepv(db, sql, fmt, ap);
    va_end(ap);
    if (!st) return 0;
    if (sqlite3_step(st) == SQLITE_ROW) v = sqlite3_column_int64(st, 0);
    sqlite3_finalize(st);
    return v;
}

double mc_dbl(sqlite3 *db, const char *sql, const char *fmt, ...) {
    va_list ap;
    sqlite3_stmt *st;
    double v = 0;
    va_start(ap, fmt);
    st = prepv(db, sql, fmt, ap);
    va_end(ap);
    if (!st) return 0;
    if (sqlite3_step(st) == SQLITE_ROW) v = sqlite3_column_double(st, 0);
    sqlite3_finalize(st);
    return v;
}

char *mc_text(sqlite3 *db, const char *sql, const char *fmt, ...) {
    va_list ap;
    sqlite3_stmt *st;
    char *v = NULL;
    va_start(ap, fmt);
    st = prepv(db, sql, fmt, ap);
    va_end(ap);
    if (!st) return NULL;
    if (sqlite3_step(st) == SQLITE_ROW && sqlite3_column_type(st, 0) != SQLITE_NULL)
        v = strdup((const char *) sqlite3_column_text(st, 0));
    sqlite3_finalize(st);
    return v;
}

/* ---------- fields by name ---------- */

/* Field types are found by trying the JNI signatures a model field may have; results (also
 * "no such field") are cached per class. */
static const char *SIGS[] = { "Ljava/lang/String;", "I", "D", "Z", "J", "[Ljava/lang/String;", "F", NULL };

struct fcache { jclass cls; char name[64]; const char *sig; jfieldID fid; struct fcache *next; };
static struct fcache *fields;

static const char *field(JNIEnv *env, jobject obj, const char *name, jfieldID *fid) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    struct fcache *f;
    int i;
    pthread_mutex_lock(&lock);
    for (f = fields; f; f = f->next) {
        if (strcmp(f->name, name) == 0 && (*env)->IsSameObject(env, f->cls, cls)) {
            pthread_mutex_unlock(&lock);
            (*env)->DeleteLocalRef(env, cls);
            *fid = f->fid;
            return f->sig;
        }
    }
    pthread_mutex_unlock(&lock);
    f = calloc(1, sizeof *f);
    snprintf(f->name, sizeof f->name, "%s", name);
    for (i = 0; SIGS[i]; i++) {
        f->fid = (*env)->GetFieldID(env, cls, name, SIGS[i]);
        if (f->fid) { f->sig = SIGS[i]; break; }
        (*env)->ExceptionClear(env);
    }
    f->cls = (*env)->NewGlobalRef(env, cls);
    (*env)->DeleteLocalRef(env, cls);
    pthread_mutex_lock(&lock);
    f->next = fields;
    fields = f;
    pthread_mutex_unlock(&lock);
    *fid = f->fid;
    return f->sig;
}

int mc_has(JNIEnv *env, jobject obj, const char *name) {
    jfieldID fid;
    return obj && field(env, obj, name, &fid) != NULL;
}

char *mc_join(JNIEnv *env, jobjectArray arr) {
    size_t len = 1, n, i;
    char *r;
    if (!arr) return strdup("");
    n = (*env)->GetArrayLength(env, arr);
    r = calloc(1, 1);
    for (i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, arr, i);
        char *c = mc_str(env, s);
        if (*c) {
            r = realloc(r, len + strlen(c) + 1);
            if (len > 1) strcat(r, ",");
            strcat(r, c);
            len = strlen(r) + 1;
        }
        free(c);
        (*env)->DeleteLocalRef(env, s);
    }
    return r;
}

static jobjectArray split(JNIEnv *env, const char *s) {
    jclass scls = (*env)->FindClass(env, "java/lang/String");
    int n = 0, i = 0;
    const char *p;
    jobjectArray arr;
    if (s && *s) for (n = 1, p = s; *p; p++) if (*p == ',') n++;
    arr = (*env)->NewObjectArray(env, n, scls, NULL);
    for (p = s; n && p; i++) {
        const char *e = strchr(p, ',');
        size_t l = e ? (size_t) (e - p) : strlen(p);
        char *part = strndup(p, l);
        jstring js = (*env)->NewStringUTF(env, part);
        (*env)->SetObjectArrayElement(env, arr, i, js);
        (*env)->DeleteLocalRef(env, js);
        free(part);
        p = e ? e + 1 : NULL;
    }
    (*env)->DeleteLocalRef(env, scls);
    return arr;
}

char *mc_gs(JNIEnv *env, jobject obj, const char *name) {
    jfieldID fid;
    const char *sig;
    char buf[64];
    jobject v;
    char *r;
    if (!obj || !(sig = field(env, obj, name, &fid))) return strdup("");
    switch (sig[0]) {
    case 'L': v = (*env)->GetObjectField(env, obj, fid); r = mc_str(env, v); (*env)->DeleteLocalRef(env, v); return r;
    case '[': v = (*env)->GetObjectField(env, obj, fid); r = mc_join(env, v); (*env)->DeleteLocalRef(env, v); return r;
    case 'I': snprintf(buf, sizeof buf, "%d", (*env)->GetIntField(env, obj, fid)); break;
    case 'J': snprintf(buf, sizeof buf, "%lld", (long long) (*env)->GetLongField(env, obj, fid)); break;
    default: buf[0] = 0;
    }
    return strdup(buf);
}

long long mc_gi(JNIEnv *env, jobject obj, const char *name) {
    jfieldID fid;
    const char *sig;
    if (!obj || !(sig = field(env, obj, name, &fid))) return 0;
    switch (sig[0]) {
    case 'I': return (*env)->GetIntField(env, obj, fid);
    case 'J': return (*env)->GetLongField(env, obj, fid);
    case 'Z': return (*env)->GetBooleanField(env, obj, fid) ? 1 : 0;
    case 'D': return (long long) (*env)->GetDoubleField(env, obj, fid);
    case 'L': { char *s = mc_gs(env, obj, name); long long v = atoll(s); free(s); return v; }
    }
    return 0;
}

double mc_gd(JNIEnv *env, jobject obj, const char *name) {
    jfieldID fid;
    const char *sig;
    if (!obj || !(sig = field(env, obj, name, &fid))) return 0;
    switch (sig[0]) {
    case 'D': return (*env)->GetDoubleField(env, obj, fid);
    case 'F': return (*env)->GetFloatField(env, obj, fid);
    case 'L': { char *s = mc_gs(env, obj, name); double v = atof(s); free(s); return v; }
    }
    return (double) mc_gi(env, obj, name);
}

void mc_ss(JNIEnv *env, jobject obj, const char *name, const char *v) {
    jfieldID fid;
    const char *sig;
    if (!obj || !(sig = field(env, obj, name, &fid))) return;
    if (sig[0] == 'L') {
        jstring js = mc_jstr(env, v ? v : "");
        (*env)->SetObjectField(env, obj, fid, js);
        (*env)->DeleteLocalRef(env, js);
    } else if (sig[0] == '[') {
        jobjectArray a = split(env, v);
        (*env)->SetObjectField(env, obj, fid, a);
        (*env)->DeleteLocalRef(env, a);
    } else if (sig[0] == 'D' || sig[0] == 'F') mc_sd(env, obj, name, v ? atof(v) : 0);
    else mc_si(env, obj, name, v ? atoll(v) : 0);
}

void mc_si(JNIEnv *env, jobject obj, const char *name, long long v) {
    jfieldID fid;
    const char *sig;
    char buf[32];
    if (!obj || !(sig = field(env, obj, name, &fid))) return;
    switch (sig[0]) {
    case 'I': (*env)->SetIntField(env, obj, fid, (jint) v); break;
    case 'J': (*env)->SetLongField(env, obj, fid, v); break;
    case 'Z': (*env)->SetBooleanField(env, obj, fid, v != 0); break;
    case 'D': (*env)->SetDoubleField(env, obj, fid, (double) v); break;
    case 'F': (*env)->SetFloatField(env, obj, fid, (float) v); break;
    case 'L': snprintf(buf, sizeof buf, "%lld", v); mc_ss(env, obj, name, buf); break;
    }
}

void mc_sd(JNIEnv *env, jobject obj, const char *name, double v) {
    jfieldID fid;
    const char *sig;
    if (!obj || !(sig = field(env, obj, name, &fid))) return;
    if (sig[0] == 'D') (*env)->SetDoubleField(env, obj, fid, v);
    else if (sig[0] == 'F') (*env)->SetFloatField(env, obj, fid, (float) v);
    else mc_si(env, obj, name, (long long) v);
}

jobject mc_go(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls;
    jfieldID fid;
    if (!obj) return NULL;
    cls = (*env)->GetObjectClass(env, obj);
    fid = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (!fid) { (*env)->ExceptionClear(env); return NULL; }
    return (*env)->GetObjectField(env, obj, fid);
}

void mc_so(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject v) {
    jclass cls;
    jfieldID fid;
    if (!obj) return;
    cls = (*env)->GetObjectClass(env, obj);
    fid = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (!fid) { (*env)->ExceptionClear(env); return; }
    (*env)->SetObjectField(env, obj, fid, v);
}

/* ---------- objects from rows ---------- */

jobject mc_new(JNIEnv *env, const char *cls) {
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m;
    jobject o;
    if (!c) { (*env)->ExceptionClear(env); fprintf(stderr, "modcore: no class %s\n", cls); return NULL; }
    m = (*env)->GetMethodID(env, c, "<init>", "()V");
    if (!m) { (*env)->ExceptionClear(env); (*env)->DeleteLocalRef(env, c); return NULL; }
    o = (*env)->NewObject(env, c, m);
    (*env)->DeleteLocalRef(env, c);
    return o;
}

void mc_fill(JNIEnv *env, jobject obj, sqlite3_stmt *st) {
    int i, n = sqlite3_column_count(st);
    for (i = 0; i < n; i++) {
        const char *name = sqlite3_column_name(st, i);
        jfieldID fid;
        const char *sig;
        if (name[0] == '_' || !(sig = field(env, obj, name, &fid))) continue;
        if (sqlite3_column_type(st, i) == SQLITE_NULL && sig[0] != 'L' && sig[0] != '[') continue;
        switch (sig[0]) {
        case 'L': case '[': mc_ss(env, obj, name, (const char *) sqlite3_column_text(st, i)); break;
        case 'D': case 'F': mc_sd(env, obj, name, sqlite3_column_double(st, i)); break;
        default: mc_si(env, obj, name, sqlite3_column_int64(st, i));
        }
    }
}

/* copies the first n elements of an object array into a new array of the given length */
static jobjectArray resize(JNIEnv *env, jclass c, jobjectArray arr, int n, int len) {
    jobjectArray r = (*env)->NewObjectArray(env, len, c, NULL);
    int i;
    for (i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, arr, i);
        (*env)->SetObjectArrayElement(env, r, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    (*env)->DeleteLocalRef(env, arr);
    return r;
}

/* rows to objects; each object goes into the Java array at once, so no more than a few local
 * references are held however many rows there are */
static jobjectArray arrv(JNIEnv *env, sqlite3 *db, const char *cls, int one, const char *sql, const char *fmt, va_list ap) {
    sqlite3_stmt *st = prepv(db, sql, fmt, ap);
    jobjectArray arr = NULL;
    jclass c = NULL;
    int n = 0, cap = 16;
    if (!st) return NULL;
    if (!one) {
        c = (*env)->FindClass(env, cls);
        if (!c) { (*env)->ExceptionClear(env); sqlite3_finalize(st); return NULL; }
        arr = (*env)->NewObjectArray(env, cap, c, NULL);
    }
    while (sqlite3_step(st) == SQLITE_ROW) {
        jobject o = mc_new(env, cls);
        if (!o) break;
        mc_fill(env, o, st);
        if (one) { sqlite3_finalize(st); return o; }
        if (n == cap) arr = resize(env, c, arr, n, cap *= 2);
        (*env)->SetObjectArrayElement(env, arr, n++, o);
        (*env)->DeleteLocalRef(env, o);
    }
    sqlite3_finalize(st);
    if (one) return NULL;
    if (n != cap) arr = resize(env, c, arr, n, n);
    (*env)->DeleteLocalRef(env, c);
    return arr;
}

jobject mc_one(JNIEnv *env, sqlite3 *db, const char *cls, const char *sql, const char *fmt, ...) {
    va_list ap;
    jobject o;
    va_start(ap, fmt);
    o = arrv(env, db, cls, 1, sql, fmt, ap);
    va_end(ap);
    return o;
}

jobjectArray mc_arr(JNIEnv *env, sqlite3 *db, const char *cls, const char *sql, const char *fmt, ...) {
    va_list ap;
    jobjectArray a;
    va_start(ap, fmt);
    a = arrv(env, db, cls, 0, sql, fmt, ap);
    va_end(ap);
    return a;
}

jobjectArray mc_strarr(JNIEnv *env, sqlite3 *db, const char *sql, const char *fmt, ...) {
    va_list ap;
    sqlite3_stmt *st;
    char **items = NULL;
    int n = 0, i;
    jclass c;
    jobjectArray arr;
    va_start(ap, fmt);
    st = prepv(db, sql, fmt, ap);
    va_end(ap);
    if (!st) return NULL;
    while (sqlite3_step(st) == SQLITE_ROW) {
        items = realloc(items, (n + 1) * sizeof *items);
        items[n++] = strdup(sqlite3_column_text(st, 0) ? (const char *) sqlite3_column_text(st, 0) : "");
    }
    sqlite3_finalize(st);
    c = (*env)->FindClass(env, "java/lang/String");
    arr = (*env)->NewObjectArray(env, n, c, NULL);
    for (i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, items[i]);
        (*env)->SetObjectArrayElement(env, arr, i, s);
        (*env)->DeleteLocalRef(env, s);
        free(items[i]);
    }
    free(items);
    (*env)->DeleteLocalRef(env, c);
    return arr;
}

jobjectArray mc_list_arr(JNIEnv *env, const char *cls, jobject *items, int n) {
    jclass c = (*env)->FindClass(env, cls);
    jobjectArray arr;
    int i;
    if (!c) { (*env)->ExceptionClear(env); return NULL; }
    arr = (*env)->NewObjectArray(env, n, c, NULL);
    for (i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, arr, i, items[i]);
        (*env)->DeleteLocalRef(env, items[i]);
    }
    (*env)->DeleteLocalRef(env, c);
    return arr;
}

int mc_exec_obj(JNIEnv *env, sqlite3 *db, const char *sql, jobject obj) {
    sqlite3_stmt *st = NULL;
    int i, n, rc;
    if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) {
        fprintf(stderr, "modcore: %s\n  in: %s\n", sqlite3_errmsg(db), sql);
        return E_BIZ;
    }
    n = sqlite3_bind_parameter_count(st);
    for (i = 1; i <= n; i++) {
        const char *name = sqlite3_bind_parameter_name(st, i);
        jfieldID fid;
        const char *sig;
        if (!name || !(sig = field(env, obj, name + 1, &fid))) { sqlite3_bind_text(st, i, "", -1, SQLITE_STATIC); continue; }
        switch (sig[0]) {
        case 'L': case '[': { char *s = mc_gs(env, obj, name + 1); sqlite3_bind_text(st, i, s, -1, SQLITE_TRANSIENT); free(s); break; }
        case 'D': case 'F': sqlite3_bind_double(st, i, mc_gd(env, obj, name + 1)); break;
        default: sqlite3_bind_int64(st, i, mc_gi(env, obj, name + 1));
        }
    }
    rc = sqlite3_step(st);
    if (rc != SQLITE_DONE && rc != SQLITE_ROW) fprintf(stderr, "modcore: %s\n  in: %s\n", sqlite3_errmsg(db), sql);
    sqlite3_finalize(st);
    return rc == SQLITE_DONE || rc == SQLITE_ROW ? 0 : E_BIZ;
}

void mc_list_add(JNIEnv *env, jobject list, jobject item) {
    jclass c;
    jmethodID m;
    if (!list) return;
    c = (*env)->GetObjectClass(env, list);
    m = (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z");
    (*env)->CallBooleanMethod(env, list, m, item);
    (*env)->DeleteLocalRef(env, c);
}

/* Boxed out-parameters: the box's private "value" field is set, as the native signatures imply. */
void mc_box_set(JNIEnv *env, jobject box, double v) {
    jclass c;
    jfieldID f;
    if (!box) return;
    c = (*env)->GetObjectClass(env, box);
    if ((f = (*env)->GetFieldID(env, c, "value", "D"))) (*env)->SetDoubleField(env, box, f, v);
    else {
        (*env)->ExceptionClear(env);
        if ((f = (*env)->GetFieldID(env, c, "value", "I"))) (*env)->SetIntField(env, box, f, (jint) v);
        else (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, c);
}

/* ---------- BaseServiceManager, ServiceManager, DatabaseService ---------- */

JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_BaseServiceManager_openDatabaseNative(JNIEnv *env, jclass clazz, jstring databasePath, jint maxConnection) {
    char *p = mc_str(env, databasePath);
    int ok = *p && open_db(p);
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_BaseServiceManager_closeDatabase(JNIEnv *env, jobject thiz, jstring databasePath) {
    char *p = mc_str(env, databasePath);
    int rc = close_db(p);
    free(p);
    return rc;
}

JNIEXPORT void JNICALL Java_com_melvaren_lib_modcore_ServiceManager_setCurrentUserId(JNIEnv *env, jclass clazz, jstring currentUserId) {
    char *u = mc_str(env, currentUserId);
    pthread_mutex_lock(&lock);
    snprintf(current_user, sizeof current_user, "%s", *u ? u : "0");
    pthread_mutex_unlock(&lock);
    free(u);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ServiceManager_getCoreVersion(JNIEnv *env, jclass clazz) {
    return CORE_VERSION;
}

/* One database type: a store book. The flag asks for the type code that the sync server knows
 * the book by; every flag maps to the same type here. */
JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ServiceManager_getDBType__I(JNIEnv *env, jclass clazz, jint flag) {
    return 1;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ServiceManager_getDBType__Ljava_lang_String_2(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    return db ? 1 : E_BIZ;
}

JNIEXPORT jstring JNICALL Java_com_melvaren_lib_modcore_ServiceManager_generateUUID(JNIEnv *env, jclass clazz) {
    char u[37];
    mc_uuid(u);
    return mc_jstr(env, u);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_ServiceManager_clearDatabase(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    if (!db) return E_BIZ;
    mc_begin(db);
    return mc_end(db, mc_clear(db));
}


JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DatabaseService_getCurrentDatabaseVersion(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    if (!db) return E_BIZ;
    return (jint) mc_int(db, "SELECT CAST(value AS INTEGER) FROM t_meta WHERE key='db.version'", "");
}

JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_DatabaseService_isNeedLockUpgrade(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    return db && mc_int(db, "SELECT CAST(value AS INTEGER) FROM t_meta WHERE key='db.version'", "") < CORE_VERSION;
}

/* The schema is upgraded in place when a database opens; nothing needs the server. */
JNIEXPORT jboolean JNICALL Java_com_melvaren_lib_modcore_DatabaseService_needOnlineUpgrade(JNIEnv *env, jobject thiz, jstring databasePath) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DatabaseService_upgradeDatabaseStructure(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    if (!db) return E_BEGIN_FAIL;
    return mc_schema(db) == 0 ? 0 : E_BEGIN_FAIL;
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DatabaseService_upgradeDatabaseData(JNIEnv *env, jobject thiz, jstring databasePath, jint version) {
    sqlite3 *db = mc_db(env, databasePath);
    if (!db) return E_BEGIN_FAIL;
    if (version >= CORE_VERSION) return 0;
    return mc_exec(db, "INSERT OR REPLACE INTO t_meta(key,value) VALUES('db.version',?)", "i", CORE_VERSION);
}

JNIEXPORT jint JNICALL Java_com_melvaren_lib_modcore_DatabaseService_upgradeDatabase(JNIEnv *env, jobject thiz, jstring databasePath) {
    sqlite3 *db = mc_db(env, databasePath);
    int rc;
    if (!db) return E_BEGIN_FAIL;
    if ((rc = mc_schema(db)) != 0) return E_BEGIN_FAIL;
    if (mc_int(db, "SELECT CAST(value AS INTEGER) FROM t_meta WHERE key='db.version'", "") < CORE_VERSION)
        rc = mc_exec(db, "INSERT OR REPLACE INTO t_meta(key,value) VALUES('db.version',?)", "i", CORE_VERSION);
    return rc;
}
