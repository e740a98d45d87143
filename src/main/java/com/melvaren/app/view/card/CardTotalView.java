/*
 * View contract for a spending total plus a list of stored-value card balances, each delivered
 * through its own call.
 */
package com.melvaren.app.view.card;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;

import java.util.List;

public interface CardTotalView extends BaseView {
    /**
     * 显示消费总额
     * @param totalAmount 消费总金额
     */
    void showTotal(double totalAmount);

    /**
     * 显示储值卡余额列表
     *
     * @param cardBalances 储值卡余额列表
     */
    void showCardBalances(List<StoredValueCardBalance> cardBalances);

}
