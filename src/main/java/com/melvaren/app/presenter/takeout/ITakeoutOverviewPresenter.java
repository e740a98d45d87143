/*
 * Presenter contract with three parameterless calls: count undealt orders, check bind info, and
 * deal with finished orders.
 */
package com.melvaren.app.presenter.takeout;

import com.melvaren.app.presenter.IPresenter;

/**
 * Description:外卖概览Presenter接口
 */

public interface ITakeoutOverviewPresenter extends IPresenter {

    void getNotDealOrderCount();

    void checkTakeoutBindInfo();

    void dealFinishedOrder();
}
