/*
 * View contract for card balances: a total, a balance amount and a per-contact balance list.
 */
package com.melvaren.app.view.card;

import com.melvaren.app.bean.ContactCardBalance;
import com.melvaren.app.callback.BaseView;

import java.util.List;

public interface CardBalanceView extends BaseView {

    void showBalances(double totalAmount, double balanceAmount, List<ContactCardBalance> balances);

}
