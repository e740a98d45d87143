/*
 * Screen callbacks that get income, expense and the matching transaction list in one call, plus
 * progress toggles and a save switch.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.AccountTransaction;

import java.util.List;

/**
 * 账户流水界面接口调用
 */

public interface AccountTransactionView extends BaseView {
    void showSummary(Double income, Double expense, List<AccountTransaction> transactions);
    void showProgress();
    void hideProgress();
    void setSaveEnabled(Boolean isEnable);
}
