package com.melvaren.app.callback.printer;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.List;

/**
 * 可选打印机界面
 */
public interface PrinterListView extends BaseView {

    /**
     * 显示打印机
     */
    void showPrinters(List<PrinterInfo> printers);
}
