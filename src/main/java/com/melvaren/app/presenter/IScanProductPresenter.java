/*
 * Adds no methods of its own beyond the base presenter contract.
 */
package com.melvaren.app.presenter;

public interface IScanProductPresenter extends IPresenter {

}
