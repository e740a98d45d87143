package com.melvaren.app.callback.printer;

import android.support.annotation.Nullable;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.PrinterInfo;

/**
 * 打印机状态界面
 */
public interface PrinterSettingView extends BaseView {

    /**
     * 显示打印机信息
     */
    void showPrinterDetail(String printerType, String deviceAddress, String printerStatus);

    /**
     * 显示打印机结果
     */
    void showPrinterResult(String result, String message);

    /**
     * 显示打印机状态
     */
    void showPrinterStatus(@Nullable PrinterInfo status, String message);
}
