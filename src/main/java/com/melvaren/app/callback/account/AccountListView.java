/*
 * Declares the calls a view implementing BaseView must accept to receive a list of Account objects
 * and a text message.
 */
package com.melvaren.app.callback.account;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Account;

import java.util.List;

public interface AccountListView extends BaseView {

    /**
     * 显示账户列表
     * */
    void showAccountList(List<Account> accountList);

    void showMessage(String message);
}
