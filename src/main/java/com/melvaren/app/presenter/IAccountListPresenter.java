package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.StoredValueCardBalance;

import java.util.List;

/**
 * 账户界面，帐户的presenter
 *
 */
public interface IAccountListPresenter extends IPresenter {
    /**
     * 查询帐户余额
     */
    void queryAccountBalance();

    /**
     * 处理会员卡数据
     */
    void initStoredCardBalanceList(List<StoredValueCardBalance> cardList);
}
