package com.melvaren.app.callback;

/**
 * 基础接口
 */

public interface BaseView {
    /**
     * 结束页面
     */
    void finish();
}
