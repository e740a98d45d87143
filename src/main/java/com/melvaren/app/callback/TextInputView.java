package com.melvaren.app.callback;

/**
 * 文本输入界面接口调用
 */

public interface TextInputView extends BaseView {
    void showTitle(String title);
    void showHint(String hint);
    void showName(String name);
    /**
     * Shows the count of today's shipment orders.
     */
    void showTodayShipmentCount(int count);
    void showMessage(String message);
}
