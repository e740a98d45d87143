package com.melvaren.app.presenter.accountbook;

import com.melvaren.app.presenter.IPresenter;

/**
 * 创建账本的presenter
 *
 */

public interface ICreateAccountBookPresenter extends IPresenter {

    /**
     * 创建新的账本
     */
    void createNewAccountBook();
}
