/*
 * Declares a single call to fetch today's overview, which returns nothing.
 */
package com.melvaren.app.presenter;

public interface ITodayOverviewPresenter extends IPresenter {

    void getTodayOverview();
}
