/*
 * Wraps a native routine for one warehouse's partition data; the database path is validated once
 * at construction and passed with each native call.
 */
package com.melvaren.lib.modcore;

/**
 * 分仓服务，提供分仓数据的函数接口
 */

public class PartitionService {

    private String databasePath; // 数据库文件的路径
    
    public PartitionService(String databasePath) {
        // A null or empty path fails here with a RuntimeException, so the native call never
        // receives one.
        if (databasePath == null || databasePath.length() == 0) {
            throw new RuntimeException("Invalid databasePath");
        }

        this.databasePath = databasePath;
    }

    /*
    * 分仓数据保持
    * @param warehouseNumber 仓库标志
    */
    private native int preservePartitionData(String databasePath, int warehouseNumber);

     /**
      * Passes the warehouse number through unchanged and returns the native integer result as is.
      */
     public int preservePartition(int warehui) {
        return preservePartitionData(databasePath, warehui);
    }
}
