package com.melvaren.app.callback;

/**
 * 状态接口调用。
 */

public interface StatusView extends BaseView {

    /**
     * 显示结果
     *
     * @param result  true表示成功，false表示失败
     * @param message 附加内容
     */
    void showQuitStoreResult(boolean result, String message);
}
