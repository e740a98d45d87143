/*
 * Stores dining tables, table regions and table types through native code. Every method forwards
 * the path fixed at construction together with its argument. Regions and types each use one
 * add-or-update call, while tables have separate add and update calls plus single and list
 * queries. Ids are longs passed straight through.
 */
package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableType;

public class DiningTableService {
    /**
     * Null or empty paths raise RuntimeException, just as the length checks in the other services
     * do.
     */
    public DiningTableService(String dataPath) {
        if (dataPath == null || dataPath.isEmpty())
            throw new RuntimeException("Invalid databasePath");
        databasePath = dataPath;
    }

    /**
     * 删除区域
     *
     * @param regionId 区域id
     * @return 删除是否成功，0为成功，非0失败
     */
    public int removeTableRegion(long regionId) {
        // The region id is forwarded as the native ID argument, and nothing here checks for tables
        // that are still in that region.
        return deleteTableRegion(databasePath, regionId);
    }

    /**
     * 添加餐桌
     *
     * @param table 餐桌信息
     * @return 错误码，0为正常，非0为错误
     */
    public int insertDiningTable(DiningTable table) {
        return addDiningTable(databasePath, table);
    }

    /**
     * 新增或更新餐单区域
     *
     * @param region 区域
     * @return 错误码，0为正常，非0为错误
     */
    public int saveTableRegion(TableRegion region) {
        // Whether the region is inserted or updated is decided by addOrUpdateTableRegion, not by
        // this method.
        return addOrUpdateTableRegion(databasePath, region);
    }

    /**
     * <p>新增或则更新餐桌类型
     *
     * @param type 餐桌类型
     * @return 错误码，0为正常，非0为错误
     */
    public int saveTableType(TableType type) {
        return addOrUpdateTableType(databasePath, type);
    }

    /**
     * 查询当前餐单区域
     *
     * @return 区域列表
     */
    public TableRegion[] queryTableRegions() {
        return queryTableRegion(databasePath);
    }

    /**
     * 删除餐桌类型
     *
     * @param typeId 类型ID
     * @return 错误码，0为正常，非0为错误
     */
    public int removeTableType(long typeId) {
        return deleteTableType(databasePath, typeId);
    }

    /**
     * 更新一个餐桌信息
     *
     * @param table 餐桌信息
     * @return 错误码，0为正常，非0为错误
     */
    public int modifyDiningTable(DiningTable table) {
        // Unlike regions and types, tables require the caller to choose between insertDiningTable
        // and modifyDiningTable.
        return updateDiningTable(databasePath, table);
    }

    /**
     * 查询餐桌类型
     *
     * @return 餐桌类型列表
     */
    public TableType[] queryTableTypes() {
        return queryTableType(databasePath);
    }

    /**
     * 删除一个餐桌
     *
     * @param regionId 餐桌id
     * @return 错误码，0为正常，非0为错误
     */
    public int removeDiningTable(long regionId) {
        // Despite the parameter name, the value goes to deleteDiningTable as the rowID of a table,
        // so pass a table id here.
        return deleteDiningTable(databasePath, regionId);
    }

    /**
     * 查询所有餐桌信息
     *
     * @return 餐桌信息列表
     */
    public DiningTable[] queryDiningTables() {
        return queryDiningTable(databasePath);
    }

    /**
     * 查询一张餐桌
     *
     * @param tableId 餐桌ID
     * @return 餐桌信息
     */
    public DiningTable queryDiningTableById(long tableId) {
        return queryDiningTable(databasePath, tableId);
    }

    private String databasePath;

    private native int addOrUpdateTableRegion(String databasePath, TableRegion region);

    private native int deleteTableRegion(String databasePath, long ID);

    private native int addDiningTable(String databasePath, DiningTable table);

    private native int updateDiningTable(String databasePath, DiningTable table);

    private native int deleteDiningTable(String databasePath, long rowID);

    /**
     * queryDiningTable is overloaded: the form with a long returns one table by id, and the
     * path-only form returns every table.
     */
    private native DiningTable queryDiningTable(String databasePath, long rowID);

    private native DiningTable[] queryDiningTable(String databasePath);

    /**
     * The TableType parameter is named order, but it receives the type passed to saveTableType.
     */
    private native int addOrUpdateTableType(String databasePath, TableType order);

    private native int deleteTableType(String databasePath, long rowID);

    private native TableType[] queryTableType(String databasePath);

    private native TableRegion[] queryTableRegion(String databasePath);

}
