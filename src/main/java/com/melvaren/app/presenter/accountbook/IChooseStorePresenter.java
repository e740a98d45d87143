/*
 * Declares loading store data and choosing a store by account book id.
 */
package com.melvaren.app.presenter.accountbook;

import com.melvaren.app.presenter.IPresenter;

public interface IChooseStorePresenter extends IPresenter {

    void loadStoreData();

    void chooseStore(String accountBookId);

}
