/*
 * Handles native database maintenance for one path: version lookup, upgrade checks, structure and
 * data upgrades, post-sync fixups and push-column preparation. Every method forwards the path set
 * in the constructor to a private native method and returns that result unchanged. No call order
 * is enforced here, so callers decide when to check and when to upgrade.
 */
package com.melvaren.lib.modcore;

/**
 * 这个类提供了数据库相关操作的方法
 *
 */
public class DatabaseService {
    /**
     * Null or empty paths raise RuntimeException, and the path is not opened here.
     */
    public DatabaseService(String dataPath) {
        if (dataPath == null || dataPath.length() == 0)
            throw new RuntimeException("Invalid databasePath");
        this.databasePath = dataPath;

    }

    /**
     * 这个方法查询当前数据库版本
     *
     * @return 当前数据库版本号
     */
    public int getDatabaseVersion() {
        // The native value is returned directly, with no caching on the Java side.
        return getCurrentDatabaseVersion(databasePath);
    }

    /**
     * 判断数据库是否需要锁定升级
     *
     * @return true if 需要，false else
     */
    public boolean requiresLockUpgrade() {
        return isNeedLockUpgrade(databasePath);
    }

    /**
     * 检测数据库是否需要在线升级
     *
     * @return true if 是，false else
     */
    public boolean checkOnlineUpgrade() { return needOnlineUpgrade(databasePath);  }

    /**
     * 升级数据库结构
     *
     * @return 错误码，0为正常，非0为错误
     */
    public int upgradeStructure() { return upgradeDatabaseStructure(databasePath);  }

    /**
     * 数据库数据升级
     *
     * @return 错误码，0为正常，非0为错误
     */
    public int upgradeDataVersion(int version) { return upgradeDatabaseData(databasePath, version);  }

    /**
     * 数据同步之后数据修补
     *
     * @return 错误码，0为正常，非0为错误
     */
    public int fixupAfterSync() { return fixupDataAfterSync(databasePath);   }

    /**
     * 准备推送(上传)的字段
     *
     * @param tableName 表格名称
     * @return 错误码，0为正常，非0为错误
     */
    public int preparePushColumns(String tableName) { return preparePushColumnData(databasePath, tableName); }

    /**
     * 获取当前数据库路径
     *
     * @return 数据库路径
     */
    public String getDatabasePath() { return databasePath;   }

    /**
     * 数据库升级
     *
     * @return 错误码，0为正常，非0为错误
     */
    public int runUpgrade() { return upgradeDatabase(databasePath);  }

    /**
     * This field is set only in the constructor, and getDatabasePath returns it as given.
     */
    private String databasePath;

    private native int getCurrentDatabaseVersion(String databasePath);

    private native boolean isNeedLockUpgrade(String databasePath);

    private native boolean needOnlineUpgrade(String databasePath);

    private native int upgradeDatabaseStructure(String databasePath);

    /**
     * The version argument is forwarded unchanged; this class does not compare it with
     * getDatabaseVersion.
     */
    private native int upgradeDatabaseData(String databasePath, int version);

    private native int fixupDataAfterSync(String databasePath);

    private native int preparePushColumnData(String databasePath, String tableName);

    private native int upgradeDatabase(String databasePath);
}
