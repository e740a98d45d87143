package com.melvaren.app.hal;

/**
 * Description:打印机接口定义
 */
public interface IPrinter {
    /**
     * 内置打印机
     */
    int CONNECT_TYPE_INNER = 0;
    /**
     * 蓝牙打印机
     */
    int CONNECT_TYPE_BLUETOOTH = 1;
    /**
     * 网络打印机
     */
    int CONNECT_TYPE_NET = 2;
    /**
     * USB打印机
     */
    int CONNECT_TYPE_USB = 3;

    /**
     * 打印数据
     */
    void print(String data, PrinterCallback callback);

    /**
     * 打印数据
     */
    void print(byte[] data, PrinterCallback callback);

    /**
     * 获取设备编号
     */
    String getPrinterId();

    /**
     * 获取打印机型号
     */
    String getPrinterModel();

    /**
     * 获取打印机名称
     */
    String getPrinterName();

    /**
     * 获取打印机类型
     */
    int getPrinterType();

    /**
     * 设置打印机回调
     */
    void setPrinterCallback(PrinterCallback callback);

    /**
     * 释放打印机资源
     */
    void release();
}
