/*
 * Views implementing this receive book lists, error text and a no-argument loading signal through
 * separate calls; the interface fixes no order among them.
 */
package com.melvaren.app.callback.book;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.AccountBooksInfo;

import java.util.List;

/**
 * 账本管理界面
 */
public interface AccountBookManageView extends BaseView {

    /**
     * 显示账本列表
     */
    void showAccountBooks(List<AccountBooksInfo> books);

    void showError(String error);

    void showLoading();
}
