/*
 * Adds a single product import action to the base presenter contract.
 */
package com.melvaren.app.presenter;

public interface IProductImportPresenter extends IPresenter {

    void importProduct();

}
