/*
 * Manages warehouse records in one database through native calls. The constructor fixes the
 * database path. Each public method forwards that path plus its arguments, or the fields of a
 * Warehouse, to a private native method and returns the result as is. Insert and modify send the
 * same seven values, the id first. Queries come back as Warehouse objects or arrays built by
 * native code.
 */
package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.Warehouse;

/**
 * 仓库服务
 */
public class WarehouseService {

    //region native method

    private native int addWarehouse(String path,
                                    long warehouseID,
                                    String warehouseName,
                                    String warehouseAddr,
                                    String contactUUID,
                                    String warehouseRemarks,
                                    int warehouseStatus);

    /**
     * Takes only the path; the default warehouse data is chosen inside native code.
     */
    private native int addMMRWarehouse(String path);

    /**
     * Warehouses are addressed by a long id, not by a UUID string.
     */
    private native int deleteWarehouse(String path, long warehouseID);

    /**
     * Same parameter list as addWarehouse; modifyWarehouse fills it from the same Warehouse
     * fields.
     */
    private native int updateWarehouse(String path,
                                       long warehouseID,
                                       String warehouseName,
                                       String warehouseAddr,
                                       String contactUUID,
                                       String warehouseRemarks,
                                       int warehouseStatus);

    /**
     * Single-record overload; the two-argument form selects one warehouse by id.
     */
    private native Warehouse queryWarehouse(String path, long warehouseID);

    /**
     * Path-only overload that returns every warehouse.
     */
    private native Warehouse[] queryWarehouse(String path);

    private native boolean isWarehouseCanBeDeleted(String path, long warehouseID);

    //endregion

    public WarehouseService(String dbPath) {
        // Rejects null or empty paths up front, so every later native call receives a non-empty
        // path.
        if (dbPath == null || dbPath.isEmpty()) {
            throw new RuntimeException("Invalid databasePath");
        }

        this.databasePath = dbPath;
    }

    /**
     * 向表中添加默认的仓库数据。
     */
    public int addDefaultWarehouse() {
        // Exposed under a plainer name; the return value is the native result code.
        return addMMRWarehouse(databasePath);
    }

    /**
     * 删除标识号为warehouseID的仓库数据
     *
     * @param warehouseID 仓库标识号
     * @return 结果码
     */
    public int removeWarehouse(long warehouseID) {
        return deleteWarehouse(databasePath, warehouseID);
    }

    /**
     * 添加仓库数据
     *
     * @param warehouse 仓库实体
     * @return 结果码
     */
    public int insertWarehouse(Warehouse warehouse) {
        // Reads the Warehouse's public fields directly, with no checks, so a null warehouse throws
        // NullPointerException here.
        return addWarehouse(databasePath,
                warehouse.warehouseID,
                warehouse.warehouseName,
                warehouse.warehouseAddr,
                warehouse.contactUUID,
                warehouse.warehouseRemarks,
                warehouse.warehouseStatus);
    }

    /**
     * 修改仓库数据。
     *
     * @param warehouse 修改仓库实体。
     * @return 结果码
     */
    public int modifyWarehouse(Warehouse warehouse) {
        // warehouseID goes first; the remaining name, address, contact, remarks and status values
        // are sent as they stand on the object.
        return updateWarehouse(databasePath,
                warehouse.warehouseID,
                warehouse.warehouseName,
                warehouse.warehouseAddr,
                warehouse.contactUUID,
                warehouse.warehouseRemarks,
                warehouse.warehouseStatus);
    }

    /**
     * 获取标识号为warehouseID的仓库数据。
     */
    public Warehouse getWarehouse(long warehouseID) {
        return queryWarehouse(databasePath, warehouseID);
    }

    /**
     * 返回仓库列表
     *
     * @return 仓库数据列表
     */
    public Warehouse[] getWarehouses() {
        // Picks the path-only queryWarehouse overload, so the result is the full list.
        return queryWarehouse(databasePath);
    }

    /**
     * 判断当前仓库id是否能够被删除。
     *
     * @param warehouseID 仓库的id
     * @return 能够被删除时返回true
     */
    public boolean isDeletable(long warehouseID) {
        // Lets callers check an id before calling removeWarehouse; the answer comes entirely from
        // native code.
        return isWarehouseCanBeDeleted(databasePath, warehouseID);
    }

    /** 数据库路径 */
    private String databasePath;
}
