package com.melvaren.app.presenter.sku;

import com.melvaren.app.presenter.IPresenter;

/**
 * Sku类型和Sku规格的Presenter
 */
public interface IProductSkuBeanPresenter extends IPresenter {

    /**
     * 查询ProductSkuBean实体Bean
     *
     */
    void querySkuTypeAndSkuValue();

}
