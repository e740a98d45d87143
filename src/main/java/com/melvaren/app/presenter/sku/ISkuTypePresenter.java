package com.melvaren.app.presenter.sku;

import com.melvaren.app.presenter.IPresenter;

/**
 * SKU类型
 */
public interface ISkuTypePresenter extends IPresenter {

    /**
     * 加载Sku类型
     */
    void loadSkuType();

}
