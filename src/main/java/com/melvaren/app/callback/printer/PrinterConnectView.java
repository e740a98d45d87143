/*
 * Extends PrinterListView, so implementers also receive printer lists, and adds a connect-error
 * callback that takes an address.
 */
package com.melvaren.app.callback.printer;

public interface PrinterConnectView extends PrinterListView {

    /**
     * 显示连接错误
     */
    void showConnectError(String address);
}
