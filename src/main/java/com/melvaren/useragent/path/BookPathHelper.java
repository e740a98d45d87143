package com.melvaren.useragent.path;

import android.content.Context;

import java.io.File;

/**
 * 用户及账本的目录和数据库路径
 * account/&lt;user&gt;/profile/accountinfo.mdb, account/&lt;user&gt;/books/&lt;book&gt;/jinchuhuobook.bdb,
 * local/books/default/jinchuhuobook.bdb
 */
public class BookPathHelper extends com.melvaren.useragent.util.BookPathHelper {

    public BookPathHelper(Context context) {
        super(context);
    }

    public File getUserRootDir() {
        return getAccountRootDir();
    }

    public File getUserDirectory(String userId) {
        return new File(getAccountRootDir(), userId);
    }

    /**
     * 用户信息数据库
     */
    public String getDatabasePath(String userId) {
        return getAccountInfoDbPath(userId);
    }

    /**
     * 账本数据库
     */
    public String getDatabasePath(String userId, String bookId) {
        return getBookDbPath(userId, bookId);
    }

    public File getBookDirectory(String userId, String bookId) {
        return ensureBookDir(userId, bookId);
    }

    public File getTempDirectory(String userId, String bookId) {
        return getTempDir(userId, bookId);
    }

    public File getSyncBackupFile(String userId, String bookId) {
        File cacheDir = getSyncCacheDir(userId, bookId);
        return cacheDir == null ? null : new File(cacheDir, "backup");
    }

    public String getImageDirectory(String userId, String bookId) {
        return getResourcePath(userId, bookId);
    }

    public String getLocalDatabasePath() {
        return getDefaultBookDbPath();
    }

    /**
     * 本地账本迁移到云端时复制上传的目录(不是本地账本自己的目录: 复制到原处会清空账本)
     */
    public File getLocalDatabaseDirectory() {
        return getSyncInitDir();
    }
}
