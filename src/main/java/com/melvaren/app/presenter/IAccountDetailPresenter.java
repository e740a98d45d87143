package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.AccountTransaction;

import java.util.List;

/**
 * 业务接口
 */
public interface IAccountDetailPresenter extends IPresenter {
    /**
     * 执行删除收入支出流水的操作
     */
    void deleteExpenseIncome(String transactionId, int position);
    /**
     * 重置流水的条件
     */
    void resetAccountDetail();

    /**
     * 加载更多流水
     */
    boolean loadMoreAccountDetail(String accountId);

    /**
     * 查询流水对应单据的应收应付信息
     */
    void queryManifestARAPInfo(List<AccountTransaction> data);

}
