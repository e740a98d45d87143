/*
 * Handles per-table sync steps in one database by passing column pulls, data pulls, pushes, their
 * completion steps, time adjustment, the migration check and stored option reads to native
 * methods, each with the stored path first. The class holds no sync state of its own, so it does
 * not pair or order a table's start and finish calls; any sequence they need is kept by the caller
 * and the native side.
 */
package com.melvaren.lib.modcore;

public class SyncDataOpService {
    private String databasePath;

    public SyncDataOpService(String databasePath) {
        // A null or zero-length path throws a RuntimeException at construction, before any native
        // call can be made.
        if (databasePath == null || databasePath.length() == 0) {
            throw new RuntimeException("Invalid databasePath");
        }
        this.databasePath = databasePath;
    }

    /**
     * 获得存储在本地的选项值
     * @param key key
     * @return value
     */
    public String readSyncParam(String key) {
        // The key is passed as-is to the native getSyncParam, and its result is returned without
        // change.
        return getSyncParam(this.databasePath, key);
    }

    /**
     * 按表准备拉取列
     * @param tableName 表名
     * @return 成功返回0，其他失败
     */
    public int startPullColumn(String tableName) {
        return preparePullColumn(this.databasePath, tableName);
    }

    /**
     * 按表拉取列成功后的处理
     * @param tableName 表名
     * @return 成功返回0，其他失败
     */
    public int finishPullColumn(String tableName) {
        return updateAfterPullColumn(this.databasePath, tableName);
    }

    /**
     * 准备拉取数据
     * @param tableName 表名
     * @param lastTime 上次同步时间
     * @return 成功返回0，其他失败
     */
    public int startPullData(String tableName, int lastTime) {
        // lastTime is an int passed unchanged as the native lastSyncTime; this wrapper does no
        // unit conversion or range check.
        return preparePullData(this.databasePath, tableName, lastTime);
    }

    /**
     * 准备推送数据
     * @param tableName 表名
     * @return 成功返回0，其他失败
     */
    public int startPushData(String tableName) {
        return preparePushData(this.databasePath, tableName);
    }

    /**
     * 推送完成后的处理
     * @param tableName 表名
     * @return 成功返回0，其他失败
     */
    public int finishPush(String tableName) {
        return updateAfterPushNative(this.databasePath, tableName);
    }



    /**
     * 拉取成功后的处理
     * @param tableName 表名
     * @return 成功返回0，其他失败
     */
    public int finishPull(String tableName) {
        return updatefrompull(this.databasePath, tableName);
    }

    public int adjustTime(long startTime, long netTime) {
        // Both long values pass through unchanged as the native startSyncTime and subTime, and the
        // status code is returned as-is.
        return adjustTimeNative(this.databasePath, startTime, netTime);
    }

    /**
     * 校验同步是必须迁移完数据
     *
     * @return 0 已迁移成功 其他未迁移
     */
    public int checkMigrate() {
        return checkMigrateNative(this.databasePath);
    }

    private native   int      preparePullColumn(String databasePath,String table_name);
    private native int updateAfterPullColumn(String databasePath,String table_name);
    private native     int   preparePullData(String databasePath,String table_name,int lastSyncTime);
    private native     int preparePushData(String databasePath,String table_name);
    private native    int updateAfterPushNative(String databasePath,String table_name);


    private native int         updatefrompull(String databasePath,String table_name);

    private native      String getSyncParam(String databasePath,String tableName);

    private native int  adjustTimeNative(String databasePath,long startSyncTime, long subTime);

    private native int checkMigrateNative(String databasePath);

}
