package com.melvaren.app.presenter.product;

import com.melvaren.app.presenter.IPresenter;

/**
 *商品列表 基Presenter
 */

public interface IProductListPresenter extends IPresenter {


    /**
     * 查询商品列表总数、来单金额、来单数量、退单数量
     */
    void loadProductListInfo(int categoryId);
}
