package com.melvaren.app.presenter.product;

import com.melvaren.app.presenter.IPresenter;

/**
 * 商品套餐 基Presenter
 */

public interface IPackagePresenter extends IPresenter {

    /**
     * 查询套餐信息
     * @param uuid
     */
    void queryPackageProductById(String uuid);

    /**
     * 获取商品套餐信息
     */
    void  loadPackageProduct();
}
