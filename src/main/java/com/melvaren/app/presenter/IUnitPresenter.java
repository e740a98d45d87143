/*
 * Adds loading of all units to the base presenter contract.
 */
package com.melvaren.app.presenter;

public interface IUnitPresenter extends IPresenter {
    /**
     * <p>
     * 初始化：加载所有的单位信息
     * </p>
     */
    void loadAllUnit();
}
