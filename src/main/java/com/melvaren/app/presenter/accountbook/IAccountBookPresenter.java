package com.melvaren.app.presenter.accountbook;

import com.melvaren.app.presenter.IPresenter;

/**
 * Presenter for the merchant's account books.
 */
public interface IAccountBookPresenter extends IPresenter {

    /**
     * <p>
     * 加载商户的账本列表.
     * </p>
     */
    void loadAccountBookList();

    /**
     * <p>
     * 手动进行账本列表下拉更新.
     * </p>
     */
    void pullAccountBookList();

    /**
     * <p>
     * 切换账本
     * </p>
     *
     * @param accountBookId the id of accountBook which you want to switch.
     */
    void switchAccountBook(String accountBookId);

    /**
     * Releases the loader used for loading the list.
     */
    void destroyLoader();
}
