/*
 * Base class for a built-in printer. Its type is always CONNECT_TYPE_INNER, and its model and name
 * both come from Build.MODEL. Text printing turns the string into bytes and hands them to the
 * byte[] print overload, which subclasses supply. A subclass must call initPrintInfoIfNeed before
 * getPrinterId returns anything other than null.
 */
package com.melvaren.app.hal;

import android.content.Context;
import android.os.Build;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.modcore.model.PrinterInfo;

import java.io.UnsupportedEncodingException;

/**
 * Description:内置打印机抽象
 */
public abstract class InnerPrinter implements IPrinter {

    /**
     * Set to the device id by initPrintInfoIfNeed, and null before that call.
     */
    private String mPrintId;

    @Override
    public String getPrinterId() {
        return mPrintId;
    }

    @Override
    public String getPrinterModel() {
        return Build.MODEL;
    }

    @Override
    public String getPrinterName() {
        return Build.MODEL;
    }

    @Override
    public int getPrinterType() {
        return IPrinter.CONNECT_TYPE_INNER;
    }

    @Override
    public void print(String data, PrinterCallback callback) {
        try {
            print(data.getBytes(""), callback);
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportMessage("");
        }
    }

    protected void initPrintInfoIfNeed(Context context, int paperSize) {
        //初始化打印编号
        mPrintId = NetworkUtils.getDeviceId(context);
        // Preferences are initialised first because the read below depends on them.
        AppPreferences.init(context);
        //读取已保存的内置打印机数据
        PrinterInfo printerInfo = AppPreferences.getInnerPrinter();
        // A record is saved only when none is stored yet. A later call with a different paperSize
        // therefore leaves the saved record unchanged, and only mPrintId is refreshed on each
        // call.
        if (printerInfo == null) {
            //保存内置打印机信息
            printerInfo = new PrinterInfo();
            printerInfo.model = getPrinterModel();
            printerInfo.name = getPrinterName();
            printerInfo.mac = mPrintId;
            printerInfo.printerType = IPrinter.CONNECT_TYPE_BLUETOOTH;
            printerInfo.paperSize = paperSize;
            printerInfo.templates = new int[]{3, 0, 2};
            AppPreferences.saveInnerPrinter(printerInfo);
        }
    }
}
