/*
 * Reads and changes which dining tables are in use by passing each call, with the stored database
 * path first, to a native method. Apart from turning the Java list of table ids into an array for
 * the native query, it adds no logic, and its status codes come straight from the native side.
 */
package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.TableUsage;

import java.util.List;

/**
 * 餐台占用服务类
 */
public class TableUsageService {
    private String databasePath;

    public TableUsageService(String databasePath) {
        // Uses isEmpty where the other services test length() == 0; both reject the same null or
        // empty paths with a RuntimeException.
        if (databasePath == null || databasePath.isEmpty()) {
            throw new RuntimeException("Invalid databasePath");
        }
        this.databasePath = databasePath;
    }

    /**
     * 查询台位占用情况
     * @return 台位占用情况列表
     */
    public TableUsage[] listCurrentTableUsage(){
        return queryCurrentTableUsage(this.databasePath);
    }

    /**
     * 查询台位占用情况
     * @param tableIds 查询条件（台号Id集合）
     * @return 台位占用情况列表
     */
    public TableUsage[] listTableUsage(List<String> tableIds){
        // The list is copied into a String array of the same size; a null list throws
        // NullPointerException, and an empty one passes a zero-length array to the native query.
        return queryTableUsage(this.databasePath , tableIds.toArray(new String[tableIds.size()]));
    }

    /**
     * 锁定餐台占用
     * @param usage usage
     * @return 成功返回0，其他失败
     */
    public int lockTable(TableUsage usage) {
        return tryLockTable(this.databasePath, usage);
    }

    /**
     * 换台修改占用信息
     * @param oldTableId oldTableId
     * @param newTableId newTableId
     * @return 成功返回0，其他失败
     */
    public int changeTableUsage(long oldTableId, long newTableId) {
        return changeTable(this.databasePath , oldTableId, newTableId);
    }

    /**
     * 释放餐台占用
     * @param tableId 台位ID
     */
    public int releaseTableLock(long tableId){
       return releaseTable(this.databasePath,tableId);
    }

    private native TableUsage[] queryTableUsage(String databasePath, String[] tableIds);
    private native int tryLockTable(String databasePath, TableUsage usage);
    private native int changeTable(String databasePath, long oldTableId, long newTableId);
    private native int releaseTable(String databasePath, long tableId);
    private native TableUsage[] queryCurrentTableUsage(String databasePath);
}
