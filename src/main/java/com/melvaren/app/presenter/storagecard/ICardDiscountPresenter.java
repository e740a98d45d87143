/*
 * Presenter contract for recharge bonus rules: a parameterless query; add, update and delete calls
 * that each take a list of CardDiscount; a legality check against a matching amount; and a
 * calculation from a recharge amount.
 */
package com.melvaren.app.presenter.storagecard;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.CardDiscount;

import java.util.List;

/**
 * Description:会员卡充值赠送优惠接口
 */

public interface ICardDiscountPresenter extends IPresenter {

    void queryCardDiscount();

    void addCardDiscount(List<CardDiscount> cardDiscount);

    void updateCardDiscount(List<CardDiscount> cardDiscount);

    void deleteCardDiscount(List<CardDiscount> cardDiscount);

    void checkMinRechargeDiscountIsLegal(double matchAmount);

    void calculateDiscount(double rechargeAmount);
}
