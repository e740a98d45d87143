/*
 * Presenter contract behind an editor of recharge discount entries. The unified amount and
 * discount arrive as strings, and ladder rows are addressed by list position. Separate calls add
 * rows, check legality, save, load an initial list and complete a choice at a position.
 */
package com.melvaren.app.presenter.storagecard;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.CardDiscount;

import java.util.List;

/**
 * Description:设置储值卡充值赠送优惠
 */

public interface IStoredCardDiscountPresenter extends IPresenter {

    /**
     * @param amountLower 相匹配的充值金额
     */
    void changeUniteAmountLower(String amountLower);

    void changeUniteDiscount(String discount);

    void changeLadderCardDiscount(int position, CardDiscount cardDiscount);

    void scrollChangeCardDiscount(int position);

    void addMoreCardDiscount();

    void checkCardDiscountIsLegal();

    void saveCardDiscount();

    void initCardDiscountList(List<CardDiscount> cardDiscountList);

    void chooseCardDiscountComplete(int position);
}
