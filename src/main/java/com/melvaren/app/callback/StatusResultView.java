/*
 * Callbacks that report an error code with a message, or plain success or failure.
 */
package com.melvaren.app.callback;

/**
 * 状态结果接口调用
 */

public interface StatusResultView extends BaseView {
    void showErrorCode(int code, String errorMessage);
    void showSuccess();
    void showFailure();
}
