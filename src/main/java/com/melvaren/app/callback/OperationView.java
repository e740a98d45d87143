package com.melvaren.app.callback;

/**
 * 操作接口调用
 */

public interface OperationView extends BaseView {
    /**
     * 显示结果
     *
     * @param result  是否成功
     * @param message 附加文字
     */
    void showResult(boolean result, String message);

    /**
     * Shows or hides processing around an operation.
     */
    void showProgress();
    void hideProgress();
    /**
     * Reports a failure with its message.
     */
    void showFailure(boolean result, String message);
    void showEmpty();
}
