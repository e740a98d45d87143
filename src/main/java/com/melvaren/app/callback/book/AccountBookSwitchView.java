package com.melvaren.app.callback.book;

import com.melvaren.app.callback.BaseView;

/**
 * 账本设置界面回调接口
 */
public interface AccountBookSwitchView extends BaseView {

    /**
     * 是否为默认账本
     */
    void setDefaultBook(boolean isDefaultBook);

    /**
     * 同步服务是否启动
     */
    void setSyncEnabled(boolean enabled);
}
