/*
 * Presenter contract to query turnover fund information and today's summary, and to clear the cash
 * box with an amount and a remark.
 */
package com.melvaren.app.presenter.turnover;

import com.melvaren.app.presenter.IPresenter;

/**
 * Description:周转金Presenter接口
 */

public interface ITurnOverPresenter extends IPresenter {

    void queryTurnOverInfo();

    void queryTodaySummary();

    void clearCashBox(double amount, String remark);
}
