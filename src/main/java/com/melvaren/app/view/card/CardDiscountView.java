/*
 * View contract for card entry with a discount: card number, amount, input clearing, card errors
 * and the discount list.
 */
package com.melvaren.app.view.card;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.CardDiscount;

import java.util.List;

public interface CardDiscountView extends BaseView {

    void showCardNo(String contactUuid);

    void showAmount(double saleDiscount);

    void clearInput();

    void showCardError(String message);

    void showDiscounts(List<CardDiscount> cardDiscounts);
}
