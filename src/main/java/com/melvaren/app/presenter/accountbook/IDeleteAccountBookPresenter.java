/*
 * Declares deleting an account book by id or deleting the current one, and restarting.
 */
package com.melvaren.app.presenter.accountbook;

import com.melvaren.app.presenter.IPresenter;

public interface IDeleteAccountBookPresenter extends IPresenter {

    void deleteAccountBook(String accountBookId);

    void deleteCurAccountBook();

    void restart();
}
