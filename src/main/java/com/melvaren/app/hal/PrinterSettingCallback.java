package com.melvaren.app.hal;

/**
 * Description:打印机设置回调
 */
public interface PrinterSettingCallback {

    /**
     * 打印机连接状态改变
     *
     * @param connected 是否连接
     */
    void showConnectionChange(IPrinter printer, boolean connected);
}
