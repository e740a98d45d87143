package com.melvaren.app.hal;

import android.support.annotation.UiThread;

/**
 * Description:定义打印机回调
 */
public interface PrinterCallback {
    /**
     * 打印机连接状态改变
     */
    @UiThread
    void showConnectionChange(IPrinter printer, boolean connected);

    /**
     * 打印完成
     */
    @UiThread
    void showPrintFinished(String callbackBundle);

    /**
     * 显示打印失败
     */
    @UiThread
    void showPrintFailed(String callbackBundle);
}
