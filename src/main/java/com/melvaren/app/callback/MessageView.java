/*
 * Callbacks that show a plain message or a warning, both as strings.
 */
package com.melvaren.app.callback;

/**
 * 消息接口调用
 */

public interface MessageView extends BaseView {
    void showMessage(String message);
    void showWarning(String message);
}
