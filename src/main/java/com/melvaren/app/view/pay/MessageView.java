package com.melvaren.app.view.pay;

/**
 * Shows a free-form message, as opposed to the short tip from TipView.
 */
public interface MessageView extends TipView {
    /**
     * 显示消息
     *
     * @param message 消息
     */
    void showMessage(String message);
}
