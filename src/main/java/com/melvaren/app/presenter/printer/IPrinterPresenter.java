package com.melvaren.app.presenter.printer;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.PrinterInfo;

/**
 * 蓝牙打印机 Presenter
 */
public interface IPrinterPresenter extends IPresenter {


    /**
     *  读取店铺大小票打印机列表
     */
    void loadPrinters();


    /**
     *  保存打印机数据
     *
     * @param printer 打印机
     */
    void savePrinter(PrinterInfo printer);


    /**
     *  删除打印机
     * @param printerInfo 打印机
     */
    void deletePrinter(PrinterInfo printerInfo);


    /**
     *  读取打印分类
     */
    void loadCategories();


    /**
     *  读取打印模板设置
     */
    void loadTemplates();


}
