/*
 * Declares a money transfer between two account ids, with a remark.
 */
package com.melvaren.app.presenter.account;

import com.melvaren.app.presenter.IPresenter;

public interface IAccountPresenter extends IPresenter {

    void transfer(String fromAccountId, String toAccountId, double money, String remark);

}
