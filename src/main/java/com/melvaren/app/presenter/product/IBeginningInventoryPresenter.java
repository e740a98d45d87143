/*
 * Presenter contract that loads one product's beginning inventory by its UUID.
 */
package com.melvaren.app.presenter.product;

import com.melvaren.app.presenter.IPresenter;

/**
 * 期初库存 基Presenter
 */

public interface IBeginningInventoryPresenter extends IPresenter {


    void loadBeginningInventory(String productUUid);
}
