/*
 * Callbacks for progress, errors, results and an empty placeholder. showResult carries a second
 * string, toastable, beside the message.
 */
package com.melvaren.app.callback;

/**
 * 显示进度接口调用
 */
public interface ProgressView extends BaseView {

    /**
     * 显示处理进度
     */
    void showProgress();

    /**
     * 显示错误信息。
     */
    void showError(String error);

    /**
     * 隐藏处理动画
     */
    void hideProgress();

    void showResult(boolean result, String message, String toastable);

    void showEmpty();
    void hideEmpty();

}
