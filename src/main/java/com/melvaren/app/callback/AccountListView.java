/*
 * Screen callbacks that take two separate account lists, plus a boxed Boolean save switch that may
 * be null.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.Account;

import java.util.List;

/**
 * 账户列表接口调用
 */

public interface AccountListView extends BaseView {
    void showAccounts(List<Account> accounts);

    void showDisabledAccounts(List<Account> accounts);

    void setSaveEnabled(Boolean isEnable);
}
