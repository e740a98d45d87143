/*
 * Presenter contract built on IPresenter with two calls, one taking a list of
 * StoredValueCardBalance and one a list of Contacts; nothing declared here fixes their order.
 */
package com.melvaren.app.presenter.storagecard;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;

import java.util.List;

/**
 * Description:储值卡Presenter接口
 */

public interface IAccountStoredCardPresenter extends IPresenter {

    void initBalanceList(List<StoredValueCardBalance> balanceList);

    void initContactList(List<Contacts> contactList);

}
