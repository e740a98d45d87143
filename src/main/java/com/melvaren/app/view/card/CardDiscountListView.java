/*
 * View contract for a card discount screen: grouped or type-filtered lists, a single discount, a
 * form reset and save errors.
 */
package com.melvaren.app.view.card;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.CardDiscount;

import java.util.List;

public interface CardDiscountListView extends BaseView {

    void showDiscountGroups(List<CardDiscount> cardDiscounts, List<CardDiscount> saleDiscounts, List<CardDiscount> topUpDiscounts, String topUpAmount);

    /**
     * Takes any number of discount type codes, including none, to choose which discounts are
     * shown.
     */
    void showDiscountsByType(List<CardDiscount> cardDiscounts, int... cardDiscountTypes);

    void showDiscount(CardDiscount cardDiscount);

    void showDiscountList(List<CardDiscount> cardDiscounts);

    void resetForm();

    void showSaveError(String message);

}
