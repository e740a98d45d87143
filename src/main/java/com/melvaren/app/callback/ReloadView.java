package com.melvaren.app.callback;

/**
 * 重新加载界面调用
 */

public interface ReloadView extends BaseView {
    /**
     * 重新加载数据事件
     */
    void onAmountClick();
}
