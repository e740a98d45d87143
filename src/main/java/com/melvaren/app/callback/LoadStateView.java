/*
 * Callbacks that switch a screen between loading, retry after failure, empty and hidden-loading
 * states.
 */
package com.melvaren.app.callback;

/**
 * 加载状态接口调用
 */

public interface LoadStateView extends BaseView {
    /**
     * 显示正在加载
     */
    void showLoading();
    /**
     * 显示失败
     */
    void showRetry();

    void showEmpty();

    /**
     * 隐藏视图
     */
    void hideLoading();
}
