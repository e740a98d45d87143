package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Account;

/**
 * 定义操作流水的接口
 */
public interface IExpenseIncomePresenter extends IPresenter {
    /**
     * 查询所有支出类别
     */
    void queryExpenseType();

    /**
     * 查询所有收入类别
     */
    void queryIncomeType();

    /**
     * 保存收入支出流水
     * isNew true 新增  false 编辑
     */
    void saveExpenseIncome(String remarks, boolean isExpense, double amount, long date, Account account, String contactId, boolean isNew);

    /**
     * 保存收入支出流水
     */
    void saveExpenseIncome( boolean isExpense, double amount, long date, Account account, String contactId);
}
