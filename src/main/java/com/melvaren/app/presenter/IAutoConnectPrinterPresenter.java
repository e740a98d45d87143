/*
 * Contract for automatically connecting to one printer from a given printer list.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.List;

/**
 * 预连接数据
 */
public interface IAutoConnectPrinterPresenter extends IPresenter {

    int autoConnect(List<PrinterInfo> printerInfoList);
}
