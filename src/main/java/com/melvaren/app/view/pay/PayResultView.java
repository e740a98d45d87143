package com.melvaren.app.view.pay;

/**
 * Combines the payment result, error and date-click callbacks with the tip message inherited from
 * TipView.
 */
public interface PayResultView extends TipView {

    /**
     * 显示支付结果
     * @param flag 是否支付成功
     * @param desc 显示支付不成功时的描述
     */
    void showResult(boolean flag, String desc);

    /**
     * isLoading is passed together with the message, so one call can both end a loading state and
     * report the error.
     */
    void showError(boolean isLoading, String errorMessage);

    void onDateClick();

}
