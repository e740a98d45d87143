/*
 * Declares enabling an account book by id and creating a new one.
 */
package com.melvaren.app.presenter.accountbook;

import com.melvaren.app.presenter.IPresenter;

public interface IEnableAccountBookPresenter extends IPresenter {

    void enableAccountBook(String accountBookId);

    void createNewAccountBook();
}
