package com.melvaren.app.view.pay;

/**
 * Reports intermediate payment progress, separately from the final result in PayResultView.
 */
public interface ProgressView extends TipView {
    /**
     * 显示支付进度文本
     * @param flag 支付进度标志
     * @param desc 显示支付进度文本
     */
    void showStatus(boolean flag, String desc);

}
