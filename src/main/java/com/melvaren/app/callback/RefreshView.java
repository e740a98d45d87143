package com.melvaren.app.callback;

/**
 * 刷新接口调用
 */

public interface RefreshView extends BaseView {
    /**
     * 加载页面
     */
    void refresh();
}
