package com.melvaren.app.presenter.printer;

import com.melvaren.app.presenter.IPresenter;

/**
 * “云”打印机的Presenter
 */

public interface ICloudPrinterPresenter extends IPresenter {

    /**
     * 获取“云”打印二维码
     *
     * @param printerCloudId “云”打印机id
     */
    void requestCloudPrinterActiveInfo(String printerCloudId);

    /**
     * 激活“云”打印机
     *  @param printerCloudId “云”打印机id
     * @param activeUrl 激活路径
     */
    void activeCloudPrinter(String printerName, String printerCloudId, String activeUrl);

}
