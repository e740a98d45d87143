/*
 * Base for UriHandler implementations that hand each request to the ServiceManager of the current
 * account-book session. Each public insert, update, delete and query is final and follows one
 * order: look up the session from UserManager, take its write lock (read lock for query) while
 * AnalyticsHub times the wait, look up the session again and call the matching protected *Internal
 * hook with its ServiceManager, then release the lock in a finally block. Subclasses override
 * match and the hooks; the defaults return -1, 0 or null. When there is no session no hook runs
 * and the default result is returned.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.melvaren.lib.common.logging.AnalyticsHub;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

/**
 * 解决Context&Uri关系的Provider
 * 负责给子类提供context,uri(还有对应账本的Session)
 * 核心在封装父类的增删改查接口，结合Session实现线程加锁解锁
 */
public class BaseServiceProvider implements UriHandler{

    /**
     * Set once in the constructor; subclasses use it for ContentResolver notifications and
     * currentSession uses it to reach UserManager.
     */
    protected Context context;
    /**
     * 包名，用于构建返回的uri
     */
    protected String packageName;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public BaseServiceProvider(Context context) {
        this.context = context;
        // Read once here, so subclasses can build contract URIs without asking the context again.
        this.packageName = context.getPackageName();
    }
    @Override
    public int match(Uri uri) {
        // -1 is the value of UriMatcher.NO_MATCH, so a handler that does not override this matches
        // no URI.
        return -1;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        int result = 0;

        AccountBookAgent session = currentSession();
        if (session != null) {
            //打印写入锁
            String writeLockName = "write lock: " + uri.toString();
            // The recordEvent and endTimedEvent pair around lockWrite, named after the URI,
            // brackets only the time spent getting the lock.
            AnalyticsHub.recordEvent(writeLockName, true);
            //加写入锁
            session.lockWrite();
            AnalyticsHub.endTimedEvent(writeLockName);
        }

        // The hook runs on a second lookup, while finally always unlocks the object that was
        // locked above, so each lockWrite is paired with exactly one unlockWrite on the same
        // session.
        AccountBookAgent workSession = currentSession();
        try {
            if (workSession != null) {
                //性能数据收集
                AnalyticsHub.recordEvent(uri.toString(),true);
                //实际更新方法：调用子类的updateInternal
                result = updateInternal(workSession.getCurrentServiceManager(), uri, values, where, selectionArgs);
                //更新完毕，把时间同步到AnalyticsHub
                AnalyticsHub.endTimedEvent(uri.toString());
            }
        } finally {
            // The unlock runs even if updateInternal throws.
            if (session != null) {
                //操作完毕，释放锁
                session.unlockWrite();
            }
        }
        // 0 when there is no session or the hook made no change.
        return result;
    }

    protected int updateInternal(ServiceManager serviceManager, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        // Default for handlers without update support: reports no rows changed.
        return 0;
    }

    @Override
    public final int delete(Uri uri, String where, String[] selectionArgs) {
        int result = 0;
        AccountBookAgent session = currentSession();
        if (session != null) {
            String writeLockName = "write lock: " + uri.toString();

            AnalyticsHub.recordEvent(writeLockName, true);
            session.lockWrite();
            AnalyticsHub.endTimedEvent(writeLockName);
        }

        // Same order as update: lock the first lookup, work on the second, unlock the first in
        // finally.
        AccountBookAgent workSession = currentSession();
        try {
            if (workSession != null) {
                AnalyticsHub.recordEvent(uri.toString(),true);
                result = deleteInternal(workSession.getCurrentServiceManager(), uri, where, selectionArgs);
                AnalyticsHub.endTimedEvent(uri.toString());
            }
        } finally {
            if (session != null) {
                session.unlockWrite();
            }
        }
        return result;
    }

    protected int deleteInternal(ServiceManager serviceManager, Uri uri, String where, String[] selectionArgs) {
        return 0;
    }


    @Override
    public final Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
        Cursor result = null;

        AccountBookAgent session = currentSession();
        if (session != null) {
            String readLockName = "read lock: " + uri.toString();

            AnalyticsHub.recordEvent(readLockName, true);
            // Queries take the read lock instead of the write lock; otherwise the steps match the
            // write paths.
            session.lockRead();
            AnalyticsHub.endTimedEvent(readLockName);
        }

        AccountBookAgent workSession = currentSession();
        try {
            if (workSession != null) {
                AnalyticsHub.recordEvent(uri.toString(), true);
                result = queryInternal(workSession.getCurrentServiceManager(), uri, projection, where, selectionArgs, sortOrder);
                AnalyticsHub.endTimedEvent(uri.toString(), 5000L);
            }
        } finally {
            if (session != null) {
                session.unlockRead();
            }
        }
        // Null when there is no session or the hook built no cursor.
        return result;
    }

    protected Cursor queryInternal(ServiceManager serviceManager, Uri uri, String[] projection,
                                   String where, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        AccountBookAgent session = currentSession();
        if (session != null) {
            String writeLockName = "write lock: " + uri.toString();

            AnalyticsHub.recordEvent(writeLockName, true);
            session.lockWrite();
            AnalyticsHub.endTimedEvent(writeLockName);
        }

        // Insert runs under the write lock like update and delete, with the same unlock in
        // finally.
        AccountBookAgent workSession = currentSession();
        try {
            if (workSession != null) {
                AnalyticsHub.recordEvent(uri.toString(), true);
                result = insertInternal(workSession.getCurrentServiceManager(), uri, values);
                AnalyticsHub.endTimedEvent(uri.toString());
            }
        } finally {
            if (session != null) {
                session.unlockWrite();
            }
        }
        return result;
    }

    protected Uri insertInternal(ServiceManager serviceManager, Uri uri, ContentValues values) {
        return null;
    }

    @Nullable
    protected AccountBookAgent currentSession() {
        // May return null; every entry point checks for that before locking and before calling a
        // hook.
        return UserManager.getInstance(context).getCurrentSession();
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

}
