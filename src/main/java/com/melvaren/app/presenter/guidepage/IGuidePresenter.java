/*
 * Declares a single step, enterStore, which takes the list of AccountBooksInfo to set the store up
 * with.
 */
package com.melvaren.app.presenter.guidepage;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.AccountBooksInfo;

import java.util.List;

public interface IGuidePresenter extends IPresenter {

    /**
     * 初始化商品，支出项目，支付方式，账户等信息
     * @param books 商品，支出项目，支付方式，账户等
     */
    void enterStore(List<AccountBooksInfo> books);

}
