/*
 * Saves, lists and deletes printer records for one database by passing each call, with the stored
 * path first, to a private native method; the class keeps only that path and adds no logic of its
 * own.
 */
package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.PrinterInfo;

/**
 * 打印机信息服务类
 */
public class PrinterInfoService {

    private String databasePath;

    /**
     * 构造方法
     * @param databasePath 数据库路径
     */
    public PrinterInfoService(String databasePath) {
        // A null or empty path fails here with a RuntimeException, so no instance reaches the
        // native layer without a database path.
        if (databasePath == null || databasePath.length() == 0) {
            throw new RuntimeException("Invalid databasePath");
        }
        this.databasePath = databasePath;
    }

    /**
     * 保存打印机信息
     * @param info 打印机信息
     * @return 成功返回0，其它失败
     */
    public int savePrinter(PrinterInfo info) {
        return addOrUpdatePrinter(databasePath, info);
    }

    /**
     * 查询打印机信息
     * @return 打印机信息列表
     */
    public PrinterInfo[] listPrinters() {
        return queryPrinterInfo(databasePath);
    }

    /**
     * 删除打印机信息
     * @param uuid 打印机uuid
     * @return 成功返回0， 其他失败
     */
    public int removePrinter(String uuid) {
        return deletePrinter(databasePath, uuid);
    }

    private native int deletePrinter(String databasePath, String uuid);
    private native int addOrUpdatePrinter(String databasePath, PrinterInfo pi);
    private native PrinterInfo[] queryPrinterInfo(String databasePath);
}
