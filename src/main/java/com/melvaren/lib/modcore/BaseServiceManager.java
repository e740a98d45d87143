/*
 * Loads the modcore native library when the class is first initialized. It holds the database path
 * that is used to close that database natively.
 */
package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.utils.NativeLibraryExtractor;

import java.io.IOException;

public class BaseServiceManager {
    static {
        try {
            System.loadLibrary("modcore");
        }
        catch (UnsatisfiedLinkError ex) {
            try {
                NativeLibraryExtractor.extract("/com/melvaren/lib/modcore/libmodcore.so");
            } catch (IOException e) {
                throw new RuntimeException("库加载失败: " + e.getMessage());
            }
        }
    }

    protected String databasePath = null;

    protected static native boolean openDatabaseNative(String databasePath, int maxConnection);

    private native int closeDatabase(String databasePath);

    protected BaseServiceManager(String dbPath) {
        this.databasePath = dbPath;
    }

    public String getDatabasePath() {
        return databasePath;
    }

    /**
     * 关闭数据库连接
     *
     * @return 错误码，0为正常，非0为错误
     */
    public int closeDatabaseConnection() {
        return closeDatabase(databasePath);
    }

}
